package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the suite jar's own resources. No method declares a checked exception: a missing image
 * gives null, a missing stream gives one that fails on its first read, missing bytes give null.
 */
public final class ResourceStore
{
    public static Image loadImage(String resource)
    {
        try
        {
            // Any failure, a missing resource or undecodable data, falls to the catch and gives
            // null.
            return Image.createImage(resource);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    public static DataInputStream openStream(String resource)
    {
        // Class-relative lookup: a name without a leading '/' is looked up under this class's
        // package.
        return new DataInputStream(ResourceStore.class.getResourceAsStream(resource));
    }

    public static byte[] loadBytes(String resource)
    {
        try
        {
            // A missing resource gives null here; the read below then throws, and the catch
            // returns null.
            InputStream in = ResourceStore.class.getResourceAsStream(resource);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Stops at the end of the stream, where read returns -1.
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
            finally
            {
                // Closed even when reading fails; a failing close also ends in the catch.
                in.close();
            }
        }
        catch (Exception exception)
        {
            return null;
        }
    }
}
