package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.dradedex.jalbum.AlbumProject;
import se.dradedex.jalbum.JAlbumFrame;
import se.dradedex.jalbum.JGeneralSettingsPanel;
import se.dradedex.jalbum.Msg;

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
                super.getListCellRendererComponent(l, project.getName(), index, selected, focus);
                setToolTipText(project.getLongName());
                return this;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                AlbumProject project = list.getSelectedValue();
                if (e.getClickCount() == 2 && project != null && window != null) {
                    window.loadProject(project.getProjectFile());
                }
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    public void addAlbumProject(AlbumProject project) {
        if (!model.contains(project)) {
            model.addElement(project);
        }
    }

    /**
     * Drops the projects whose project file is gone.
     */
    public void refresh() {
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
