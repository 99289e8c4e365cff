import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's pictures by id from one resource. For id 0, 1, 2 and on in turn the resource
 * holds a 4-byte big-endian length and then that many bytes of PNG; an id with no picture has
 * length 0.
 */
public class SpriteSheet {
    private final String path;

    public SpriteSheet(String path) {
        this.path = path;
    }

    /**
     * Reads through to the id's picture. A missing resource, a short file or an id with no
     * picture throws.
     */
    public Image getImage(int id) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            for (int n = 0; n < id; n++) {
                in.skipBytes(in.readInt());
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return Image.createImage(data, 0, data.length);
        } finally {
            in.close();
        }
    }
}
