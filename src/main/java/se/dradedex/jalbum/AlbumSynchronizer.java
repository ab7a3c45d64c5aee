/*
 * Repeats moves and deletions from the image folder in the generated album, and does nothing
 * unless Config enables output synchronization. Each operation compares the engine's image folder
 * with its interpreted output folder. When the two are the same, the given file is already the
 * output file, so only its derived files are touched: thumbnail, closeup image, closeup page and
 * hi-res copy. Those paths are built from the engine's folder names, thumbnail prefix, jpegName
 * and page extension. Failed renames and deletes are silent, and log prints only when debugMode is
 * set.
 */
package se.dradedex.jalbum;

import java.io.File;

import se.dradedex.util.IO;

public class AlbumSynchronizer {

    protected AlbumBean engine;
    public static boolean debugMode = false;

    public AlbumSynchronizer(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * Resolves the object's path from the album root under the interpreted output folder.
     */
    public File translate(AlbumObject ao) {
        File rootOutputDirectory = engine.getInterpretedOutputDirectory();

        return new File(rootOutputDirectory, ao.getPathFromRoot());
    }

    public void moveTo(File from, File to) {
        if (!Config.getConfig().isSynchronizeOutputDirectory()) return;
        
        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getInterpretedOutputDirectory();
        // A folder moved or renamed in the image folder, when that is the output folder too, is already at to
        boolean isDirectory = from.isDirectory() || to.isDirectory();
        if (!rootImageDir.equals(rootOutputDir))
            moveFile(from, to);
        // Only files have per-image thumbnails and closeups to move.
        if (!isDirectory) {
            moveFile(getThumbnailFile(from), getThumbnailFile(to));
            moveFile(getCloseupFile(from), getCloseupFile(to));
            moveFile(getCloseupPage(from), getCloseupPage(to));
        }
    }

    public void delete(File file) {
        if (!Config.getConfig().isSynchronizeOutputDirectory()) return;
        
        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getInterpretedOutputDirectory();

        // A directory is deleted only when the output folder is separate; otherwise no derived
        // files are removed for it.
        if (file.isDirectory()) {
            if (!rootImageDir.equals(rootOutputDir)) {
                deleteDirRecursively(file);
                log("Deleted directory " + file);
            }
        }
        else {
            if (!rootImageDir.equals(rootOutputDir))
                deleteFile(file);
            deleteFile(getThumbnailFile(file));
            deleteFile(getCloseupFile(file));
            deleteFile(getCloseupPage(file));
            deleteFile(getHiResFile(file));
        }
    }

    /**
     * Removes only the copied original at its translated path, leaving the thumbnail and slide
     * files.
     */
    public void deleteOriginal(AlbumObject ao) {
        if (!Config.getConfig().isSynchronizeOutputDirectory()) return;
        
        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getInterpretedOutputDirectory();

        if (!rootImageDir.equals(rootOutputDir))
            deleteFile(translate(ao));
    }

    /**
     * Depth first, because File.delete fails on a directory that still has contents.
     */
    private static void deleteDirRecursively(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) deleteDirRecursively(f);
            else f.delete();
        }
        dir.delete();
    }

    private static void deleteFile(File f) {
        if (f.delete())
            log("Deleted " + f);
    }

    private static void moveFile(File from, File to) {
        if (from.renameTo(to))
            log("Moved " + from + " to " + to);
    }

    /**
     * Example: translated /out/trip/a.png with thumbnail folder "thumbs" and prefix "t_" gives
     * /out/trip/thumbs/t_ plus jpegName of "a.png".
     */
    private File getThumbnailFile(File translatedFile) {
        File thumbDir = new File(translatedFile.getParentFile(), engine.getThumbnailDirectory());
        return new File(thumbDir, engine.getThumbnailPrefix() + AlbumBean.jpegName(translatedFile.getName()));
    }

    private File getCloseupFile(File translatedFile) {
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        return new File(slidesDir, AlbumBean.jpegName(translatedFile.getName()));
    }

    private File getHiResFile(File translatedFile) {
        File hiResDir = new File(translatedFile.getParentFile(), engine.getHiResDirectory());
        return new File(hiResDir, AlbumBean.jpegName(translatedFile.getName()));
    }

    /**
     * Named from IO.baseName of the file plus the engine's page extension, placed in the slide
     * folder.
     */
    private File getCloseupPage(File translatedFile) {
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        return new File(slidesDir, IO.baseName(translatedFile.getName()) + engine.getPageExtension());
    }

    private static void log(String s) {
        if (debugMode) System.out.println(s);
    }
}
