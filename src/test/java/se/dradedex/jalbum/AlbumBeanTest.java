/*
 * Builds albums from generated JPEG folders with the Basic skin and checks what AlbumBean
 * produces: pages, scaled images, listener events and template output. A one-time setup points the
 * progDir and configDir system properties at the app folder and a temp folder. It then copies the
 * Basic skin into whichever program folder Config settled on. Helpers write solid-colour JPEGs and
 * UTF-8 text, and build an engine bounded to 400x300 images, 100x100 thumbnails and one row of
 * three items per index page. Each test then runs makeAlbum or processTemplateFile and inspects
 * the files written.
 */
package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.tags.ElementException;

/**
 * Making albums with the Basic skin, and processing templates.
 */
class AlbumBeanTest {

    /**
     * A fresh folder for each test, holding both the source images and the album output.
     */
    @TempDir
    File tmp;

    @BeforeAll
    static void folders(@TempDir File configDir) throws IOException {
        // The program folder is resolved against the working directory, so these tests expect to
        // run from where app/skins/Basic exists.
        File app = new File("app").getAbsoluteFile();
        System.setProperty("progDir", app.getPath());
        System.setProperty("configDir", configDir.getAbsolutePath());
        // Config is made once per run: when a test with another program folder made it, that
        // folder gets the skin
        Path skin = app.toPath().resolve("skins/Basic");
        // target differs from skin when Config was first made earlier in the run with another
        // progDir; when the skin is already there nothing is copied.
        Path target = Config.getConfig().progDir.toPath().resolve("skins/Basic");
        if (!Files.exists(target)) {
            // Files.walk yields each folder before its contents, so every directory is created
            // before files are copied into it; try-with-resources closes the stream.
            try (Stream<Path> paths = Files.walk(skin)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    // Relativizing against the skin root and resolving the string against target
                    // maps each path across; the root itself maps to target.
                    Path dest = target.resolve(skin.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.copy(p, dest);
                    }
                }
            }
        }
    }

    /**
     * Creates the parent folders, then writes a width by height image filled with one colour;
     * ImageIO picks its writer from the format name "jpg".
     */
    private static void jpeg(File f, int width, int height, Color color) throws IOException {
        f.getParentFile().mkdirs();
        BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(im, "jpg", f);
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File dir, String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    private static void assertSize(int width, int height, File image) throws IOException {
        BufferedImage im = ImageIO.read(image);
        // Both sizes are compared as one "WxH" string so a failure shows width and height
        // together, with the file name as the message.
        assertEquals(width + "x" + height, im.getWidth() + "x" + im.getHeight(), image.getName());
    }

    /**
     * Three items fill one index page here, since the page is 1 row by 3 columns.
     */
    private static AlbumBean engine(File images, File out) {
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(images.getAbsolutePath());
        engine.setOutputDirectory(out.getAbsolutePath());
        engine.setMaxImageWidth(400);
        engine.setMaxImageHeight(300);
        engine.setMaxThumbWidth(100);
        engine.setMaxThumbHeight(100);
        engine.setRows(1);
        engine.setCols(3);
        return engine;
    }

    /**
     * Writes each named file as a 600x450 grey JPEG under tmp/images and returns that folder; a
     * name may include a subfolder.
     */
    private File album(String... names) throws IOException {
        File images = new File(tmp, "images");
        for (String name : names) {
            jpeg(new File(images, name), 600, 450, Color.GRAY);
        }
        return images;
    }

    @Test
    void makesPagesImagesAndSubAlbums() throws Exception {
        File images = new File(tmp, "images");
        jpeg(new File(images, "a.jpg"), 1200, 900, Color.RED);
        jpeg(new File(images, "b.jpg"), 600, 1000, Color.GREEN);
        jpeg(new File(images, "c.jpg"), 300, 200, Color.BLUE);
        jpeg(new File(images, "e.jpg"), 400, 300, Color.BLACK);
        jpeg(new File(images, "sub/d.jpg"), 800, 800, Color.YELLOW);
        // A .jpg name with text content: it must be reported through errorOccured while the run
        // goes on.
        write(new File(images, "broken.jpg"), "not an image");
        // Lists c, a and b first, excludes e with a leading minus, then places the sub folder and
        // the broken file; the lines end in CRLF.
        write(new File(images, "albumfiles.txt"), "c.jpg\r\na.jpg\r\nb.jpg\r\n-e.jpg\r\nsub\r\nbroken.jpg\r\n");
        write(new File(images, "comments.properties"), "a.jpg=The red one\n");
        File out = new File(tmp, "out");
        AlbumBean engine = engine(images, out);
        // Listener callbacks may arrive from worker threads, so both lists are synchronized.
        List<AlbumBeanEvent> finished = Collections.synchronizedList(new ArrayList<AlbumBeanEvent>());
        List<File> failed = Collections.synchronizedList(new ArrayList<File>());
        engine.addAlbumBeanListener(new AlbumBeanListener() {
            public void imageProcessingStarted(AlbumBeanEvent e) {
            }

            public void imageProcessingFinished(AlbumBeanEvent e) {
                finished.add(e);
            }

            public void errorOccured(Throwable t, File f) {
                failed.add(f);
            }
        });
        engine.makeAlbum();

        // Index pages in album order, three items a page, the excluded and the broken file left out
        String index = read(out, "index.html");
        // Traced: c, a and b fill index page one, sub moves to index2.html, e is excluded and
        // broken.jpg fails, so only those two are missing.
        assertTrue(index.indexOf("slides/c.html") < index.indexOf("slides/a.html"));
        assertTrue(index.indexOf("slides/a.html") < index.indexOf("slides/b.html"));
        assertTrue(index.contains("href=\"index2.html\""));
        assertTrue(read(out, "index2.html").contains("href=\"sub/index.html\""));
        assertFalse(index.contains("e.html") || index.contains("broken"));
        assertFalse(new File(out, "slides/e.jpg").exists());
        assertEquals(List.of(new File(images, "broken.jpg")), failed);

        // Scaled images and thumbnails within their bounds
        assertSize(400, 300, new File(out, "slides/a.jpg"));
        // a at 1200x900 scales by min(400/1200, 300/900) = 1/3 to 400x300, and its thumbnail by
        // min(100/1200, 100/900) = 1/12 to 100x75.
        assertSize(100, 75, new File(out, "thumbs/a.jpg"));
        // b at 600x1000 is bound by height: 300/1000 gives 180x300. c at 300x200 already fits and
        // is not enlarged. d at 800x800 gives a 100x100 thumbnail.
        assertSize(180, 300, new File(out, "slides/b.jpg"));
        assertSize(300, 200, new File(out, "slides/c.jpg"));
        assertSize(100, 100, new File(out, "sub/thumbs/d.jpg"));

        // Slide pages link previous, next and their index page; the comment reaches the page
        String a = read(out, "slides/a.html");
        // In album order a sits between c and b, so c is its previous slide and b its next.
        assertTrue(a.contains("href=\"c.html\"") && a.contains("href=\"b.html\"") && a.contains("href=\"../index.html\""));
        assertTrue(a.contains("The red one"));
        assertTrue(read(out, "sub/slides/d.html").contains("href=\"../index.html\""));
        assertTrue(read(out, "sub/index.html").contains("href=\"../index.html\""));
        assertTrue(new File(out, "res/Light.css").exists() && new File(out, "res/common.css").exists());

        // Both pairs of event fields: d is image 1 of 1 in sub, and the last of the 5 album files
        AlbumBeanEvent last = finished.get(finished.size() - 1);
        assertEquals("sub 1/1 d.jpg 5/5",
            last.directory + " " + last.imageNum + "/" + last.imageSum + " " + last.msg + " "
                + last.processedFiles + "/" + last.totalFiles);

        // The variables keep the types CompiledScript reads
        CompiledScript script = new CompiledScript(engine);
        // updateVars copies the engine's values into the script's typed fields. totalIndexes is 2
        // because the top folder's four entries (c, a, b, sub) need two pages of three.
        script.updateVars();
        assertEquals(400, script.maxImageWidth);
        assertEquals(2, script.totalIndexes);
    }

    @Test
    void appendingRewritesOnlyTheChangedImage() throws Exception {
        File images = album("a.jpg", "b.jpg", "c.jpg");
        File out = new File(tmp, "out");
        engine(images, out).makeAlbum();
        String[] outputs = {"slides/a.jpg", "slides/b.jpg", "slides/c.jpg", "thumbs/a.jpg", "thumbs/b.jpg",
            "thumbs/c.jpg", "slides/a.html", "index.html"};
        // An old fixed time stamped on every output, so any file the second run rewrites shows a
        // different time.
        long past = 1000000000000L;
        for (String path : outputs) {
            new File(out, path).setLastModified(past);
        }
        File b = new File(images, "b.jpg");
        jpeg(b, 600, 450, Color.ORANGE);
        // b gets new pixels and a later time than before, which leaves b as the only source newer
        // than its outputs.
        b.setLastModified(b.lastModified() + 10000);

        AlbumBean engine = engine(images, out);
        engine.setAppendImages(true);
        engine.makeAlbum();
        // Only b's slide and thumbnail may change; slides/a.html and index.html also keep the old
        // time.
        for (String path : outputs) {
            if (path.contains("b.jpg")) {
                assertNotEquals(past, new File(out, path).lastModified(), path);
            } else {
                assertEquals(past, new File(out, path).lastModified(), path);
            }
        }
    }

    @Test
    void aSecondMakeIntoDotAlbumNestsNoAlbum() throws Exception {
        File images = album("a.jpg");
        AlbumBean engine = engine(images, new File(tmp, "unused"));
        // A relative output folder, which the assertions show is resolved inside the image folder.
        engine.setOutputDirectory("./album");
        engine.makeAlbum();
        // The second run finds the album folder inside the image folder and must not treat it as a
        // sub album.
        engine.makeAlbum();
        assertTrue(new File(images, "album/index.html").exists());
        assertFalse(new File(images, "album/album").exists());
        assertFalse(read(images, "album/index.html").contains("album/index.html"));
    }

    @Test
    void aListenerAbortsTheRun() throws Exception {
        File images = album("a.jpg", "b.jpg", "c.jpg");
        File out = new File(tmp, "out");
        AlbumBean engine = engine(images, out);
        // With one core, images are handled one at a time, so aborting in the first start event
        // stops the run before b or c start.
        engine.setCpuCores(1);
        List<String> started = new ArrayList<String>();
        engine.addAlbumBeanListener(new AlbumBeanListener() {
            public void imageProcessingStarted(AlbumBeanEvent e) {
                started.add(e.msg);
                // Aborting from the start callback makes makeAlbum throw
                // OperationAbortedException.
                e.abortProcessing();
            }

            public void imageProcessingFinished(AlbumBeanEvent e) {
            }

            public void errorOccured(Throwable t, File f) {
            }
        });
        assertThrows(OperationAbortedException.class, engine::makeAlbum);
        assertEquals(List.of("a.jpg"), started);
        // After the abort neither the first slide nor any index page is written.
        assertFalse(new File(out, "slides/a.jpg").exists());
        assertFalse(new File(out, "index.html").exists());
    }

    @Test
    void templatesTakeVariablesScriptletsAndExpressions() throws Exception {
        File template = new File(tmp, "t.htt");
        // ${name} comes from vars and ${unknown} stays as written; the scriptlet declares x and
        // prints nothing, and the expression prints 6 * 7 = 42.
        write(template, "Hello ${name}!\n<% int x = 6; %>${unknown}\n<%= x * 7 %>");
        AlbumBean engine = new AlbumBean();
        // Only template processing is used, so no image or output folder is set before init.
        engine.init();
        Map vars = new HashMap();
        vars.put("name", "World");
        File out = new File(tmp, "t.html");
        engine.processTemplateFile(template, out, vars);
        assertEquals("Hello World!\n${unknown}\n42", read(tmp, "t.html"));
    }

    @Test
    void aScriptErrorNamesTheFileAndLine() throws Exception {
        File template = new File(tmp, "bad.htt");
        // The failing call is on the third line, which the message must name along with the file.
        write(template, "one\ntwo\n<% noSuchThing.call(); %>\n");
        AlbumBean engine = new AlbumBean();
        engine.init();
        ElementException ex = assertThrows(ElementException.class,
            () -> engine.processTemplateFile(template, new File(tmp, "bad.html"), new HashMap()));
        assertTrue(ex.getMessage().contains("bad.htt") && ex.getMessage().contains("line 3"), ex.getMessage());
    }
}
