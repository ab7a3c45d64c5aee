/*
 * Starts the program through Main as it is normally started and tests what reaches it from
 * outside. Before the start, it builds a program folder in the temp dir from app, compiles three
 * plugin classes against the test class path and puts them in a jar in that folder's ext
 * directory. It also makes a skin archive "Fancy" from the Basic skin and passes its path on the
 * command line. The tests share the one frame and whichever project was opened last, so any test
 * that needs a project calls project() first. The ordered tests run first: the skin test, because
 * the dialogs it answers show at startup, then the Mac test, whose onExit count must not have been
 * raised by any other test.
 */
package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.jalbum.GuiTests.copyMissing;
import static se.dradedex.jalbum.GuiTests.onEdt;
import static se.dradedex.jalbum.GuiTests.waitFor;
import static se.dradedex.jalbum.GuiTests.writePreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import net.jalbum.filterManager.FilterList;
import net.jalbum.filterManager.JAlbumImageFilter;
import se.dradedex.jalbum.event.JAlbumAdapter;
import se.dradedex.jalbum.event.JAlbumEvent;

/**
 * Plugins from an ext jar, a skin given on the command line, sharing, embedding and the Mac host
 * stand-in, with the program started as JAlbum starts it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginsAndSharingTest {

    @TempDir
    static File tmp;

    private static JAlbumFrame frame;

    /** The first plugin registers itself during init and counts its onExit calls; exit is vetoed. */
    private static final String[][] PLUGINS = {
        {"t.FirstPlugin", "package t; public class FirstPlugin implements se.dradedex.jalbum.JAlbumPlugin {"
            + " public void init(se.dradedex.jalbum.PluginContext c) { se.dradedex.jalbum.PluginManager.registerPlugin(this);"
            + " c.addToolsMenuItem(new javax.swing.JMenuItem(\"first\")); }"
            + " public boolean onExit() { System.setProperty(\"t.exits\", \"\" + (Integer.getInteger(\"t.exits\", 0) + 1));"
            + " return false; } }"},
        {"t.SecondPlugin", "package t; public class SecondPlugin implements se.dradedex.jalbum.JAlbumPlugin {"
            + " public void init(se.dradedex.jalbum.PluginContext c) { c.addToolsMenuItem(new javax.swing.JMenuItem(\"second\"));"
            + " c.addContextMenuItem(new javax.swing.JMenuItem(\"second\")); c.addImportMenuItem(new javax.swing.JMenuItem(\"second\")); }"
            + " public boolean onExit() { return true; } }"},
        {"t.BluePlugin", "package t; public class BluePlugin implements net.jalbum.filterManager.JAlbumImageFilter {"
            + " public java.awt.image.BufferedImage filter(java.awt.image.BufferedImage im) {"
            + " java.awt.Graphics g = im.getGraphics(); g.setColor(java.awt.Color.blue);"
            + " g.fillRect(0, 0, im.getWidth(), im.getHeight()); g.dispose(); return im; } }"},
    };

    @BeforeAll
    static void start() throws Exception {
        // The program folder is set up in the temp dir from app, so the ext jar below is written
        // there and never into app.
        File prog = new File(tmp, "prog");
        copyMissing(new File("app").getAbsoluteFile(), prog);
        System.setProperty("progDir", prog.getAbsolutePath());
        System.setProperty("configDir", new File(tmp, "config").getAbsolutePath());
        System.setProperty("padUrl", new File(tmp, "no-pad").toURI().toString());
        writePreferences(new File(tmp, "config"), true);

        // The plugins, compiled against the program, in a jar of the ext folder
        File src = new File(tmp, "src");
        File classes = new File(tmp, "classes");
        classes.mkdirs();
        // Compiling with the test's own class path lets the plugin sources resolve program types
        // such as JAlbumPlugin and PluginContext.
        List<String> args = new ArrayList<String>(List.of("-d", classes.getPath(), "-cp", System.getProperty("java.class.path")));
        for (String[] plugin : PLUGINS) {
            File f = new File(src, plugin[0].replace('.', '/') + ".java");
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), plugin[1]);
            args.add(f.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // A result of 0 means every source compiled; the null streams send compiler messages to
        // the standard streams.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
        new File(prog, "ext").mkdirs();
        // The jar is a plain zip with one class entry per plugin at its package path, for example
        // t/FirstPlugin.class.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(prog, "ext/plugins.jar")))) {
            for (String[] plugin : PLUGINS) {
                String name = plugin[0].replace('.', '/') + ".class";
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(classes, name).toPath()));
            }
        }

        // A skin archive: the shipped skin under another name
        File skin = new File(tmp, "Fancy" + SkinManager.JALBUM_SKIN_TYPE);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(skin))) {
            zipTree(zip, new File("app/skins/Basic"), "Fancy/");
        }

        // Through Main, whose class loader (also the event thread's) reads the ext jar
        Main.main(new String[] {skin.getPath()});
        frame = JAlbum.mainFrame;
    }

    @AfterAll
    static void stop() throws Exception {
        onEdt(() -> frame.dispose());
        JAlbumContext.getInstance(null);
    }

    /**
     * Writes a directory entry for path and then each file or subfolder under it, so path must end
     * with "/"; for example app/skins/Basic/index.htt is stored as Fancy/index.htt.
     */
    private static void zipTree(ZipOutputStream zip, File dir, String path) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                zipTree(zip, f, path + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(path + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    /** Answers the next option pane that shows with OK and returns its message. */
    private static Object answer() throws Exception {
        // The pane is answered on the event thread; its message is read afterwards so callers can
        // tell which dialog they closed.
        JOptionPane pane = waitFor(JOptionPane.class);
        onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
        return pane.getMessage();
    }

    /**
     * Searches depth-first and returns the first component of the type, and with a non-null text
     * the first whose button text equals it; a text is only compared for button types, because of
     * the cast. A menu element is searched through its sub-elements rather than its children, so
     * items held in a JMenu's popup are found too.
     */
    private static <T extends Component> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        if (c instanceof MenuElement) {
            List<Component> items = new ArrayList<Component>();
            for (MenuElement e : ((MenuElement) c).getSubElements()) {
                items.add(e.getComponent());
            }
            children = items.toArray(new Component[0]);
        }
        for (Component child : children) {
            T found = find(child, type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Makes a folder with one 320 x 240 red JPEG, opens it as the current project with output
     * folder "album", and pushes the settings into the engine. The red is there so that a blue
     * result can only come from the filter.
     */
    private static File project(String name) throws Exception {
        File project = new File(tmp, name);
        project.mkdirs();
        BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ImageIO.write(im, "jpg", new File(project, "one.jpg"));
        onEdt(() -> {
            frame.initProject(project);
            frame.settingsWindow.outputDirectory.setText("album");
            frame.ui2Engine();
            frame.fixUIdisabling();
        });
        return project;
    }

    /**
     * Only the centre pixel is sampled, with wide limits so that JPEG error does not matter; the
     * red source image, about 255 red, fails both limits.
     */
    private static boolean isBlue(BufferedImage im) {
        Color c = new Color(im.getRGB(im.getWidth() / 2, im.getHeight() / 2));
        return c.getBlue() > 200 && c.getRed() < 50;
    }

    @Test
    @Order(1)
    void skinGivenOnTheCommandLineIsInstalledAndSelected() throws Exception {
        // The command-line skin brings up two dialogs in a fixed order: first one whose message is
        // a component, then the installed notice.
        assertTrue(answer() instanceof Container);
        assertEquals(Msg.get("sm.skinInstalledInfo"), answer());
        // Waits up to 50 times 100 ms for the frame to select the new skin.
        for (int i = 0; i < 50 && !"Fancy".equals(frame.mainSettingsPanel.getSelectedSkin()); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(Config.getConfig().chainedSkinsDir, "Fancy/index.htt").isFile());
        assertEquals("Fancy", frame.mainSettingsPanel.getSelectedSkin());
    }

    @Test
    void deselectedSkinStaysAsInstalledAndOneWhoseNameHoldsItIsInstalled() throws Exception {
        File skins = new File(tmp, "skins");
        new File(skins, "Fan").mkdirs();
        Files.writeString(new File(skins, "Fan/index.htt").toPath(), "kept");
        File archive = new File(tmp, "Two" + SkinManager.JALBUM_SKIN_TYPE);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zipTree(zip, new File("app/skins/Basic"), "Fan/");
            zipTree(zip, new File("app/skins/Basic"), "Fancy/");
        }
        // Fan unticked in the install dialog
        SkinManager manager = new SkinManager();
        manager.addIgnoreDir("Fan");
        assertEquals("Fancy", manager.doInstallSkin(archive, skins));
        assertEquals("kept", Files.readString(new File(skins, "Fan/index.htt").toPath()));
        assertTrue(new File(skins, "Fancy/index.htt").isFile());
    }

    @Test
    void pluginsOfTheExtFolderAreInitializedAndAddTheirItems() throws Exception {
        // The first plugin registers itself during init; the second is initialized all the same
        assertTrue(JAlbum.initialized);
        onEdt(() -> {
            // The fifth menu of the bar is where both plugins' tools-menu items are expected.
            assertTrue(find(frame.getJMenuBar().getMenu(4), JMenuItem.class, "first") != null);
            assertTrue(find(frame.getJMenuBar().getMenu(4), JMenuItem.class, "second") != null);
            assertTrue(find(frame.albumExplorer.getComponentPopupMenu(), JMenuItem.class, "second") != null);
            assertTrue(find(frame.frameMenus.importMenu, JMenuItem.class, "second") != null);
        });
    }

    @Test
    void filterPluginInAFilterListChangesThumbnailAndMadeImage() throws Exception {
        assertTrue(FilterPluginList.getInstance().getFilterClasses().contains("t.BluePlugin"));
        File project = project("Filtered");
        FilterList filters = new FilterList();
        filters.getPostscaleFilters().add(
            (JAlbumImageFilter) Main.getJAlbumClassLoader().loadClass("t.BluePlugin").getDeclaredConstructor().newInstance());
        // The root's first child is one.jpg, the only image of the project.
        AlbumObjectImpl ao = (AlbumObjectImpl) frame.albumExplorer.getRootFolder().getChildren().get(0);
        ao.getProperties().put(AlbumObjectProperties.FILTER_LIST, filters);
        assertTrue(ao.getProperties().save());
        // The icon is rebuilt after the filter list is saved, then drawn into an RGB image so its
        // centre pixel can be read.
        ao.updateRepresentingIcon();
        ImageIcon icon = ao.getRepresentingIcon(new Dimension(100, 100), false);
        BufferedImage thumb = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(icon.getImage(), 0, 0, null);
        assertTrue(isBlue(thumb));

        make();
        // The slide made from one.jpg must be blue as well, so the filter applies to the made
        // image and not only to the thumbnail.
        assertTrue(isBlue(ImageIO.read(new File(project, "album/slides/one.jpg"))));
    }

    /**
     * The listener is added before the make starts so the finish event cannot be missed; the
     * action is queued with invokeLater and the test waits up to 60 seconds for
     * albumCreationFinished, then removes the listener.
     */
    private static void make() throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        JAlbumAdapter listener = new JAlbumAdapter() {
            public void albumCreationFinished(JAlbumEvent e) {
                finished.countDown();
            }
        };
        onEdt(() -> frame.addJAlbumListener(listener));
        SwingUtilities.invokeLater(() -> frame.actions.makeAction.actionPerformed(null));
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        onEdt(() -> frame.removeJAlbumListener(listener));
    }

    /**
     * Reads the whole response body and decodes it as UTF-8.
     */
    private static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void sharedAlbumsAreLinkedFromTheRootAndServedAndTheSharesAreKept() throws Exception {
        // Binding port 0 and closing the socket gives a free port to pass to the share server.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JShareWindow share = frame.shareWindow;
        // Both output folders are named album
        List<File> albums = new ArrayList<File>();
        // Each project is made and then shared with the share-current button; both output folders
        // are named "album", so the root must link each share by its project name instead.
        for (String name : new String[] {"Shared", "Other"}) {
            albums.add(new File(project(name), "album"));
            make();
            onEdt(() -> find(share, AbstractButton.class, Msg.get("share.shareCurrent")).doClick());
        }
        onEdt(() -> {
            // Sets the port and the autostart option before pressing start, so both are part of
            // the stored share settings.
            share.port.setText("" + port);
            share.autoStart.doClick();
            find(share, AbstractButton.class, Msg.get("share.start")).doClick();
        });
        String root = fetch("http://127.0.0.1:" + port + "/");
        for (String name : new String[] {"Shared", "Other"}) {
            assertTrue(root.contains("<a href=\"/" + name + "/\">"));
            assertTrue(fetch("http://127.0.0.1:" + port + "/" + name + "/").contains("<h1>" + name + "</h1>"));
        }
        // A new ShareBean loaded from storage must show both shares, autostart and the port, so
        // these were kept and not only held in the window.
        JShareWindow.ShareBean kept = new JShareWindow.ShareBean();
        kept.load();
        assertEquals(albums, kept.getShares());
        assertTrue(kept.isAutoStart());
        assertEquals(port, kept.getPort());

        // After stopping the server and removing both rows, the stored share list must be empty as
        // well.
        onEdt(() -> {
            find(share, AbstractButton.class, Msg.get("share.stop")).doClick();
            find(share, javax.swing.JList.class, null).setSelectionInterval(0, 1);
            find(share, AbstractButton.class, Msg.get("share.remove")).doClick();
        });
        assertFalse(share.shareBean.isRunning());
        kept = new JShareWindow.ShareBean();
        kept.load();
        assertTrue(kept.getShares().isEmpty());
    }

    @Test
    void embedCodeUsesThePublishedAddressElseTheLocalIndexPage() throws Exception {
        File project = project("Embedded");
        String[] code = new String[2];
        // The dialog is built twice, first with no account bound and then bound to "site"; the
        // array carries both texts out of the lambdas.
        onEdt(() -> code[0] = find(new JEmbedDialog(frame), JTextArea.class, null).getText());
        AccountProfile account = new AccountProfile("site");
        account.setWebRootURL("http://127.0.0.1/albums");
        account.setFtpWebRootDirectory("/www");
        AccountManager.getInstance().addAccount(account);
        onEdt(() -> {
            frame.engine.setAccountProfileName("site");
            code[1] = find(new JEmbedDialog(frame), JTextArea.class, null).getText();
            // Clearing the account name keeps "site" from affecting later tests that share the
            // engine.
            frame.engine.setAccountProfileName(null);
        });
        assertTrue(code[0].contains("src=\"" + new File(project, "album/index.html").toPath().toUri() + "\""), code[0]);
        // With the account bound, the address is the web root URL plus the project name, Embedded,
        // instead of the local file URI of album/index.html.
        assertTrue(code[1].contains("src=\"http://127.0.0.1/albums/Embedded/\""), code[1]);
    }

    @Test
    @Order(2)
    void macHostOpenFileAndQuitReachTheProgram() throws Exception {
        onEdt(() -> new SpecialMacHandler());
        List<ApplicationListener> listeners = Application.getApplication().getApplicationListeners();
        // The handler is taken as the listener registered last with the Application, which is the
        // one the new SpecialMacHandler added.
        ApplicationListener mac = listeners.get(listeners.size() - 1);
        // A zip holding only an empty readme.txt is not a valid skin, so opening it must mark the
        // event handled and show the invalid-skin error.
        File bad = new File(tmp, "Bad" + SkinManager.JALBUM_SKIN_TYPE);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bad))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
        }
        ApplicationEvent open = new ApplicationEvent(Application.getApplication(), bad.getPath());
        mac.handleOpenFile(open);
        assertTrue(open.isHandled());
        assertEquals(Msg.get("sm.notAValidSkinFileError"), answer());

        // The first plugin vetoes exit, asked once although it registered itself
        onEdt(() -> mac.handleQuit(new ApplicationEvent(Application.getApplication())));
        assertEquals("1", System.getProperty("t.exits"));
    }
}
