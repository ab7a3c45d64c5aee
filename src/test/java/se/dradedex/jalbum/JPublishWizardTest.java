package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.jalbum.GuiTests.writePreferences;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The publish wizard of the running program against an FTP server on 127.0.0.1, with two saved
 * accounts: one the server refuses and one it takes. Needs a display.
 */
class JPublishWizardTest {
    @TempDir
    static Path tmp;
    private static Path serverRoot;
    private static Path album;
    private static DefaultFtpServer server;
    private static JAlbumFrame frame;

    @BeforeAll
    static void start() throws Exception {
        // These properties are set before MiniConfig is first asked for its config dir below and
        // before the program starts; padUrl points at a path in the temp folder that nothing
        // creates.
        System.setProperty("progDir", new File("app").getAbsolutePath());
        System.setProperty("configDir", tmp.resolve("config").toString());
        System.setProperty("padUrl", tmp.resolve("no-pad").toUri().toString());
        writePreferences(MiniConfig.getMiniConfig().configDir, false);
        serverRoot = Files.createDirectories(tmp.resolve("server"));
        // The server must be running before account() is called, because that helper reads the
        // port of its "default" listener.
        server = UploadBeanTest.startFtp(serverRoot);
        // Added in this order: the accounts test expects "refused" listed first and selected by
        // default.
        AccountManager.getInstance().addAccount(account("refused", "wrong"));
        AccountManager.getInstance().addAccount(account("server", "secret"));

        JAlbum.main(new String[0]);
        frame = JAlbum.mainFrame;
        // The album folder sits under the project as "album", matching the output directory set
        // below, with one page at the top and one in a subfolder so that uploads must create
        // folders.
        File project = tmp.resolve("Trip").toFile();
        album = tmp.resolve("Trip/album");
        Files.createDirectories(album.resolve("slides"));
        Files.write(album.resolve("index.html"), "index".getBytes(StandardCharsets.UTF_8));
        Files.write(album.resolve("slides/a.html"), "slide".getBytes(StandardCharsets.UTF_8));
        // The project file saved here in the project folder is what the upload test later expects
        // to find inside lifeboat.zip.
        SwingUtilities.invokeAndWait(() -> {
            frame.initProject(project);
            frame.settingsWindow.outputDirectory.setText("album");
            frame.saveProject(new File(project, JAlbumFrame.PROJECT_FILE_NAME));
        });
    }

    @AfterAll
    static void stop() throws Exception {
        // The frame is disposed on the event thread before the server stops, so that no wizard is
        // still talking to it.
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        server.stop();
    }

    /**
     * Both accounts use the same host, port and user and differ only in password, so "refused"
     * fails to log in only because of its password.
     */
    private static AccountProfile account(String name, String password) {
        AccountProfile account = new AccountProfile(name);
        account.setFtpServer("127.0.0.1");
        account.setFtpPort(server.getListener("default").getPort());
        account.setFtpUser("user");
        account.setFtpPassword(password);
        return account;
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 seconds in all, stopping as soon as the condition
     * holds; the final assert checks once more, so a condition that never turns true fails the
     * test.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A wizard of the frame's context, connected with the account the project is bound to. */
    private static JPublishWizard connected() throws Exception {
        // The account name is set before the wizard is built so that the wizard starts with
        // "server" chosen.
        frame.engine.setAccountProfileName("server");
        // A one-element array carries the wizard out of the lambda, which cannot assign a local
        // variable.
        JPublishWizard[] wizard = new JPublishWizard[1];
        SwingUtilities.invokeAndWait(() -> {
            wizard[0] = new JPublishWizard(frame.context);
            // The connect runs in the same event-thread task as the construction, so the wizard
            // returned has already run its connect action.
            wizard[0].accountsStep.connectAction.actionPerformed(null);
        });
        return wizard[0];
    }

    @Test
    void accountsStepListsEverySavedAccountAndConnectsWithTheChosenOne() throws Exception {
        // With no account bound to the project, the wizard falls back to the first saved account,
        // as the assertion on the selection below checks.
        frame.engine.setAccountProfileName("");
        SwingUtilities.invokeAndWait(() -> {
            JPublishWizard wizard = new JPublishWizard(frame.context);
            List<String> listed = new ArrayList<String>();
            for (int i = 0; i < wizard.accountsStep.accounts.getItemCount(); i++) {
                listed.add(wizard.accountsStep.accounts.getItemAt(i).getName());
            }
            assertEquals(List.of("refused", "server"), listed);
            assertEquals("refused", wizard.accountsStep.accounts.getSelectedItem().toString());
            // Index 1 is "server"; connecting with it also binds the engine to that account name,
            // which is checked after the connect.
            wizard.accountsStep.accounts.setSelectedIndex(1);
            wizard.accountsStep.connectAction.actionPerformed(null);
            // actionPerformed is called directly on the event thread, so the connection is checked
            // as soon as the call returns.
            assertTrue(wizard.uploadBean.isConnected());
            assertEquals("server", frame.engine.getAccountProfileName());
            wizard.dispose();
        });
    }

    @Test
    void uploadSendsTheAlbumAndItsLifeboat() throws Exception {
        // With an empty remote directory, the upload is expected in a folder named after the
        // project, Trip, at the server root.
        frame.engine.setRemoteDirectory("");
        JPublishWizard wizard = connected();
        try {
            SwingUtilities.invokeAndWait(() -> wizard.publishStep.smartUploadAction.actionPerformed(null));
            Path lifeboat = serverRoot.resolve("Trip/lifeboat.zip");
            // The upload carries on after the action returns; the test takes the action being
            // enabled again as the sign that the upload has ended, and only then opens the zip.
            waitUntil(() -> wizard.publishStep.smartUploadAction.isEnabled());
            try (ZipFile zip = new ZipFile(lifeboat.toFile())) {
                assertTrue(zip.getEntry(JAlbumFrame.PROJECT_FILE_NAME) != null);
            }
            // The slide is compared byte for byte, so a change in content or encoding during the
            // transfer would fail here.
            assertArrayEquals(Files.readAllBytes(album.resolve("slides/a.html")),
                    Files.readAllBytes(serverRoot.resolve("Trip/slides/a.html")));
        } finally {
            SwingUtilities.invokeAndWait(() -> wizard.dispose());
        }
    }

    @Test
    void deleteAlbumRemovesItFromTheServerAfterConfirmation() throws Exception {
        // The remote album has a subfolder with a file in it, so deleting "gone" must remove a
        // folder that is not empty.
        Files.createDirectories(serverRoot.resolve("gone/slides"));
        Files.write(serverRoot.resolve("gone/slides/a.html"), new byte[1]);
        frame.engine.setRemoteDirectory("gone");
        JPublishWizard wizard = connected();
        try {
            // invokeLater rather than invokeAndWait: the confirmation dialog is modal, so waiting
            // for the action to finish would block the test thread before it could answer.
            SwingUtilities.invokeLater(() -> wizard.publishStep.deleteAlbumAction.actionPerformed(null));
            JOptionPane confirm = waitForShowing(JOptionPane.class);
            // Setting the value of the option pane closes its dialog with Yes as the answer.
            SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
            waitUntil(() -> !Files.exists(serverRoot.resolve("gone")));
        } finally {
            SwingUtilities.invokeAndWait(() -> wizard.dispose());
        }
    }

    @Test
    void importDownloadsPublishedAlbumIntoNewLocalFolder() throws Exception {
        Files.createDirectories(serverRoot.resolve("shared/holiday/slides"));
        Files.write(serverRoot.resolve("shared/holiday/slides/b.html"), "b".getBytes(StandardCharsets.UTF_8));
        frame.engine.setRemoteDirectory("shared/holiday");
        frame.engine.setAccountProfileName("server");
        String home = System.getProperty("user.home");
        // user.home is redirected only while the action runs and is restored in finally, so the
        // new local folder lands under tmp/home and other tests see the real value.
        System.setProperty("user.home", tmp.resolve("home").toString());
        try {
            SwingUtilities.invokeAndWait(() -> frame.actions.importPublishedAlbum.actionPerformed(null));
        } finally {
            System.setProperty("user.home", home);
        }
        JDownloadWizard wizard = waitForShowing(JDownloadWizard.class);
        Path local = tmp.resolve("home/holiday/slides/b.html");
        // Nothing may be created locally before the download is started.
        assertFalse(Files.exists(tmp.resolve("home")));
        try {
            SwingUtilities.invokeAndWait(() -> wizard.downloadAction.actionPerformed(null));
            // A length of 1 is the single byte "b" written to the server above, so a file that
            // exists but is only partly written is not taken as done.
            waitUntil(() -> Files.exists(local) && local.toFile().length() == 1);
        } finally {
            SwingUtilities.invokeAndWait(() -> wizard.dispose());
        }
    }

    /**
     * Scans every window up to 100 times at 100 ms, about 10 seconds. For a JDialog it also tests
     * the first component of its content pane, so an option pane or a wizard shown inside a plain
     * dialog is found as well as a window of the type itself. The match is returned cast to the
     * type, and an AssertionError is thrown if nothing showed in time.
     */
    private static <T> T waitForShowing(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                Object c = w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                        ? ((JDialog) w).getContentPane().getComponent(0) : null;
                if (w.isShowing() && (type.isInstance(w) || type.isInstance(c))) {
                    return type.cast(type.isInstance(w) ? w : c);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " showed");
    }
}
