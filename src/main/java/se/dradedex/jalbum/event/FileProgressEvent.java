package se.dradedex.jalbum.event;

/**
 * Progress counted in files rather than bytes.
 */
public class FileProgressEvent extends ProgressEvent {
    public FileProgressEvent(Object source, String directory, String msg, long processed, long total) {
        super(source, directory, msg, processed, total);
    }
}
