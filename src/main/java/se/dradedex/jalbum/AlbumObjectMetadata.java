package se.dradedex.jalbum;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The EXIF, IPTC and XMP metadata of one image file. Folders and files that are not JPEG images
 * have none (null). The metadata itself is not serializable, so it is read again after
 * deserialization.
 */
public class AlbumObjectMetadata implements Serializable {

    private final File file;
    transient Metadata metadata;

    public AlbumObjectMetadata(File file) throws IOException {
        this.file = file;
        read();
    }

    private void read() throws IOException {
        if (file.isFile()) {
            try {
                metadata = JpegMetadataReader.readMetadata(file);
            } catch (JpegProcessingException ex) { // Not a JPEG image
            }
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        read();
    }
}
