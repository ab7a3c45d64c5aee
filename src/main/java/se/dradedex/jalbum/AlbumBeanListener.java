package se.dradedex.jalbum;

import java.io.File;
import java.util.EventListener;

/**
 * Hears the progress of a make: one started and one finished event per image, and each file that
 * failed while the run went on.
 */
public interface AlbumBeanListener extends EventListener {

    void imageProcessingStarted(AlbumBeanEvent e);

    void imageProcessingFinished(AlbumBeanEvent e);

    void errorOccured(Throwable t, File f);
}
