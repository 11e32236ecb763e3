package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads data via underlying resource store.
 */
public final class ResourceLoader
{
    /**
     * Wrapper for {@linkplain ResourceStore#loadImage(String)}.
     */
    public static Image loadImage(String resource)
    {
        // Callers go through this class rather than ResourceStore directly.
        return ResourceStore.loadImage(resource);
    }
    
    /**
     * Wrapper for {@linkplain ResourceStore#openStream(String)}.
     */
    public static final DataInputStream openStream(String resource)
    {
        // The caller must close the returned stream.
        return ResourceStore.openStream(resource);
    }
}
