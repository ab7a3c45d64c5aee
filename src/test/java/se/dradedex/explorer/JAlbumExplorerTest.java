package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectFactory;
import se.dradedex.jalbum.JAlbumContext;
import se.dradedex.jalbum.Msg;

/**
 * The explorer's actions change the folder on disk.
 */
class JAlbumExplorerTest {

    // Thumbnails may still be written in the background when a test ends
    @TempDir(cleanup = CleanupMode.NEVER)
    File tmp;
    private File dir;
    private JAlbumExplorer explorer;

    @BeforeAll
    static void folders(@TempDir File configDir) {
        System.setProperty("progDir", new File("app").getAbsolutePath());
        System.setProperty("configDir", configDir.getAbsolutePath());
    }

    @BeforeEach
    void showFolder() throws IOException {
        dir = new File(tmp, "album");
        dir.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, name));
        }
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        engine.setOutputDirectory(new File(tmp, "out").getAbsolutePath());
        JAlbumContext.getInstance().setEngine(engine);
        AlbumObject root = new AlbumObjectFactory(engine).createInstance(dir);
        explorer = new JAlbumExplorer(null);
        explorer.setRootFolder(root);
        explorer.viewFolder(root);
    }

    private int indexOf(String name) {
        for (int i = 0; i < explorer.explorer.model.size(); i++) {
            if (explorer.explorer.model.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void excludeActionExcludesTheSelectionInAlbumFiles() throws IOException {
        explorer.explorer.list.setSelectedIndex(indexOf("b.jpg"));
        explorer.excludeSelectedAction.actionPerformed(null);
        String albumFiles = new String(Files.readAllBytes(new File(dir, "albumfiles.txt").toPath()),
            StandardCharsets.UTF_8);
        assertTrue(albumFiles.contains("-b.jpg"));
        assertFalse(albumFiles.contains("-a.jpg"));
    }

    @Test
    void newFolderActionMakesAFolderThatIsListed() {
        explorer.newFolderAction.actionPerformed(null);
        String name = Msg.get("explorer.newFolder");
        assertTrue(new File(dir, name).isDirectory());
        assertTrue(indexOf(name) >= 0);
    }
}
