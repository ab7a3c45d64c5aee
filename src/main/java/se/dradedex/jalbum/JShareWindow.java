/*
 * Lets the user share chosen album output folders over HTTP while the program runs. The nested
 * ShareBean holds the folder list, the port and the auto-start flag. It reads and writes them in a
 * properties file in the configuration folder, and runs a JDK HttpServer whose single handler
 * answers every request. The dialog mirrors the bean's list in a Swing list model, so each action
 * changes both lists and then saves, and the start action stores the port from the text field
 * before starting. The server works out the names the shares are served under anew on each
 * request, so list changes show up at the next request.
 */
package se.dradedex.jalbum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.IO;

/**
 * Shares made albums with other computers on the network while the program runs: a small web
 * server (the shareBean) serves each shared output folder under its project folder's name, and
 * links to them all from its root page.
 */
public class JShareWindow extends JSmartDialog {

    /**
     * The web server and the folders it serves. The shares, the port and the auto-start choice are
     * kept in the configuration folder; the server starts not running.
     */
    public static class ShareBean {

        static final String SHARES_FILE = "shares.properties";
        /**
         * Shared output folders in the order they were added; that order decides which share keeps
         * the plain name when two have the same project folder name.
         */
        private final List<File> shares = new ArrayList<File>();
        private boolean autoStart;
        private int port = 8080;
        /**
         * Non-null exactly while the server runs; start, stop and isRunning are synchronized on
         * the bean, so the check and the assignment happen together.
         */
        private HttpServer server;

        public List<File> getShares() {
            return shares;
        }

        /**
         * Whether the server starts with the program.
         */
        public boolean isAutoStart() {
            return autoStart;
        }

        public void setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        private static File getSharesFile() {
            return new File(MiniConfig.getMiniConfig().configDir, SHARES_FILE);
        }

        /**
         * Reads the kept settings: "port", "autoStart" and the shared folders as "share.0",
         * "share.1" and so on.
         */
        void load() {
            File f = getSharesFile();
            if (!f.exists()) {
                return;
            }
            try {
                Map<String, String> props = IO.readMapFile(f);
                // A missing port key keeps the current value (8080 on first load). A non-numeric
                // one throws NumberFormatException, caught below, and then autoStart and the
                // shares are not read, because they come after it.
                port = Integer.parseInt(props.getOrDefault("port", "" + port).trim());
                // A missing key gives parseBoolean(null), which is false.
                autoStart = Boolean.parseBoolean(props.get("autoStart"));
                // Reads share.0, share.1 and so on until the first missing index, so a gap ends
                // the list; entries are appended to whatever the list already holds.
                for (int i = 0; props.containsKey("share." + i); i++) {
                    shares.add(new File(props.get("share." + i)));
                }
            } catch (IOException ex) {
                System.err.println("Can't read " + f + ": " + ex);
            } catch (RuntimeException ex) {
                System.err.println("Bad share settings in " + f + ": " + ex);
            }
        }

        void save() {
            // Numbered from 0 with no gaps, to match the loop in load; the whole file is rewritten
            // each time.
            Map<String, String> props = new HashMap<String, String>();
            props.put("port", "" + port);
            props.put("autoStart", "" + autoStart);
            for (int i = 0; i < shares.size(); i++) {
                props.put("share." + i, shares.get(i).getPath());
            }
            File f = getSharesFile();
            // Creates the configuration folder on the first save, so writeMapFile has somewhere to
            // write.
            f.getParentFile().mkdirs();
            try {
                IO.writeMapFile(props, f);
            } catch (IOException ex) {
                System.err.println("Can't save " + f + ": " + ex);
            }
        }

        public synchronized boolean isRunning() {
            return server != null;
        }

        public synchronized void start() throws IOException {
            if (server != null) {
                return;
            }
            // Binds all local addresses on the configured port, and a backlog of 0 lets the system
            // choose. A taken port makes create throw, which leaves server null, so isRunning
            // stays false.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            });
            // No executor is set, so the JDK's default one handles the requests on the thread that
            // start creates.
            server.start();
        }

        public synchronized void stop() {
            if (server != null) {
                // Stops at once without waiting for open exchanges; clearing the field lets a
                // later start create a fresh server, for example on a changed port.
                server.stop(0);
                server = null;
            }
        }

        /**
         * The name each share is served under: its project folder's name (the output folder's
         * parent), with a number added when an earlier share has that name.
         */
        private Map<String, File> getServedShares() {
            Map<String, File> served = new LinkedHashMap<String, File>();
            // Loops over a copy of the list, because this runs on the server's thread while the
            // dialog's actions may add or remove shares.
            for (File share : new ArrayList<File>(shares)) {
                // Example: shares /a/trip/out and /b/trip/out both give "trip", and the second
                // becomes "trip-2". A share whose parent is a filesystem root has an empty parent
                // name and uses its own name instead.
                String name = share.getAbsoluteFile().getParentFile().getName();
                if (name.isEmpty()) {
                    name = share.getName();
                }
                String unique = name;
                // Tries "-2", "-3" and so on until the name is free.
                for (int i = 2; served.containsKey(unique); i++) {
                    unique = name + "-" + i;
                }
                served.put(unique, share);
            }
            return served;
        }

        /**
         * "/" is a page with a link to each share; "/name/path" is the file at path in the share
         * served under that name, and a folder gives its index.html. Anything else is 404.
         */
        private void serve(HttpExchange ex) throws IOException {
            // A limit of 3 keeps the rest of the path whole: "/trip/sub/a.jpg" gives ["", "trip",
            // "sub/a.jpg"], "/trip" gives ["", "trip"], and "/" gives ["", ""], which shows the
            // root page.
            String[] parts = ex.getRequestURI().getPath().split("/", 3);
            Map<String, File> served = getServedShares();
            if (parts.length < 2 || parts[1].isEmpty()) {
                StringBuilder page = new StringBuilder("<html><body>\n");
                for (String name : served.keySet()) {
                    // The name is URL-encoded in the link and escaped for & and < in the visible
                    // text.
                    page.append("<p><a href=\"/").append(IO.urlEncode(name)).append("/\">")
                        .append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</a></p>\n");
                }
                byte[] bytes = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                // The length counts the UTF-8 bytes rather than the characters, so Content-Length
                // still matches for names with non-ASCII letters.
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
            File share = served.get(parts[1]);
            File file = null;
            if (share != null) {
                // Resolves the rest of the path against the share and canonicalizes it, so ".."
                // segments and links are followed before the check below.
                file = new File(share, parts.length > 2 ? parts[2] : "").getCanonicalFile();
                // Anything that resolves outside the share's own canonical folder is answered as
                // not found.
                if (!file.toPath().startsWith(share.getCanonicalFile().toPath())) {
                    file = null;
                }
            }
            if (file != null && file.isDirectory()) {
                // A folder, including the share itself for "/trip" or "/trip/", is answered with
                // its index.html, which must exist or the request gets 404.
                file = new File(file, "index.html");
            }
            if (file == null || !file.isFile()) {
                // A length of -1 sends no body; close then ends the exchange, since no stream is
                // written.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Guessed from the file name's extension; unknown types go out as
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            // Content-Length is the file's size at this moment; the stream is closed in finally,
            // so the exchange ends even when copying fails.
            ex.sendResponseHeaders(200, file.length());
            OutputStream out = ex.getResponseBody();
            try {
                Files.copy(file.toPath(), out);
            } finally {
                out.close();
            }
        }
    }

    private final JAlbumFrame window;
    public final ShareBean shareBean = new ShareBean();
    /**
     * Set when the program keeps running in the system tray; this window uses none.
     */
    public TrayIcon trayIcon;
    private final DefaultListModel<File> sharesModel = new DefaultListModel<File>();
    private final JList<File> sharesList = new JList<File>(sharesModel);
    private final JLabel portLabel = new JLabel();
    final JSmartTextField port = new JSmartTextField(6);
    final JCheckBox autoStart = new JCheckBox();
    private final JLabel statusLabel = new JLabel(" ");

    private final Action shareCurrentAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Shares the current project's output folder. File.equals compares paths, so the same
            // folder is not added twice, and the bean's list and the list model change together.
            File dir = window.getEngine().getInterpretedOutputDirectory();
            if (!shareBean.getShares().contains(dir)) {
                shareBean.getShares().add(dir);
                sharesModel.addElement(dir);
                shareBean.save();
            }
        }
    };

    private final Action removeAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Removes each selected folder from both lists; it saves even when nothing was
            // selected.
            for (File dir : sharesList.getSelectedValuesList()) {
                shareBean.getShares().remove(dir);
                sharesModel.removeElement(dir);
            }
            shareBean.save();
        }
    };

    /**
     * Starts the server, or stops it when it runs.
     */
    public final Action startAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            try {
                if (shareBean.isRunning()) {
                    shareBean.stop();
                } else {
                    // The port text is parsed and saved before starting, so a number that then
                    // fails to bind is still kept. Non-numeric text throws NumberFormatException
                    // and a port outside 0 to 65535 throws IllegalArgumentException, and both are
                    // reported below like a bind failure.
                    shareBean.setPort(Integer.parseInt(port.getText().trim()));
                    shareBean.save();
                    shareBean.start();
                }
            } catch (IOException | RuntimeException ex) {
                JOptionPane.showMessageDialog(JShareWindow.this, ex.getMessage(), Msg.get("ui.sharePanel"),
                    JOptionPane.ERROR_MESSAGE);
            }
            // Runs after success or failure, so the button's name and the status line follow
            // isRunning.
            setTexts();
        }
    };

    private final Action closeAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    public JShareWindow(JAlbumFrame window) {
        super(window, false);
        this.window = window;
        JComponent c = (JComponent) getContentPane();
        c.setLayout(new BorderLayout(0, 6));
        c.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        // The settings are loaded before the model, the port field and the check box are filled
        // from them.
        shareBean.load();
        for (File dir : shareBean.getShares()) {
            sharesModel.addElement(dir);
        }
        port.setText("" + shareBean.getPort());
        autoStart.setSelected(shareBean.isAutoStart());
        // Each toggle is stored at once, apart from the start action.
        autoStart.addActionListener(e -> {
            shareBean.setAutoStart(autoStart.isSelected());
            shareBean.save();
        });
        c.add(new JScrollPane(sharesList), BorderLayout.CENTER);
        ControlPanel options = new ControlPanel();
        options.add(portLabel);
        options.add(port);
        options.add("br", autoStart);
        options.add("br", statusLabel);
        c.add(options, BorderLayout.SOUTH);
        registerActions(shareCurrentAction, removeAction, startAction, closeAction);
        setTexts();
    }

    public void setTexts() {
        setTitle(Msg.get("ui.sharePanel"));
        shareCurrentAction.putValue(Action.NAME, Msg.get("share.shareCurrent"));
        removeAction.putValue(Action.NAME, Msg.get("share.remove"));
        portLabel.setText(Msg.get("share.port"));
        autoStart.setText(Msg.get("share.autoStart"));
        // The same action reads as stop while the server runs and as start otherwise.
        startAction.putValue(Action.NAME, Msg.get(shareBean.isRunning() ? "share.stop" : "share.start"));
        closeAction.putValue(Action.NAME, Msg.get("close"));
        String host = "localhost";
        try {
            // If the host name can't be found, the link falls back to localhost.
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException ex) {
        }
        statusLabel.setText(shareBean.isRunning() ? Msg.get("share.sharedAt", "http://" + host + ":" + shareBean.getPort() + "/") : " ");
    }

    public void setShareCurrentEnabled(boolean enabled) {
        shareCurrentAction.setEnabled(enabled);
    }
}
