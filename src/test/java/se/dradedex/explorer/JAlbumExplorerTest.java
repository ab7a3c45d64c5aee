/*
 * Drives a JAlbumExplorer on a temporary folder that holds two generated JPEGs, and checks the
 * effects on disk of renaming, deleting, dragging, choosing a folder thumbnail, editing rating and
 * flag, adding files, excluding and making folders. Each test gets a new tmp, a new engine
 * registered in the shared JAlbumContext and a new explorer showing the root folder. Actions that
 * open option panes run through onEdt, while answer() starts a Swing timer beforehand that fills
 * in and confirms those panes. Results are read back from albumfiles.txt, comments.properties and
 * objects made anew by AlbumObjectFactory.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.dnd.DnDConstants;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectFactory;
import se.dradedex.jalbum.AlbumObjectImpl;
import se.dradedex.jalbum.Flag;
import se.dradedex.jalbum.JAlbumContext;
import se.dradedex.jalbum.Msg;

/**
 * The explorer's actions change the folder on disk.
 */
class JAlbumExplorerTest {

    // Thumbnails may still be written in the background when a test ends
    @TempDir(cleanup = CleanupMode.NEVER)
    File tmp;
    /**
     * The album folder inside this test's tmp. It is made anew before each test.
     */
    private File dir;
    private JAlbumExplorer explorer;
    private AlbumBean engine;

    @BeforeAll
    static void folders(@TempDir File configDir) {
        // Set once before any test builds an engine. progDir is resolved against the working
        // directory, so the tests expect to run where an "app" folder exists.
        System.setProperty("progDir", new File("app").getAbsolutePath());
        System.setProperty("configDir", configDir.getAbsolutePath());
    }

    @BeforeEach
    void showFolder() throws IOException {
        dir = new File(tmp, "album");
        dir.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            // Each image is 40 by 30. Later tests use that width to tell these files apart from
            // the 20-wide file written over c.jpg.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, name));
        }
        engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        engine.setOutputDirectory(new File(tmp, "out").getAbsolutePath());
        // The context is shared across tests, so each test replaces its engine with its own before
        // the explorer is built.
        JAlbumContext.getInstance().setEngine(engine);
        AlbumObject root = new AlbumObjectFactory(engine).createInstance(dir);
        explorer = new JAlbumExplorer(null);
        explorer.setRootFolder(root);
        explorer.viewFolder(root);
    }

    /**
     * Linear search of the list model by file name. It returns -1 when the name is not listed,
     * which tests use to check that an item has gone.
     */
    private int indexOf(String name) {
        for (int i = 0; i < explorer.explorer.model.size(); i++) {
            if (explorer.explorer.model.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds a new object from the file on disk, so the assertions see what was saved rather than
     * the explorer's model in memory.
     */
    private AlbumObjectImpl fresh(String name) {
        return (AlbumObjectImpl) new AlbumObjectFactory(engine).createInstance(new File(dir, name));
    }

    private void select(String name) {
        explorer.explorer.list.setSelectedIndex(indexOf(name));
    }

    /**
     * Answers the option panes that show next with these inputs and OK, and gives their messages.
     */
    private static List<Object> answer(Object... inputs) {
        // Returned before any pane shows. The timer fills it on the event thread, and the caller
        // reads it after the action has returned.
        List<Object> messages = new ArrayList<Object>();
        // Every 50 ms, the timer scans all windows for showing dialogs.
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                // messages.size() is the index of the next input, and it also counts panes already
                // answered. Once all inputs are used, further dialogs are left alone.
                if (w.isShowing() && w instanceof JDialog && messages.size() < inputs.length) {
                    // The dialog's first component is taken to be its JOptionPane, as in a dialog
                    // made by JOptionPane.createDialog.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    // An array message is treated as a prompt followed by a text field, and the
                    // input is typed into element 1.
                    if (pane.getMessage() instanceof Object[]) {
                        ((JTextField) ((Object[]) pane.getMessage())[1]).setText((String) inputs[messages.size()]);
                    }
                    // The input value covers input dialogs; a null input just confirms a message
                    // or question.
                    pane.setInputValue(inputs[messages.size()]);
                    messages.add(pane.getMessage());
                    // Setting the value closes the pane's dialog and returns the answer to the
                    // code that showed it.
                    pane.setValue(JOptionPane.OK_OPTION);
                }
            }
            if (messages.size() == inputs.length) {
                timer.stop();
            }
        });
        timer.start();
        return messages;
    }

    /**
     * Runs on the event thread, so that a dialog answered at once is not shown off it, where
     * closing it too early leaves the caller waiting.
     */
    private static void onEdt(Runnable job) throws Exception {
        // invokeAndWait returns only when the action has finished, together with any modal dialogs
        // it showed. The timer answers those dialogs meanwhile.
        SwingUtilities.invokeAndWait(job);
    }

    @Test
    void renameMovesTheFileItsCommentAndOrderAndRefusesATakenName() throws Exception {
        // The comment is set on a.jpg so the rename must carry it over to c.jpg. albumfiles.txt
        // then shows c.jpg in a.jpg's place, before b.jpg.
        explorer.explorer.model.get(indexOf("a.jpg")).setComment("red");
        select("a.jpg");
        answer("c.jpg");
        onEdt(() -> explorer.renameAction.actionPerformed(null));
        assertFalse(new File(dir, "a.jpg").exists());
        assertEquals("red", fresh("c.jpg").getComment());
        assertTrue(read("albumfiles.txt").indexOf("c.jpg") < read("albumfiles.txt").indexOf("b.jpg"));

        // Typed with or without its extension, b.jpg is taken
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "c.jpg"));
        // c.jpg now holds a 20-wide image, so its width shows whether a later rename replaced it.
        select("c.jpg");
        // Two rename attempts with two panes each: the name prompt, then a refusal answered with
        // null. "b.jpg" is refused, and so is "b", which names the same file once the extension is
        // added. That makes 4 messages.
        List<Object> messages = answer("b.jpg", null, "b", null);
        onEdt(() -> explorer.renameAction.actionPerformed(null));
        onEdt(() -> explorer.renameAction.actionPerformed(null));
        assertEquals(4, messages.size());
        assertTrue(new File(dir, "c.jpg").exists() && indexOf("c.jpg") >= 0);
        // Widths 20 and 40 prove that neither file was overwritten.
        assertEquals(20, ImageIO.read(new File(dir, "c.jpg")).getWidth());
        assertEquals(40, ImageIO.read(new File(dir, "b.jpg")).getWidth());
    }

    @Test
    void deleteAfterConfirmingRemovesFileCommentAndOrderEntry() throws Exception {
        // The comment "gone" is set so that the delete must also remove b.jpg's entry in
        // comments.properties. The null answer confirms the delete.
        explorer.explorer.model.get(indexOf("b.jpg")).setComment("gone");
        select("b.jpg");
        answer((Object) null);
        onEdt(() -> explorer.deleteAction.actionPerformed(null));
        assertFalse(new File(dir, "b.jpg").exists());
        assertEquals(-1, indexOf("b.jpg"));
        assertFalse(read("albumfiles.txt").contains("b.jpg") || read("comments.properties").contains("b.jpg"));
    }

    @Test
    void draggedThumbnailsAreReorderedOrMovedIntoAFolder() throws IOException {
        // The new folder is the target of the second drag. It is called off onEdt because no
        // dialog is answered here.
        explorer.newFolderAction.actionPerformed(null);
        select("b.jpg");
        // A private clipboard carries the exported selection the way a drag would, with MOVE as
        // its action.
        Clipboard drag = new Clipboard("drag");
        explorer.explorer.list.getTransferHandler().exportToClipboard(explorer.explorer.list, drag, TransferHandler.MOVE);
        // Dropping at index 0 of the current folder puts b.jpg before a.jpg in albumfiles.txt.
        assertTrue(explorer.explorer.drop(drag.getContents(null), explorer.getCurrentFolder(), 0));
        assertTrue(read("albumfiles.txt").indexOf("b.jpg") < read("albumfiles.txt").indexOf("a.jpg"));

        select("a.jpg");
        explorer.explorer.list.getTransferHandler().exportToClipboard(explorer.explorer.list, drag, TransferHandler.MOVE);
        // The new folder's name is the text of the message key "explorer.newFolder".
        String folder = Msg.get("explorer.newFolder");
        assertTrue(explorer.explorer.drop(drag.getContents(null), explorer.getCurrentFolder().getChild(folder), -1));
        assertTrue(new File(dir, folder + "/a.jpg").exists());
        // Moved into the child folder, a.jpg is no longer listed in the folder on show.
        assertEquals(-1, indexOf("a.jpg"));
    }

    @Test
    void anImageBecomesItsFoldersThumbnail() {
        select("b.jpg");
        explorer.folderThumbnailAction.actionPerformed(null);
        // Read anew from disk, so the representing object and the thumbnail path come from what
        // the action saved.
        AlbumObject root = new AlbumObjectFactory(engine).createInstance(dir);
        assertEquals("b.jpg", ((AlbumObjectImpl) root).getRepresentingAlbumObject().getName());
        assertEquals("thumbs/b.jpg", root.getThumbnailPath());
    }

    /**
     * Returns the n-th match in depth-first order and throws IndexOutOfBoundsException when there
     * are fewer matches.
     */
    private static <T> T find(Container c, Class<T> type, int n) {
        List<T> found = new ArrayList<T>();
        collect(c, type, found);
        return found.get(n);
    }

    /**
     * Does not descend into a component that matches, so a match nested inside another match is
     * not collected.
     */
    private static <T> void collect(Container c, Class<T> type, List<T> found) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    @Test
    void ratingAndFlagAreSavedFromTheEditPanel() {
        select("a.jpg");
        // In edit mode, combo box 0 takes the rating and combo box 1 the flag. Switching back to
        // explorer mode saves them, which fresh() then reads from disk.
        explorer.editModeAction.actionPerformed(null);
        find(explorer.editor, JComboBox.class, 0).setSelectedItem(4);
        find(explorer.editor, JComboBox.class, 1).setSelectedItem(Flag.Green);
        explorer.explorerAction.actionPerformed(null);
        assertEquals(4, fresh("a.jpg").getRating());
        assertEquals(Flag.Green, fresh("a.jpg").getFlag());
    }

    @Test
    void aCopyIsRefusedWhereALinkHasTheName() throws Exception {
        // Two different files with the same name c.jpg, in separate folders.
        File[] sources = {new File(tmp, "one/c.jpg"), new File(tmp, "two/c.jpg")};
        for (File f : sources) {
            f.getParentFile().mkdirs();
            Files.copy(new File(dir, "a.jpg").toPath(), f.toPath());
        }
        // The first file goes in through the one-argument handleFileAdd, which the test name calls
        // a link named c.jpg.
        explorer.explorer.handleFileAdd(List.of(sources[0]));
        List<Object> messages = answer((Object) null);
        // Adding the second file as a copy must show exactly one pane and must not create c.jpg in
        // the album folder.
        onEdt(() -> explorer.explorer.handleFileAdd(List.of(sources[1]), DnDConstants.ACTION_COPY));
        assertEquals(1, messages.size());
        assertFalse(new File(dir, "c.jpg").exists());
    }

    @Test
    void excludeActionExcludesTheSelectionInAlbumFiles() throws IOException {
        explorer.explorer.list.setSelectedIndex(indexOf("b.jpg"));
        explorer.excludeSelectedAction.actionPerformed(null);
        String albumFiles = new String(Files.readAllBytes(new File(dir, "albumfiles.txt").toPath()),
            StandardCharsets.UTF_8);
        // A leading "-" in albumfiles.txt marks an excluded file. Only b.jpg was selected, so
        // a.jpg stays unmarked.
        assertTrue(albumFiles.contains("-b.jpg"));
        assertFalse(albumFiles.contains("-a.jpg"));
    }

    @Test
    void newFolderActionMakesAFolderThatIsListed() {
        explorer.newFolderAction.actionPerformed(null);
        String name = Msg.get("explorer.newFolder");
        assertTrue(new File(dir, name).isDirectory());
        // The folder must exist on disk and also appear in the explorer's list.
        assertTrue(indexOf(name) >= 0);
    }
}
