// Stand-in for marcoschmidt.ImageInfo, a small image header reader.
package marcoschmidt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the format, width and height of a GIF, PNG, JPEG or BMP image from its header.
 * Usage: setInput, then check, then the getters.
 */
public class ImageInfo {
    private DataInputStream in;
    private String formatName;
    private int width;
    private int height;

    public ImageInfo() {
    }

    /**
     * This reader collects no comments, so the setting has no effect.
     */
    public void setCollectComments(boolean collectComments) {
    }

    public void setInput(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Reads the header. Returns false if the format is not recognized or the header is broken.
     */
    public boolean check() {
        formatName = null;
        width = height = 0;
        try {
            int b1 = in.readUnsignedByte();
            int b2 = in.readUnsignedByte();
            if (b1 == 'G' && b2 == 'I') {
                return checkGif();
            } else if (b1 == 0x89 && b2 == 'P') {
                return checkPng();
            } else if (b1 == 0xFF && b2 == 0xD8) {
                return checkJpeg();
            } else if (b1 == 'B' && b2 == 'M') {
                return checkBmp();
            }
        } catch (IOException ex) {
            // Truncated or unreadable header
        }
        return false;
    }

    private boolean checkGif() throws IOException {
        byte[] sig = new byte[4];
        in.readFully(sig);
        String s = new String(sig, "US-ASCII");
        if (!s.equals("F87a") && !s.equals("F89a")) {
            return false;
        }
        width = readLE16();
        height = readLE16();
        return found("GIF");
    }

    private boolean checkPng() throws IOException {
        byte[] sig = new byte[14];
        in.readFully(sig);
        if (sig[0] != 'N' || sig[1] != 'G' || sig[10] != 'I' || sig[11] != 'H' || sig[12] != 'D' || sig[13] != 'R') {
            return false;
        }
        width = in.readInt();
        height = in.readInt();
        return found("PNG");
    }

    private boolean checkJpeg() throws IOException {
        while (true) {
            int marker = in.readUnsignedByte();
            if (marker != 0xFF) {
                return false;
            }
            int type = in.readUnsignedByte();
            while (type == 0xFF) {
                type = in.readUnsignedByte();
            }
            int length = in.readUnsignedShort();
            boolean sof = type >= 0xC0 && type <= 0xCF && type != 0xC4 && type != 0xC8 && type != 0xCC;
            if (sof) {
                in.readUnsignedByte(); // sample precision
                height = in.readUnsignedShort();
                width = in.readUnsignedShort();
                return found("JPEG");
            }
            if (type == 0xD9 || type == 0xDA) {
                return false; // end of image or scan data before any frame header
            }
            in.skipBytes(length - 2);
        }
    }

    private boolean checkBmp() throws IOException {
        in.skipBytes(12);
        int headerSize = readLE16() | (readLE16() << 16);
        if (headerSize == 12) {
            width = readLE16();
            height = readLE16();
        } else {
            width = readLE16() | (readLE16() << 16);
            height = Math.abs(readLE16() | (readLE16() << 16));
        }
        return found("BMP");
    }

    private boolean found(String format) {
        formatName = format;
        return width > 0 && height > 0;
    }

    private int readLE16() throws IOException {
        int lo = in.readUnsignedByte();
        return lo | (in.readUnsignedByte() << 8);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * "GIF", "PNG", "JPEG" or "BMP"; null if check() has not recognized the image.
     */
    public String getFormatName() {
        return formatName;
    }
}
