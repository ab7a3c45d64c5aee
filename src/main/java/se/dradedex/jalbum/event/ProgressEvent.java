/*
 * Progress notification that carries a message, a directory and processed/total counts, together
 * with an abort flag. A listener can set the flag with abortProcessing, and whoever holds the
 * event reads it back with isAborted. Only processed is non-final, so it can change after
 * construction.
 */
package se.dradedex.jalbum.event;

import java.util.EventObject;

public abstract class ProgressEvent extends EventObject {
    public final String msg;
    public long processed;
    public final long total;
    public final String directory;
    
    private boolean abort = false;

    public ProgressEvent(Object source, String directory, String msg, long processed, long total) {
        super(source);
	this.directory = directory;
        this.msg = msg;
        this.processed = processed;
        this.total = total;
    }

    public void abortProcessing() {
        abort = true;
    }

    public boolean isAborted() {
        return abort;
    }
}
