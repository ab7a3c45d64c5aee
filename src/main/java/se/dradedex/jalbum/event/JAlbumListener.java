/*
 * One callback for each kind of main-window event, each taking a JAlbumEvent, so JAlbumAdapter can
 * give all of them empty bodies.
 */
package se.dradedex.jalbum.event;

import java.util.EventListener;

/**
 * Hears the main window's events. Registered through JAlbumFrame.addJAlbumListener.
 */
public interface JAlbumListener extends EventListener {

    void skinUIDisplayed(JAlbumEvent e);

    void skinUIHidden(JAlbumEvent e);

    void styleChanged(JAlbumEvent e);

    void skinChanged(JAlbumEvent e);

    void albumCreationStarted(JAlbumEvent e);

    void albumCreationFinished(JAlbumEvent e);
}
