package soldafen.grabber.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Turns the base64 text of a screenshot answer into an image, or null when it cannot be read.
 */
public final class ImageDecoder {
    /**
     * Gives null when reading fails or ImageIO has no reader for the bytes. Malformed base64
     * throws IllegalArgumentException, which is not caught here.
     */
    public static BufferedImage decodeToImage(String imageString) {
        BufferedImage image = null;

        try {
            byte[] imageBytes = Base64.getDecoder().decode(imageString);
            image = ImageIO.read(new ByteArrayInputStream(imageBytes));
        } catch (IOException ex) {
            Logger.getLogger(ImageDecoder.class.getName()).log(Level.SEVERE, null, ex);
        }
        return image;
    }
}
