/*
 * Starts the whole program once through JAlbum.main, with config, preferences and My Albums
 * pointed at a temp folder, then drives the shared main frame from the test thread. UI changes run
 * on the event thread through onEdt. An action that opens a modal dialog is queued with
 * invokeLater instead, and the dialog is found with waitFor and answered from the test thread. All
 * tests share one frame, so each undoes what it changes: the showWarnings preference, listeners it
 * added, windows it showed. Album runs go on after their action returns, so tests wait on latches
 * counted down by listeners.
 */
package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.jalbum.GuiTests.copyMissing;
import static se.dradedex.jalbum.GuiTests.find;
import static se.dradedex.jalbum.GuiTests.onEdt;
import static se.dradedex.jalbum.GuiTests.waitFor;
import static se.dradedex.jalbum.GuiTests.writePreferences;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.jalbum.event.JAlbumAdapter;
import se.dradedex.jalbum.event.JAlbumEvent;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.IO;

/**
 * The program as JAlbum starts it, driven through its main window.
 */
class JAlbumTest {

    /**
     * Static, so the one program run and every test share this folder.
     */
    @TempDir
    static File tmp;

    private static JAlbumFrame frame;
    /**
     * The original streams, put back after all tests in case the program redirected them.
     */
    private static PrintStream out = System.out;
    private static PrintStream err = System.err;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("progDir", new File("app").getAbsolutePath());
        System.setProperty("configDir", new File(tmp, "config").getAbsolutePath());
        // No update check, and a site descriptor that is not there, so nothing goes on the network
        System.setProperty("padUrl", new File(tmp, "no-pad").toURI().toString());
        // Config is made once per run: when a test with another program folder made it, that folder
        // gets what the program reads
        copyMissing(new File("app").getAbsoluteFile(), Config.getConfig().progDir);
        // The preferences go into the config folder MiniConfig settled on; true makes the progress
        // dialog close itself when an album is done.
        writePreferences(MiniConfig.getMiniConfig().configDir, true);
        // New projects, named by their album, are created under the temp folder.
        Config.getConfig().setMyAlbumsLocation(tmp.getAbsolutePath());

        JAlbum.main(new String[0]);
        // main leaves its frame in the static mainFrame, which every test drives.
        frame = JAlbum.mainFrame;
    }

    @AfterAll
    static void stop() throws Exception {
        onEdt(() -> frame.dispose());
        JAlbumContext.getInstance(null);
        System.setOut(out);
        System.setErr(err);
    }

    /**
     * Children go before their folder, as File.delete fails on a non-empty folder; listFiles
     * returns null for a plain file, ending the recursion.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }

    /**
     * Writes a 320x240 single-colour JPEG, creating parent folders first.
     */
    private static void jpeg(File f, Color color) throws IOException {
        f.getParentFile().mkdirs();
        BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ImageIO.write(im, "jpg", f);
    }

    @Test
    void startsAndShowsTheUnlicensedMainWindow() {
        assertTrue(JAlbum.initialized);
        assertTrue(frame.isShowing());
        assertSame(frame, JAlbumContext.getInstance().getFrame());
        // No licence exists in the temp config, so the title carries the unlicensed text.
        assertTrue(frame.getTitle().contains(Msg.get("ui.unlicensed")), frame.getTitle());
        JMenuBar bar = frame.getJMenuBar();
        // Labels are compared through Msg in menu order, so the check holds whatever language the
        // messages are in.
        String[] menus = {"ui.fileMenu", "ui.edit", "ui.view", "ui.albumMenu", "ui.toolsMenu", "ui.helpMenu"};
        assertEquals(menus.length, bar.getMenuCount());
        for (int i = 0; i < menus.length; i++) {
            assertEquals(Msg.get(menus[i]), bar.getMenu(i).getText());
        }
    }

    @Test
    void newProjectDialogCreatesTheProject() throws Exception {
        // With unsaved changes, cancelling the save prompt keeps the New Project dialog away
        File first = new File(tmp, "First");
        first.mkdirs();
        // showWarnings must be on for the save prompt to appear, and changing rows gives the
        // project unsaved changes.
        onEdt(() -> {
            frame.preferencesWindow.showWarnings.setSelected(true);
            frame.initProject(first);
            frame.settingsWindow.rows.setText("9");
        });
        try {
            // Queued with invokeLater, not onEdt, because the modal prompt would block an
            // invokeAndWait call until answered.
            SwingUtilities.invokeLater(() -> frame.frameMenus.fileMenuNewItem.doClick());
            JOptionPane prompt = waitFor(JOptionPane.class);
            // Setting the pane's value closes the modal prompt as if Cancel were pressed.
            onEdt(() -> prompt.setValue(JOptionPane.CANCEL_OPTION));
            onEdt(() -> {
                // Lets the menu action finish
            });
            for (Window w : Window.getWindows()) {
                assertFalse(w instanceof JNewProjectDialog && w.isShowing());
            }
        } finally {
            // Turned off again even on failure, since later tests share the frame.
            onEdt(() -> frame.preferencesWindow.showWarnings.setSelected(false));
        }

        SwingUtilities.invokeLater(() -> frame.frameMenus.fileMenuNewItem.doClick());
        JNewProjectDialog dialog = waitFor(JNewProjectDialog.class);
        onEdt(() -> {
            // OK stays disabled until an album name is given.
            assertFalse(dialog.okAction.isEnabled());
            dialog.setAlbumName("Trip");
            find(dialog, JTextArea.class).setText("Our summer trip");
            dialog.okAction.actionPerformed(null);
        });
        File project = new File(tmp, "Trip");
        // The project lands in a folder named after the album, under the My Albums location set in
        // start.
        assertTrue(new File(project, JAlbumFrame.PROJECT_FILE_NAME).isFile());
        assertEquals(project.getAbsolutePath(), frame.engine.getDirectory());
        assertEquals("Our summer trip", frame.albumExplorer.getRootFolder().getComment());
        assertTrue(frame.getTitle().contains("Trip"), frame.getTitle());
    }

    @Test
    void settingsSurviveSaveAndReopen() throws Exception {
        File project = new File(tmp, "Saved");
        File images = new File(project, "images");
        jpeg(new File(images, "a.jpg"), Color.red);
        File projectFile = new File(project, JAlbumFrame.PROJECT_FILE_NAME);
        onEdt(() -> {
            frame.initProject(project);
            frame.settingsWindow.directory.setText(images.getAbsolutePath());
            frame.settingsWindow.maxImageWidth.setText("640");
            // The style is an Item of file name and label; the getters below report the file name.
            frame.mainSettingsPanel.style.setSelectedItem(new se.dradedex.util.Item("Dark.css", "Dark"));
            frame.settingsWindow.userVariablesTable.putAll(Collections.singletonMap("greeting", "hello"));
            assertTrue(frame.saveProject(projectFile));
            // Changed after saving, and undone by reopening
            frame.settingsWindow.maxImageWidth.setText("100");
            frame.settingsWindow.userVariablesTable.clear();
            // ui2Engine pushes the changed values into the engine too, so reloading must restore
            // both the UI and the engine.
            frame.ui2Engine();
        });
        // A project whose image folder is gone falls back to its own folder; the explorer's
        // thumbnails of that folder are cached into it first
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each thread named Thumbnail loader is joined; one that has already ended returns at
            // once.
            if (t.getName().equals("Thumbnail loader")) {
                t.join();
            }
        }
        deleteTree(images);
        assertFalse(images.exists());
        // loadProject returns true on success and must still load with the image folder deleted.
        onEdt(() -> assertTrue(frame.loadProject(projectFile)));

        assertEquals("640", frame.settingsWindow.maxImageWidth.getText());
        assertEquals(640, frame.engine.getMaxImageWidth());
        assertEquals("Dark.css", frame.mainSettingsPanel.getSelectedStyle());
        assertEquals("Dark.css", frame.engine.getStyle());
        assertEquals("hello", frame.settingsWindow.userVariablesTable.getMap().get("greeting"));
        assertEquals("hello", frame.engine.getUserVariables().get("greeting"));
        assertEquals(project.getAbsolutePath(), frame.engine.getDirectory());
    }

    @Test
    void makeAlbumActionMakesTheAlbum() throws Exception {
        File project = new File(tmp, "Made");
        jpeg(new File(project, "one.jpg"), Color.blue);
        jpeg(new File(project, "two.jpg"), Color.green);
        // albumCreationFinished counts this down; the test thread waits on it for up to 60
        // seconds.
        CountDownLatch finished = new CountDownLatch(1);
        JAlbumAdapter listener = new JAlbumAdapter() {
            public void albumCreationFinished(JAlbumEvent e) {
                finished.countDown();
            }
        };
        onEdt(() -> {
            frame.addJAlbumListener(listener);
            frame.initProject(project);
            // A relative output folder, which ends up inside the project folder.
            frame.settingsWindow.outputDirectory.setText("album");
            frame.ui2Engine();
            // Recomputes which actions are enabled from the new settings, so makeAction is enabled
            // before it is fired.
            frame.fixUIdisabling();
            assertTrue(frame.actions.makeAction.isEnabled());
        });
        // Queued rather than run with onEdt, so the test thread is free to wait on the latch.
        SwingUtilities.invokeLater(() -> frame.actions.makeAction.actionPerformed(null));
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        onEdt(() -> frame.removeJAlbumListener(listener));

        File album = new File(project, "album");
        assertTrue(new File(album, "index.html").isFile());
        assertTrue(IO.readTextFile(new File(album, "index.html")).contains("slides/one.html"));
        assertTrue(new File(album, "slides/two.jpg").isFile());
        // Nothing was written to the frame's error buffer during the run.
        assertEquals("", frame.errorBuffer.toString());
    }

    @Test
    void closingThePausedProgressDialogStopsTheRun() throws Exception {
        File project = new File(tmp, "Paused");
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            jpeg(new File(project, name), Color.gray);
        }
        CountDownLatch made = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        JAlbumAdapter listener = new JAlbumAdapter() {
            public void albumCreationFinished(JAlbumEvent e) {
                finished.countDown();
            }
        };
        onEdt(() -> {
            frame.addJAlbumListener(listener);
            frame.initProject(project);
            // One image at a time; the first one made waits until the dialog is paused and closed
            frame.preferencesWindow.cpuCores.setSelectedItem(Integer.valueOf(1));
            frame.engine.addAlbumBeanListener(new AlbumBeanListener() {
                public void imageProcessingStarted(AlbumBeanEvent e) {
                }

                // Runs on the processing thread: signals that the first image is done, then blocks
                // until the test has paused and closed the dialog.
                public void imageProcessingFinished(AlbumBeanEvent e) {
                    made.countDown();
                    try {
                        closed.await();
                    } catch (InterruptedException ex) {
                    }
                }

                public void errorOccured(Throwable t, File f) {
                }
            });
            frame.settingsWindow.outputDirectory.setText("album");
            frame.ui2Engine();
            frame.fixUIdisabling();
        });
        SwingUtilities.invokeLater(() -> frame.actions.makeAction.actionPerformed(null));
        assertTrue(made.await(30, TimeUnit.SECONDS));
        onEdt(() -> {
            // The first toggle button in the progress dialog pauses it; the dialog is then sent
            // the closing event a window manager would send.
            find(frame.progressDialog, JPlainToggleButton.class).doClick();
            frame.progressDialog.dispatchEvent(new WindowEvent(frame.progressDialog, WindowEvent.WINDOW_CLOSING));
        });
        // The blocked worker is released only after the close, so the run sees the stop before
        // going on to b.
        closed.countDown();
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        onEdt(() -> frame.removeJAlbumListener(listener));
        // The run stopped before any pages were written, so no index exists.
        assertFalse(new File(project, "album/index.html").exists());
    }

    @Test
    void statusSpinnerSpinsWhenWorkStartsRightAfterItStopped() throws Exception {
        JProgressSpinner spinner = frame.progressSpinner;
        onEdt(() -> {
            // Start, stop and start again in one event-thread task: the stop must not cancel the
            // start that follows it.
            spinner.workStarted();
            spinner.workDone();
            spinner.workStarted();
        });
        try {
            // After a short wait the phase is read, then polled up to 40 times at 50 ms, two
            // seconds in all, for a change.
            Thread.sleep(300);
            int phase = spinner.getPhase();
            for (int i = 0; i < 40 && spinner.getPhase() == phase; i++) {
                Thread.sleep(50);
            }
            assertNotEquals(phase, spinner.getPhase());
        } finally {
            // Ends the work so the spinner is idle for later tests.
            onEdt(() -> spinner.workDone());
        }
    }

    @Test
    void consoleEvaluatesBeanShellWithEngineBound() throws Exception {
        // The menu shortcut key plus E is the console's evaluate key, and its bound action is
        // fetched once for all three evaluations.
        KeyStroke evaluate = KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        ActionListener action = frame.console.console.getActionForKeyStroke(evaluate);
        onEdt(() -> {
            // print writes its text as the script runs; the last expression's value is shown after
            // "==>", here Basic/42.
            frame.console.setText("print(\"printed \" + engine.getSkin());\nengine.getSkin() + \"/\" + (6 * 7)");
            action.actionPerformed(null);
        });
        onEdt(() -> {
            // The console appends printed text on the event thread
        });
        assertTrue(frame.console.output.getText().contains("printed Basic"), frame.console.output.getText());
        assertTrue(frame.console.output.getText().contains("==> Basic/42"), frame.console.output.getText());

        // Classes in the plugins folder can be used
        File src = new File(tmp, "ConsoleProbe.java");
        IO.writeTextFile("public class ConsoleProbe { public String toString() { return \"probe\"; } }", src, "UTF-8");
        File pluginsDir = Config.getConfig().pluginsDir;
        // Compiles straight into the plugins folder with the JDK compiler, where 0 means success;
        // this needs a JDK and not only a runtime.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", pluginsDir.getPath(), src.getPath()));
        try {
            onEdt(() -> frame.console.setText("new ConsoleProbe()"));
            // Queued, then followed by two empty event-thread tasks, so both the evaluation and
            // the output it queues have run before the check.
            SwingUtilities.invokeLater(() -> action.actionPerformed(null));
            onEdt(() -> {
            });
            onEdt(() -> {
            });
            assertTrue(frame.console.output.getText().contains("==> probe"), frame.console.output.getText());
        } finally {
            // The class file is removed so the plugins folder is left as it was.
            new File(pluginsDir, "ConsoleProbe.class").delete();
        }

        // A script error is shown with its line
        onEdt(() -> frame.console.setText("int a = 1;\nint b = ;"));
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        JOptionPane error = waitFor(JOptionPane.class);
        // The message may sit in a text component inside the pane or be the pane's plain message;
        // both are read.
        String shown = find(error, JTextComponent.class) != null ? find(error, JTextComponent.class).getText()
                : String.valueOf(error.getMessage());
        onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
        assertTrue(shown.contains("line 2"), shown);
    }

    @Test
    void failedSaveLeavesTheProjectUnsaved() throws Exception {
        File project = new File(tmp, "Unwritable");
        project.mkdirs();
        File projectFile = new File(project, JAlbumFrame.PROJECT_FILE_NAME);
        // Results of calls queued with invokeLater, checked on the event thread once their dialogs
        // are answered.
        boolean[] result = new boolean[2];
        onEdt(() -> {
            frame.preferencesWindow.showWarnings.setSelected(true);
            frame.initProject(project);
            assertTrue(frame.saveProject(projectFile));
            frame.settingsWindow.rows.setText("9");
        });
        // The project file can no longer be written
        assertTrue(projectFile.delete() && projectFile.mkdir());
        try {
            // saveProject shows a modal error, so it is queued and its result stored.
            SwingUtilities.invokeLater(() -> result[0] = frame.saveProject(projectFile));
            JOptionPane error = waitFor(JOptionPane.class);
            onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
            // Closing still asks, and a Yes whose save fails keeps the project
            SwingUtilities.invokeLater(() -> result[1] = frame.closeProject());
            JOptionPane prompt = waitFor(JOptionPane.class);
            // With unsaved changes, closing asks with Yes, No and Cancel.
            assertEquals(JOptionPane.YES_NO_CANCEL_OPTION, prompt.getOptionType());
            onEdt(() -> prompt.setValue(JOptionPane.YES_OPTION));
            JOptionPane error2 = waitFor(JOptionPane.class);
            assertEquals(JOptionPane.ERROR_MESSAGE, error2.getMessageType());
            onEdt(() -> error2.setValue(JOptionPane.OK_OPTION));
            onEdt(() -> {
                assertFalse(result[0] || result[1]);
                // The chooser still selects the project file and rows still reads 9, so the failed
                // save lost nothing.
                assertEquals(projectFile, frame.projectChooser.getSelectedFile());
                assertEquals("9", frame.settingsWindow.rows.getText());
            });
        } finally {
            onEdt(() -> frame.preferencesWindow.showWarnings.setSelected(false));
            // Removes the empty folder made at the project file's path.
            projectFile.delete();
        }
    }

    @Test
    void skinChangeListenersStayRegistered() throws Exception {
        StringBuilder heard = new StringBuilder();
        JAlbumAdapter first = new JAlbumAdapter() {
            public void skinChanged(JAlbumEvent e) {
                heard.append('1');
            }
        };
        JAlbumAdapter second = new JAlbumAdapter() {
            public void skinChanged(JAlbumEvent e) {
                heard.append('2');
            }
        };
        onEdt(() -> {
            frame.addJAlbumListener(first);
            frame.addJAlbumListener(second);
            // Fired twice with both registered; each firing reaches both in the order added,
            // giving 1212.
            frame.fireSkinChanged(new JAlbumEvent(frame));
            frame.fireSkinChanged(new JAlbumEvent(frame));
            frame.removeJAlbumListener(first);
            frame.removeJAlbumListener(second);
        });
        assertEquals("1212", heard.toString());
    }

    @Test
    void styleChoiceShowsItsPreviewOverTheSettingsWindow() throws Exception {
        onEdt(() -> {
            frame.show(frame.settingsWindow);
            JComboBox style = frame.mainSettingsPanel.style;
            // Switches to the other entry, so the selection changes whatever was selected before.
            style.setSelectedIndex(style.getSelectedIndex() == 0 ? 1 : 0);
        });
        try {
            assertTrue(frame.skinPreview.isShowing());
            // The preview belongs to the settings window, so it shows over it.
            assertSame(frame.settingsWindow, SwingUtilities.getWindowAncestor(frame.skinPreview));
        } finally {
            onEdt(() -> {
                frame.skinPreview.setVisible(false);
                frame.settingsWindow.setVisible(false);
            });
        }
    }

    @Test
    void settingsWindowBindsToTheEngineByName() throws Exception {
        JSettingsWindow settings = frame.settingsWindow;
        onEdt(() -> {
            frame.engine.setMaxThumbWidth(222);
            frame.engine.setLinkOriginals(true);
            // engine2UI copies engine properties into the settings fields of the same name.
            frame.engine2UI();
        });
        assertEquals("222", settings.maxThumbWidth.getText());
        assertTrue(settings.isLinkOriginals());

        onEdt(() -> {
            settings.rows.setText("7");
            settings.copyOriginals.setSelected(true);
            frame.ui2Engine();
        });
        assertEquals(7, frame.engine.getRows());
        assertTrue(frame.engine.isCopyOriginals());

        onEdt(() -> {
            settings.rows.setText("seven");
            // A non-number in rows makes ui2Engine throw BeanBinderException instead of storing
            // it.
            assertThrows(BeanBinderException.class, () -> frame.ui2Engine());
            // Valid values are put back so later tests start from a usable engine.
            settings.rows.setText("3");
            settings.copyOriginals.setSelected(false);
            settings.linkOriginals.setSelected(false);
            frame.ui2Engine();
        });
    }
}
