/*
 * The menu keeps no file list of its own. addFile and replaceFile forward to the shared
 * RecentProjectFiles, and the menu changes only when that list calls back structureChanged or
 * projectFileRenamed, each of which rebuilds the items. Every item shares one action listener that
 * passes the event to each registered FileListMenuListener; the event's source is the
 * JFileMenuItem, whose getFullPath gives the chosen file.
 */
package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

/**
 * A menu of recent files, newest first. It shows the files of a RecentProjectFiles list, follows
 * its changes, and tells its listeners which file was chosen.
 */
public class JFileListMenu extends JMenu implements RecentProjectFiles.Listener {

    private final RecentProjectFiles recentFiles;
    private final List<FileListMenuListener> listeners = new ArrayList<FileListMenuListener>();

    private final ActionListener itemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // A copy is iterated, so a listener that adds another listener while handling the
            // event does not break the loop.
            for (FileListMenuListener l : new ArrayList<FileListMenuListener>(listeners)) {
                l.fileSelected(e);
            }
        }
    };

    public JFileListMenu(RecentProjectFiles recentFiles) {
        this.recentFiles = recentFiles;
        // Nothing here removes this registration, so the menu follows the list for as long as both
        // exist.
        recentFiles.addListener(this);
        rebuild();
    }

    public List<File> getFiles() {
        return recentFiles.getFiles();
    }

    /**
     * Puts the file first in the list.
     */
    public void addFile(File file) {
        // The menu is not rebuilt here; it changes when the list reports the change back.
        recentFiles.addFile(file);
    }

    public void replaceFile(File oldFile, File newFile) {
        recentFiles.replaceFile(oldFile, newFile);
    }

    public void addFileListMenuListener(FileListMenuListener l) {
        listeners.add(l);
    }

    public void structureChanged(RecentProjectFiles projectFiles) {
        rebuild();
    }

    /**
     * An item's text and tooltip are fixed when it is built, so a renamed file needs the whole
     * menu rebuilt.
     */
    public void projectFileRenamed(RecentProjectFiles projectFiles, File oldName, File newName) {
        rebuild();
    }

    private void rebuild() {
        removeAll();
        for (File f : recentFiles.getFiles()) {
            JFileMenuItem item = new JFileMenuItem(f);
            item.addActionListener(itemListener);
            add(item);
        }
        // An empty list leaves the menu disabled rather than opening an empty submenu.
        setEnabled(!recentFiles.getFiles().isEmpty());
    }
}
