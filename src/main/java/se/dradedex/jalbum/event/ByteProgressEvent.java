/*
 * Concrete ProgressEvent subtype that adds no state and forwards every constructor argument
 * unchanged.
 */
package se.dradedex.jalbum.event;

public class ByteProgressEvent extends ProgressEvent {
    public ByteProgressEvent(Object source, String directory, String msg, long processed, long total) {
	super(source, directory, msg, processed, total);
    }
}
