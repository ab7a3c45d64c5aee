package se.dradedex.jalbum.event;

import java.util.EventObject;

/**
 * An event of the main window: a skin, style or skin-UI change, or the start or end of making an
 * album. The source is the window, or the thread that made the album.
 */
public class JAlbumEvent extends EventObject {

    public JAlbumEvent(Object source) {
        super(source);
    }
}
