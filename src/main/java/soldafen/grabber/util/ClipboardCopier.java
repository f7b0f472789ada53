/*
 * Wraps the image in an anonymous Transferable that offers only the image flavor and hands it to
 * the AWT system clipboard, so a later paste in another program reads that image.
 */
package soldafen.grabber.util;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Puts an image on the system clipboard, so that a paste in another program gets the picture.
 */
public final class ClipboardCopier {
    public static void copyImageToClipboard(final BufferedImage image) {
        Transferable transferable = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                // Any other flavor is refused with UnsupportedFlavorException, as the Transferable
                // contract requires.
                if (!isDataFlavorSupported(flavor))
                    throw new UnsupportedFlavorException(flavor);
                return image;
            }
        };
        // The null owner means no lostOwnership callback when the clipboard is later replaced; on
        // a headless JVM getSystemClipboard throws HeadlessException.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }
}
