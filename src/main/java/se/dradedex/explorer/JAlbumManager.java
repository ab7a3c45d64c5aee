/*
 * Keeps a Swing list of album projects in step with the recent-project files and opens a chosen
 * one in the frame. Each change notice from RecentProjectFiles is handled on the event thread:
 * every listed file that loads as an AlbumProject is added unless an equal project is already
 * listed, and refresh then removes entries whose file no longer exists. infoAction shows the
 * settings of the explorer's root folder in a modal dialog.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import se.dradedex.jalbum.AlbumObjectFactory;
import se.dradedex.jalbum.AlbumProject;
import se.dradedex.jalbum.JAlbumContext;
import se.dradedex.jalbum.JAlbumFrame;
import se.dradedex.jalbum.JGeneralSettingsPanel;
import se.dradedex.jalbum.Msg;
import se.dradedex.jalbum.RecentProjectFiles;

/**
 * The album projects the user has worked on, listed above the folder tree. A double click opens
 * a project; infoAction edits the title, description and thumbnail of the open album.
 */
public class JAlbumManager extends JPanel {

    private final JAlbumExplorer albumExplorer;
    private final JAlbumFrame window;
    final DefaultListModel<AlbumProject> model = new DefaultListModel<AlbumProject>();
    final JList<AlbumProject> list = new JList<AlbumProject>(model);

    public final Action infoAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            JGeneralSettingsPanel panel = new JGeneralSettingsPanel();
            panel.setAlbumObject(albumExplorer.getRootFolder());
            // The dialog title is the action's NAME, which only setTexts fills in.
            JOptionPane.showMessageDialog(window, panel, (String) getValue(Action.NAME), JOptionPane.PLAIN_MESSAGE);
        }
    };

    JAlbumManager(JAlbumExplorer albumExplorer, JAlbumFrame window) {
        super(new BorderLayout());
        this.albumExplorer = albumExplorer;
        this.window = window;
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
                    boolean focus) {
                AlbumProject project = (AlbumProject) value;
                // Only the short name is passed as the label value; the long name goes to the
                // tooltip.
                super.getListCellRendererComponent(l, project.getName(), index, selected, focus);
                setToolTipText(project.getLongName());
                return this;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The selection is used rather than the clicked point, because the first click of
                // a double click has already selected the row.
                AlbumProject project = list.getSelectedValue();
                // Without a frame, double clicks do nothing.
                if (e.getClickCount() == 2 && project != null && window != null) {
                    window.loadProject(project.getProjectFile());
                }
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        // A project created, opened or saved joins the recent projects, and then this list. The
        // list is read once the save that added it has written the file.
        RecentProjectFiles.getInstance().addListener(new RecentProjectFiles.Listener() {
            public void structureChanged(final RecentProjectFiles projectFiles) {
                // The notice may come from another thread, so the model is only changed on the
                // Swing event thread.
                SwingUtilities.invokeLater(() -> {
                    // The copy keeps the loop steady if the recent list changes while projects are
                    // loaded.
                    for (File f : new ArrayList<File>(projectFiles.getFiles())) {
                        try {
                            addAlbumProject(new AlbumProject(f, new AlbumObjectFactory(JAlbumContext.getInstance().getEngine())));
                        } catch (IOException ex) {
                            // Not a project (any more): not listed
                        }
                    }
                    refresh();
                });
            }

            public void projectFileRenamed(RecentProjectFiles projectFiles, File oldName, File newName) {
                // A rename triggers a full rescan: the new file is added, and the old entry goes
                // once its file is missing.
                structureChanged(projectFiles);
            }
        });
    }

    public void addAlbumProject(AlbumProject project) {
        // Duplicates are found through contains, so AlbumProject.equals decides what counts as the
        // same project.
        if (!model.contains(project)) {
            model.addElement(project);
        }
    }

    /**
     * Drops the projects whose project file is gone.
     */
    public void refresh() {
        // Going backwards keeps the indices still to be checked stable: with three entries,
        // removing index 2 leaves indices 0 and 1 unchanged.
        for (int i = model.size() - 1; i >= 0; i--) {
            if (!model.get(i).getProjectFile().exists()) {
                model.remove(i);
            }
        }
        list.repaint();
    }

    void setTexts() {
        infoAction.putValue(Action.NAME, Msg.get("explorer.albumInfo") + "...");
    }
}
