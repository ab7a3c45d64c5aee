// Stand-in for com.apple.eawt.ApplicationEvent of the macOS Java host.
package com.apple.eawt;

import java.util.EventObject;

/**
 * An event the host delivers to an ApplicationListener: about, preferences, quit, open file and
 * the like. A listener marks it handled.
 */
public class ApplicationEvent extends EventObject {
    private final String filename;
    private boolean handled = false;

    public ApplicationEvent(Object source) {
        this(source, null);
    }

    /**
     * @param filename the file to open or print, for those events
     */
    public ApplicationEvent(Object source, String filename) {
        super(source);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
