package se.dradedex.jalbum;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.IO;

/**
 * Shows the HTML that embeds the published album in another web page: an iframe of the address
 * where the project's account publishes the album, or of the album's local index page when there
 * is no such address. The code can be edited (address, size) and copied.
 */
public class JEmbedDialog extends JSmartDialog {

    private final JTextArea code = new JSmartTextArea(4, 50);

    private final Action copyAction = new AbstractAction(Msg.get("embed.copy")) {
        public void actionPerformed(ActionEvent e) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(code.getText()), null);
        }
    };

    private final Action closeAction = new AbstractAction(Msg.get("close")) {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
        }
    };

    public JEmbedDialog(JAlbumFrame window) {
        super(window, Msg.get("ui.embedAlbum"), true);
        code.setLineWrap(true);
        String url = getAlbumUrl(window.getEngine());
        code.setText("<iframe src=\"" + (url.length() > 0 ? url : getLocalIndexUrl(window.getEngine()))
            + "\" width=\"800\" height=\"600\" frameborder=\"0\" allowfullscreen></iframe>");
        JComponent c = (JComponent) getContentPane();
        c.setLayout(new RiverLayout());
        c.add(new JLabel(Msg.get("embed.code")));
        c.add("br hfill", new JScrollPane(code));
        registerActions(copyAction, closeAction);
        pack();
        setLocationRelativeTo(window);
    }

    /**
     * The address of the made album's index page in the output folder.
     */
    private static String getLocalIndexUrl(AlbumBean engine) {
        return new File(engine.getInterpretedOutputDirectory(), engine.getIndexPageName() + engine.getPageExtension())
            .toPath().toUri().toString();
    }

    /**
     * The address the album gets on the project's account: the account's web root URL followed by
     * the album's folder below the web root (the project folder's name until the album has been
     * published), or "" when the project has no account or the folder lies outside the web root.
     */
    private static String getAlbumUrl(AlbumBean engine) {
        AccountProfile account = AccountManager.getInstance().findCurrentAccount(engine);
        if (account == null || account.getWebRootURL() == null || account.getWebRootURL().length() == 0) {
            return "";
        }
        String webRoot = "VALUE_UNSET".equals(account.getFtpWebRootDirectory()) ? "" : account.getFtpWebRootDirectory();
        String remoteDirectory = engine.getRemoteDirectory();
        if (remoteDirectory == null || remoteDirectory.length() == 0) {
            remoteDirectory = IO.combinePaths(webRoot, new File(engine.getDirectory()).getName());
        }
        String uri = IO.relativePath(remoteDirectory, webRoot);
        if (uri.startsWith("..")) {
            return "";
        }
        String page = "index".equals(engine.getIndexPageName()) ? "/" : engine.getIndexPageName() + engine.getPageExtension();
        return IO.combinePaths(IO.combinePaths(account.getWebRootURL(), uri.equals(".") ? "" : uri), page);
    }
}
