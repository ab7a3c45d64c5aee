/*
 * Adds a download step to the publish wizard. Once connected, it fills in the album's remote
 * directory and proposes a local folder. The user may edit either field or browse for a folder,
 * and downloadAction passes both to runTransfer to run uploadBean.downloadFiles.
 */
package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.dradedex.component.RiverLayout;

/**
 * Imports a published album: after connecting to the account, it downloads the album's remote
 * directory, subfolders included, into a local folder.
 */
public class JDownloadWizard extends JPublishWizard {
    private final JTextField remoteDirectory = new JTextField(30);
    private final JTextField localDirectory = new JTextField(30);

    private final Action browseAction = new AbstractAction("...") {
        public void actionPerformed(ActionEvent e) {
            // The chooser starts at the folder typed so far.
            JFileChooser chooser = new JFileChooser(localDirectory.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(JDownloadWizard.this) == JFileChooser.APPROVE_OPTION) {
                localDirectory.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    };

    public final Action downloadAction = new AbstractAction(Msg.getString("publish.download")) {
        public void actionPerformed(ActionEvent e) {
            final String remote = remoteDirectory.getText().trim();
            // Only the local folder is checked: an empty local field makes the action do nothing,
            // while an empty remote field is passed on as "".
            if (localDirectory.getText().trim().isEmpty()) {
                return;
            }
            final File destination = new File(localDirectory.getText().trim());
            // The lambda gives runTransfer the destination's absolute path as text.
            runTransfer(new Transfer() {
                public void run() throws Exception {
                    uploadBean.downloadFiles(remote, destination);
                }
            }, () -> destination.getAbsolutePath());
        }
    };

    public JDownloadWizard(JAlbumContext context) {
        super(context);
        setTitle(Msg.getString("ui.importPublishedAlbum"));
        JPanel step = new JPanel(new RiverLayout());
        step.add(new JLabel(Msg.getString("publish.remoteFolder")));
        step.add("tab hfill", remoteDirectory);
        step.add("br", new JLabel(Msg.getString("publish.localFolder")));
        step.add("tab hfill", localDirectory);
        step.add(new JButton(browseAction));
        step.add("p right", new JButton(downloadAction));
        setTaskStep(step);
    }

    /**
     * Proposes the album's remote directory, and a local folder of the same name in the home
     * folder. An album at the login directory gets no proposal.
     */
    @Override
    protected void connected(UploadBean.PathFinder paths) {
        String remote = paths.getResolvedRemoteDirectory();
        // For example, "/albums/summer" proposes the folder summer in the user's home folder. For
        // "/" or "" the name is empty, so the local field is cleared.
        String name = new File(remote).getName();
        remoteDirectory.setText(remote);
        localDirectory.setText(name.isEmpty() ? "" : new File(System.getProperty("user.home"), name).getPath());
    }
}
