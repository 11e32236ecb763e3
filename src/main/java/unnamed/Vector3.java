/*
 * Fixed-point 3D point that can be rotated about a pivot in the YZ or XY plane. Values are
 * converted with FixedMath in set and in each getter.
 */
package unnamed;

/**
 * 3D vector with fixed point coordinates.
 */
public final class Vector3
{
    /**
     * Holds x, y and z in FixedMath's fixed-point form, as written by set.
     */
    public int[] coords = new int[3];
    
    public Vector3()
    {
        
    }
    
    /**
     * Instantiates new Vector3 object at (x, y) and converts
     * the coordinates to fixed point. The z coordinate is always set to 15.
     */
    public Vector3(int x, int y, int z)
    {
        this.set(x, y, 15);
    }
    
    public final void rotateAroundX(Vector3 pointOfRotation, int alpha)
    {
        // Moving the pivot to the origin first makes the rotation turn about the pivot; the
        // pivot's coordinates are added back at the end.
        this.addY(-pointOfRotation.coords[1]);
        this.addZ(-pointOfRotation.coords[2]);
        
        int[] src = coords;
        int[] dst = coords;
        // alpha is scaled by 285/4 before the FixedMath lookups; for example, alpha 4 gives 285.
        int angle = (alpha * 285) >> 2;
        int sin = FixedMath.sin(angle);
        int cos = FixedMath.cos(angle);
        
        // Both new values are computed into locals before either is written, since src and dst are
        // the same array.
        int y = FixedMath.mul(src[1], cos)-FixedMath.mul(src[2], sin);
        int z = FixedMath.mul(src[1], sin)+FixedMath.mul(src[2], cos);
        
        dst[2] = z;
        dst[1] = y;
        
        dst[0] = src[0];
        
        coords = dst;
        
        this.addZ(pointOfRotation.coords[2]);
        this.addY(pointOfRotation.coords[1]);
    }
    
    public final void rotateAroundZ(Vector3 pointOfRotation, int alpha)
    {
        // Same pattern as rotateAroundX, but in the XY plane, leaving z unchanged.
        this.addX(-pointOfRotation.coords[0]);
        this.addY(-pointOfRotation.coords[1]);
        
        int[] src = coords;
        int[] dst = coords;
        int angle = (alpha * 285) >> 2;
        int sin = FixedMath.sin(angle);
        int cos = FixedMath.cos(angle);
        
      	int x = FixedMath.mul(src[0],cos)-FixedMath.mul(src[1], sin);
        int y = FixedMath.mul(src[0], sin)+FixedMath.mul(src[1], cos);
        
        dst[1] = y;
        dst[0] = x;
        dst[2] = src[2];
        
        coords = dst; 
        
        this.addY(pointOfRotation.coords[1]);
        this.addX(pointOfRotation.coords[0]);
    }
    
    private final void addX(int delta) 
    { 
        this.coords[0] += delta; 
    }
    
    private final void addY(int delta) 
    { 
        this.coords[1] += delta; 
    }
    
    private final void addZ(int delta) 
    {
        this.coords[2] += delta; 
    }

    public final void set(int x, int y, int z)
    {
        coords[0] = FixedMath.toFixed(x);
        coords[1] = FixedMath.toFixed(y);
        coords[2] = FixedMath.toFixed(z);
    }
    
    /**
     * Each getter returns the coordinate converted back from fixed point.
     */
    public final int getX()
    {
        return FixedMath.toInt(coords[0]);
    }
    
    public final int getY()
    {
        return FixedMath.toInt(coords[1]);
    }
    
    public final int getZ()
    {
        return FixedMath.toInt(coords[2]);
    }
}
