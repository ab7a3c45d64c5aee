package se.dradedex.jalbum.event;

import java.io.File;
import java.util.EventListener;

/**
 * Follows an upload or download. Listeners are called on the transferring thread and may call
 * abortProcessing() on the event to stop it.
 */
public interface TransferListener extends EventListener {
    void fileProcessingStarted(ProgressEvent e);

    void fileProcessingProgress(ProgressEvent e);

    void fileProcessingFinished(ProgressEvent e);

    void errorOccured(Exception ex, File file);
}
