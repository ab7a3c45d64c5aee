package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/**
 * Hears the choice of a file in a JFileListMenu. The event's source is the chosen JFileMenuItem.
 */
public interface FileListMenuListener extends EventListener {

    void fileSelected(ActionEvent e);
}
