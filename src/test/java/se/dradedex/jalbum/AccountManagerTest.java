/*
 * Starts the whole program with JAlbum.main, pointed by the padUrl property at an account service
 * started in this JVM, and runs ordered tests that share one frame, one service and one publish
 * wizard. start() prepares a project whose album is already made and saves it with a title, which
 * later shows up in the publish notice. Dialogs the program opens are shown through invokeLater,
 * because they block the event thread. The test thread finds them with waitFor and closes them by
 * setting a value on the event thread. Work the program does in the background is awaited by
 * sleeping in bounded loops of 100 ms steps.
 */
package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.jalbum.GuiTests.find;
import static se.dradedex.jalbum.GuiTests.waitFor;
import static se.dradedex.jalbum.GuiTests.writePreferences;

import accountservice.AccountServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.component.JSkinLikesPanel;

/**
 * The program's side of the account service, against the stand-in on free ports: sign-in, skin
 * likes, hosting activation, the album-added notice after a publish and the update check. The
 * tests run in order: the later ones work as the signed-in user.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountManagerTest {

    /**
     * Static because the frame and the service outlive single tests, and so share one folder.
     */
    @TempDir
    static File tmp;

    private static AccountServiceStandIn service;
    private static JAlbumFrame frame;
    private static JPublishWizard wizard;

    @BeforeAll
    static void start() throws Exception {
        // These properties must be set before JAlbum.main runs and before MiniConfig is first used
        // for its config folder.
        System.setProperty("progDir", new File("app").getAbsolutePath());
        System.setProperty("configDir", new File(tmp, "config").getAbsolutePath());
        File users = new File(tmp, "users.txt");
        // The only user, with a capitalized name. The tests type it in lower case and expect the
        // capitalized form back, as in the label and the hosting user.
        Files.write(users.toPath(), "Alice=secret\n".getBytes(StandardCharsets.UTF_8));
        service = new AccountServiceStandIn(0, users, new File(tmp, "hosting"), 0);
        // Makes the program talk to this service instead of the usual one.
        System.setProperty("padUrl", service.getPadUrl());
        writePreferences(MiniConfig.getMiniConfig().configDir, false);
        // A project whose album is already made
        File project = new File(tmp, "Trip");
        new File(project, "album").mkdirs();
        Files.write(new File(project, "album/index.html").toPath(), "index".getBytes(StandardCharsets.UTF_8));

        JAlbum.main(new String[0]);
        frame = JAlbum.mainFrame;
        // Runs on the event thread, as the frame is a Swing window. The output folder "album" is
        // relative to the project, and it already holds index.html.
        SwingUtilities.invokeAndWait(() -> {
            frame.initProject(project);
            frame.settingsWindow.outputDirectory.setText("album");
            frame.ui2Engine();
            // The "Summer" title here is what the publish test expects in the album-added notice.
            frame.albumExplorer.getRootFolder().getProperties().put(AlbumObjectProperties.TITLE, "Summer");
            frame.saveProject(new File(project, JAlbumFrame.PROJECT_FILE_NAME));
        });
    }

    /**
     * The wizard is disposed of only if the hosting test created it.
     */
    @AfterAll
    static void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (wizard != null) {
                wizard.dispose();
            }
            frame.dispose();
        });
        service.stop();
    }

    @Test
    @Order(0)
    void signInWindowShowsWhileTheMainWindowIsHidden() throws Exception {
        // Hidden so that the sign-in window has to show without a visible main window.
        SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
        try {
            // invokeLater, because a modal dialog would block invokeAndWait.
            SwingUtilities.invokeLater(() -> SignInManager.getInstance().showDialog());
            SignInManager.JSignInDialog dialog = waitFor(SignInManager.JSignInDialog.class);
            SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
        } finally {
            // Off the event thread, so that a waiting event thread is freed too
            frame.setVisible(true);
        }
    }

    @Test
    @Order(1)
    void signInRefusesAWrongPasswordThenSignsIn() throws Exception {
        SignInManager mgr = SignInManager.getInstance();
        // The action opens a modal dialog, so it is queued instead of awaited.
        SwingUtilities.invokeLater(() -> frame.actions.signInAction.actionPerformed(null));
        SignInManager.JSignInDialog dialog = waitFor(SignInManager.JSignInDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            mgr.setUserName("alice");
            mgr.setPassword("guess");
            dialog.signInButton.doClick();
        });
        // A wrong password produces a message pane. Closing it brings the sign-in window back,
        // which the next waitFor picks up.
        JOptionPane refused = waitFor(JOptionPane.class);
        assertEquals(Msg.get("ui.wrongPassword"), refused.getMessage());
        SwingUtilities.invokeAndWait(() -> refused.setValue(JOptionPane.OK_OPTION));
        // The window shows again
        SignInManager.JSignInDialog again = waitFor(SignInManager.JSignInDialog.class);
        assertFalse(mgr.isSignedIn());
        SwingUtilities.invokeAndWait(() -> {
            mgr.setPassword("secret");
            again.rememberMe.setSelected(true);
            again.signInButton.doClick();
        });
        // Sign-in finishes in the background: up to 100 × 100 ms, that is 10 seconds, for the
        // account to be registered.
        for (int i = 0; i < 100 && AccountManager.getInstance().findJAlbumAccountByUserName("alice") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(mgr.isConfirmedSignedIn());
        // Once signed in, the toolbar button carries the sign-out action.
        assertSame(frame.actions.signOutAction, frame.toolBars.signInOutButton.getAction());
        assertTrue(frame.accountStatusPanel.isVisible());
        assertEquals("Alice (free)", find(frame.accountStatusPanel, JLabel.class).getText());
        assertTrue(frame.getTitle().contains(Msg.get("ui.unlicensed")), frame.getTitle());
        // Remember me signs in in the background on the next start
        assertTrue(frame.preferencesWindow.backgroundSignInOnStart.isSelected());
        // Signing in with an account type activates the user's hosting account
        assertTrue(AccountManager.getInstance().findJAlbumAccountByUserName("alice").isMyjalbum());
    }

    @Test
    @Order(2)
    void likeRaisesTheSkinsCount() throws Exception {
        // waitForUpdate comes before each read, so the count is the service's and not a value left
        // from before. The service starts with no likes, so one click gives 1.
        JSkinLikesPanel likes = find(frame.mainSettingsPanel, JSkinLikesPanel.class);
        assertNotNull(likes);
        likes.waitForUpdate();
        assertEquals(0, likes.getLikesCount());
        SwingUtilities.invokeAndWait(() -> likes.getLikeButton().doClick());
        likes.waitForUpdate();
        assertEquals(1, likes.getLikesCount());
        assertTrue(likes.isLikes());
    }

    @Test
    @Order(3)
    void hostingActivationAddsTheAccountAndConnects() throws Exception {
        // Kept static so that the publish test and stop() can use it.
        SwingUtilities.invokeAndWait(() -> wizard = new JPublishWizard(JAlbumContext.getInstance()));
        // setVisible on the modal dialog blocks, so it is queued. Exceptions are rethrown
        // unchecked because a Runnable cannot throw checked ones.
        SwingUtilities.invokeLater(() -> {
            try {
                new JAddAccountDialog(wizard, true, false).setVisible(true);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        JAddAccountDialog dialog = waitFor(JAddAccountDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            dialog.userName.setText("alice");
            dialog.password.setText("guess");
        });
        // The stand-in prints each request it serves
        PrintStream stdout = System.out;
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        // Captures the requests the service prints. Auto-flush makes each line show before the
        // pane is found, and System.out is restored at once after that.
        System.setOut(new PrintStream(requests, true));
        SwingUtilities.invokeLater(() -> dialog.okAction.actionPerformed(null));
        JOptionPane failed = waitFor(JOptionPane.class);
        System.setOut(stdout);
        // Only a confirmation the user gave is sent as confirmed
        assertFalse(requests.toString().contains("confirmed=true"), requests.toString());
        // The text comes from the service, with the name in its stored capitalized form.
        assertEquals("Wrong password for Alice.", failed.getMessage());
        SwingUtilities.invokeAndWait(() -> {
            failed.setValue(JOptionPane.OK_OPTION);
            dialog.password.setText("secret");
        });
        SwingUtilities.invokeLater(() -> dialog.okAction.actionPerformed(null));
        // Once connected, the wizard shows its publish step
        for (int i = 0; i < 100 && !wizard.publishStep.isVisible(); i++) {
            Thread.sleep(100);
        }
        // Polled for up to 10 seconds until the publish step shows, which happens once the wizard
        // is connected.
        assertTrue(wizard.uploadBean.isConnected());
        // The account found for the frame's engine is the hosting account, with the stored form of
        // the user name.
        AccountProfile account = AccountManager.getInstance().findCurrentAccount(frame.getEngine());
        assertTrue(account.isMyjalbum());
        assertEquals("Alice", account.getFtpUser());
    }

    @Test
    @Order(4)
    void publishingSendsTheAlbumAddedNoticeAlsoAfterADelete() throws Exception {
        // getAlbums is read once, and the loops test that same map. They rely on it being a view
        // the service keeps updating, and wait up to 20 seconds.
        SwingUtilities.invokeAndWait(() -> wizard.publishStep.smartUploadAction.actionPerformed(null));
        Map<String, Map<String, String>> albums = service.getAlbums();
        for (int i = 0; i < 200 && albums.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The notice is keyed by the album address. The service's pad URL with "pad.xml" replaced
        // becomes ".../albums/Alice/Trip/", the user and project folders.
        String url = service.getPadUrl().replace("pad.xml", "albums/Alice/Trip/");
        Map<String, String> notice = albums.get(url);
        assertNotNull(notice, albums.toString());
        assertEquals("Summer", notice.get("albumTitle"));
        assertEquals("Basic", notice.get("skin"));
        // The upload lands in the service's hosting folder under the user and project names.
        assertTrue(new File(tmp, "hosting/Alice/Trip/index.html").isFile());

        // After a delete, a publish to a new folder is an album added, shown at its address
        SwingUtilities.invokeLater(() -> wizard.publishStep.deleteAlbumAction.actionPerformed(null));
        // Deleting asks for confirmation. After YES, the notice map must empty within 20 seconds.
        JOptionPane confirm = waitFor(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
        for (int i = 0; i < 200 && !albums.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(albums.isEmpty());
        SwingUtilities.invokeAndWait(() -> {
            // The first text field of the publish step takes the folder name, here "Trip3".
            find(wizard.publishStep, JTextField.class).setText("Trip3");
            wizard.publishStep.uploadAllAction.actionPerformed(null);
        });
        // ".../albums/Alice/Trip/" becomes ".../albums/Alice/Trip3/".
        String newUrl = url.replace("/Trip/", "/Trip3/");
        for (int i = 0; i < 200 && albums.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Summer", albums.getOrDefault(newUrl, Map.of()).get("albumTitle"), albums.toString());
        // The status line is updated in the background, so it is polled for up to 10 seconds.
        for (int i = 0; i < 100 && !newUrl.equals(wizard.status.getText()); i++) {
            Thread.sleep(100);
        }
        assertEquals(newUrl, wizard.status.getText());
    }

    @Test
    @Order(5)
    void updateCheckReportsTheVersionIsCurrent() throws Exception {
        // Clicked through invokeLater because the reply comes as a modal pane.
        SwingUtilities.invokeLater(() -> frame.frameMenus.helpMenuCheckForUpdates.doClick());
        JOptionPane current = waitFor(JOptionPane.class);
        assertEquals(Msg.get("ui.versionIsCurrentInfo"), current.getMessage());
        SwingUtilities.invokeAndWait(() -> current.setValue(JOptionPane.OK_OPTION));
    }
}
