/*
 * Builds the album model over temp folders of small JPEGs and checks what it keeps on disk. It
 * covers ordering from albumfiles.txt, EXIF rotation, XMP comments and flags, properties, moves
 * that carry output copies, folder creation, icons and IPTC keywords. Each test makes a fresh
 * engine and root AlbumObject through root, which also registers that engine with JAlbumContext.
 * Rebuilding the root with root reads back what an earlier object saved. Config is shared between
 * tests, so the XMP writing and output synchronizing switches some tests turn on are turned off
 * after each one.
 */
package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.RotationSupport;

/**
 * The album model on disk: folder order, rotation, XMP comments and output synchronization.
 */
class AlbumModelTest {

    @TempDir
    File tmp;

    @BeforeAll
    static void folders(@TempDir File configDir) {
        System.setProperty("progDir", new File("app").getAbsolutePath());
        System.setProperty("configDir", configDir.getAbsolutePath());
    }

    @AfterEach
    void resetConfig() {
        Config.getConfig().setWriteXmp(false);
        Config.getConfig().setSynchronizeOutputDirectory(false);
    }

    /**
     * Writes an all-black 40x30 JPEG into dir, creating dir first, and returns the file.
     */
    private static File jpeg(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /**
     * The engine is registered with JAlbumContext before the root is built;
     * moveCarriesTheOutputCopyAlong reads it back from there.
     */
    private AlbumObject root(File dir, File out) {
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        engine.setOutputDirectory(out.getAbsolutePath());
        JAlbumContext.getInstance().setEngine(engine);
        return new AlbumObjectFactory(engine).createInstance(dir);
    }

    /**
     * Model order with a leading minus for excluded objects, the same notation albumfiles.txt
     * uses.
     */
    private static List<String> names(List<AlbumObject> objects) {
        List<String> names = new ArrayList<String>();
        for (AlbumObject ao : objects) {
            names.add((ao.isIncluded() ? "" : "-") + ao.getName());
        }
        return names;
    }

    @Test
    void folderOrderComesFromAlbumFiles() throws IOException {
        File dir = new File(tmp, "images");
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg", "d.jpg"}) {
            jpeg(dir, name);
        }
        // c first, a excluded, gone.jpg listed though no such file exists, then b; d is not
        // listed.
        Files.write(new File(dir, "albumfiles.txt").toPath(),
                "c.jpg\r\n-a.jpg\r\ngone.jpg\r\nb.jpg\r\n".getBytes(StandardCharsets.UTF_8));
        AlbumObject root = root(dir, new File(tmp, "album"));
        // Listed entries keep their order, missing gone.jpg included, and the unlisted d is
        // appended last.
        assertEquals(Arrays.asList("c.jpg", "-a.jpg", "gone.jpg", "b.jpg", "d.jpg"), names(root.getChildren()));

        AlbumObjectFactory factory = ((AlbumObjectImpl) root).getFactory();
        List<String> included = new ArrayList<String>();
        // The filtered listing drops excluded a and missing gone.jpg, leaving c, b and d in model
        // order.
        for (File f : new FileCollection(factory.engine, dir).listFiles(factory.getFilter(), false, false)) {
            included.add(f.getName());
        }
        assertEquals(Arrays.asList("c.jpg", "b.jpg", "d.jpg"), included);
    }

    @Test
    void rotateRewritesExifOrientation() throws IOException {
        File dir = new File(tmp, "images");
        File f = jpeg(dir, "a.jpg");
        AlbumObjectImpl ao = (AlbumObjectImpl) root(dir, new File(tmp, "album")).getChild("a.jpg");
        ao.getMetadata();
        ao.rotateRight();
        // EXIF orientation 6 means a 90 degree clockwise turn when shown; the stored pixels stay
        // 40 wide, so only the tag was rewritten.
        assertEquals(6, RotationSupport.getOrientation(f));
        assertEquals(40, ImageIO.read(f).getWidth());
        // Two left turns from 6 go through 1 to 8, a quarter turn counterclockwise.
        ao.rotateLeft();
        ao.rotateLeft();
        assertEquals(8, RotationSupport.getOrientation(f));
    }

    @Test
    void commentWrittenAsXmpIsReadBack() throws IOException {
        File dir = new File(tmp, "images");
        jpeg(dir, "a.jpg");
        // With XMP writing on, the comment is also stored in the image; deleting the comments file
        // leaves XMP as the only copy.
        Config.getConfig().setWriteXmp(true);
        root(dir, new File(tmp, "album")).getChild("a.jpg").setComment("Sunset at sea");
        new File(dir, AlbumObjectImpl.COMMENTS_FILE_NAME).delete();

        // A fresh root and engine read the image again, with XMP reading switched on before the
        // comment is asked for.
        AlbumObject root = root(dir, new File(tmp, "album"));
        ((AlbumObjectImpl) root).getFactory().engine.setReadXmp(true);
        assertEquals("Sunset at sea", root.getChild("a.jpg").getComment());
    }

    @Test
    void flagPersistsWhenTheImageHasNoXmpLabel() throws IOException {
        File dir = new File(tmp, "images");
        jpeg(dir, "a.jpg");
        ((AlbumObjectImpl) root(dir, new File(tmp, "album")).getChild("a.jpg")).setFlag(Flag.Blue);

        AlbumObjectImpl a = (AlbumObjectImpl) root(dir, new File(tmp, "album")).getChild("a.jpg");
        // A fresh engine reads XMP, yet the flag set on an image without an XMP label still comes
        // back as Blue.
        assertTrue(a.getFactory().engine.isReadXmp());
        assertEquals(Flag.Blue, a.getFlag());
    }

    @Test
    void moveCarriesTheOutputCopyAlong() throws IOException {
        File dir = new File(tmp, "images");
        File out = new File(tmp, "album");
        jpeg(dir, "a.jpg");
        new File(dir, "sub").mkdir();
        AlbumObject root = root(dir, out);
        AlbumBean engine = JAlbumContext.getInstance().getEngine();
        // Output copies of a.jpg and its thumbnail as an earlier run would leave them, plus an
        // empty thumbnail folder in the output's sub folder.
        jpeg(out, "a.jpg");
        jpeg(new File(out, engine.getThumbnailDirectory()), "a.jpg");
        new File(out, "sub/" + engine.getThumbnailDirectory()).mkdirs();
        // Synchronizing is turned on only after the model is built, just before the move.
        Config.getConfig().setSynchronizeOutputDirectory(true);

        ((AlbumObjectImpl) root.getChild("a.jpg")).moveTo(root.getChild("sub"));

        // The source image, its output copy and its thumbnail all end up under sub, and the old
        // output copy is gone.
        assertTrue(new File(dir, "sub/a.jpg").exists());
        assertTrue(new File(out, "sub/a.jpg").exists());
        assertTrue(new File(out, "sub/" + engine.getThumbnailDirectory() + "/a.jpg").exists());
        assertFalse(new File(out, "a.jpg").exists());
    }

    @Test
    void newFolderInAFolderNotYetListedIsListedOnce() throws IOException {
        File dir = new File(tmp, "images");
        jpeg(dir, "a.jpg");
        AlbumObjectImpl root = (AlbumObjectImpl) root(dir, new File(tmp, "album"));
        // The root's children were never listed before createFolder, yet New must appear exactly
        // once, after a.jpg.
        AlbumObject made = root.createFolder("New");
        assertTrue(new File(dir, "New").isDirectory());
        assertEquals(Arrays.asList("a.jpg", "New"), names(root.getChildren()));
        assertTrue(root.getChildren().contains(made));
    }

    @Test
    void propertiesKeepUnsavedValuesAndReadAnEmptyFileAsNone() throws IOException {
        File dir = new File(tmp, "images");
        jpeg(dir, "a.jpg");
        AlbumObject a = root(dir, new File(tmp, "album")).getChild("a.jpg");
        // Harbour is saved; a fresh object then puts Bay without saving, and get must return the
        // unsaved Bay.
        a.getProperties().put(AlbumObjectProperties.TITLE, "Harbour");
        assertTrue(a.getProperties().save());
        a = root(dir, new File(tmp, "album")).getChild("a.jpg");
        a.getProperties().put(AlbumObjectProperties.TITLE, "Bay");
        assertEquals("Bay", a.getProperties().get(AlbumObjectProperties.TITLE));

        jpeg(dir, "b.jpg");
        // A zero-length property file for b must read as holding no title instead of failing.
        File info = AlbumObjectProperties.getPropertyFile(new File(dir, "b.jpg"));
        info.getParentFile().mkdirs();
        info.createNewFile();
        AlbumObject b = root(dir, new File(tmp, "album")).getChild("b.jpg");
        assertEquals(null, b.getProperties().get(AlbumObjectProperties.TITLE));
    }

    @Test
    void croppedIconLeavesTheCachedThumbnailWhole() throws IOException {
        File dir = new File(tmp, "images");
        jpeg(dir, "a.jpg");
        AlbumObject a = root(dir, new File(tmp, "album")).getChild("a.jpg");
        // Cropped to 30x30 the icon is square. A fresh 80x80 uncropped request still gives the
        // whole 40x30 image, so the crop did not replace the cached thumbnail and the image is not
        // enlarged.
        ImageIcon cropped = ((AlbumObjectImpl) a).getRepresentingIcon(new Dimension(30, 30), true, false);
        assertEquals(cropped.getIconWidth(), cropped.getIconHeight());
        ImageIcon whole = root(dir, new File(tmp, "album")).getChild("a.jpg").getRepresentingIcon(new Dimension(80, 80), false);
        assertEquals(40, whole.getIconWidth());
        assertEquals(30, whole.getIconHeight());
    }

    @Test
    void metadataOfAFileWithoutItIsEmpty() throws IOException {
        File png = new File(tmp, "a.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // A plain PNG carries no metadata, so the cache reports empty.
        assertTrue(new MetaObjectCache(png, null).isEmpty());
    }

    @Test
    void iptcKeywordsBecomeSeparateXmpKeywords() throws Exception {
        File dir = new File(tmp, "images");
        byte[] jpeg = Files.readAllBytes(jpeg(dir, "a.jpg").toPath());
        // Each IPTC dataset is tag marker 0x1C, record 2, dataset 25 (keywords), a two-byte length
        // and the ASCII text.
        ByteArrayOutputStream iptc = new ByteArrayOutputStream();
        for (String keyword : new String[] {"sea", "sun"}) {
            iptc.write(new byte[] {0x1C, 2, 25, 0, (byte) keyword.length()});
            iptc.write(keyword.getBytes(StandardCharsets.US_ASCII));
        }
        // An APP13 segment: its marker and length, the Photoshop 3.0 signature, then an 8BIM
        // resource 0x0404 (IPTC) with an empty name, its size and the IPTC bytes.
        ByteBuffer app13 = ByteBuffer.allocate(34 + iptc.size());
        app13.putShort((short) 0xFFED).putShort((short) (32 + iptc.size())).put("Photoshop 3.0\0".getBytes(StandardCharsets.US_ASCII))
            .put("8BIM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0x0404).putShort((short) 0).putInt(iptc.size()).put(iptc.toByteArray());
        // ImageIO's JPEG starts with the SOI marker and a JFIF APP0 segment whose length at bytes
        // 4-5 counts its own two bytes, so APP0 ends at 4 + that length.
        int app0End = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        ByteArrayOutputStream withIptc = new ByteArrayOutputStream();
        // APP13 is spliced in right after APP0 and the rest of the file follows unchanged.
        withIptc.write(jpeg, 0, app0End);
        withIptc.write(app13.array());
        withIptc.write(jpeg, app0End, jpeg.length - app0End);
        Files.write(new File(dir, "a.jpg").toPath(), withIptc.toByteArray());

        AlbumObject a = root(dir, new File(tmp, "album")).getChild("a.jpg");
        // The two keywords come back from XmpManager joined as "sea, sun".
        assertEquals("sea, sun", new XmpManager(a).getKeywords());
    }
}
