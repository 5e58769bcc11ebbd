package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources packed with the game: raw bytes for models, tracks, fonts, texts and sounds,
 * and images.
 */
public final class ResourceLoader {

    private static ResourceLoader instance;

    /**
     * Created on first use.
     */
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Returns the resource's bytes, or null when it is absent or cannot be read.
     */
    public byte[] readFile(String name) {
        try {
            // The leading "/" resolves the name from the root of the packaged resources, not from
            // this class's package.
            InputStream in = getClass().getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 1 KB chunks until -1, since the length isn't known in advance.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure returns null, so callers must check the result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the image, or null when it is absent or cannot be decoded.
     */
    public static Image loadImage(String name) {
        try {
            // Absolute resource path, as in readFile.
            return Image.createImage("/" + name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
