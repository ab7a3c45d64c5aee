/*
 * Builds an album folder's file order. listFiles gets name-keyed rows from albumfiles.txt through
 * readRows, appends the folder's other entries sorted by name, and, when doSort is on, reorders
 * the whole list with the folder settings in meta.properties. readRows also refills the excluded
 * set that listFiles and isExcluded consult. The ordering getters and setters go through get and
 * set, which read the folder properties, and each setter rewrites meta.properties.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;

/**
 * The file list of one album folder. The saved order comes from albumfiles.txt (rows starting
 * with "-" are excluded, rows with a tab are links to the path after the tab); files it does not
 * list follow by name. When sorting is on, the folder's ordering settings, kept in
 * meta.properties, apply: an ordering of "name", "date", "size" or "type" (any other value keeps
 * the saved order), optionally with folders first under their own ordering, and reversed.
 */
public class FileCollection {

    /**
     * Supplies the text encoding used when albumfiles.txt is not valid UTF-8.
     */
    private final AlbumBean engine;
    private final File baseDir;
    private boolean doSort = true;
    /**
     * Names from "-" rows; it is cleared and refilled on every readRows.
     */
    private final Set<String> excluded = new HashSet<String>();
    /**
     * Lets isExcluded read the file once on demand; each later listFiles reads it again.
     */
    private boolean rowsRead;

    /**
     * Case-insensitive, so "B.jpg" sorts between "a.jpg" and "c.jpg".
     */
    private static final Comparator<File> BY_NAME = new Comparator<File>() {
        public int compare(File a, File b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    public FileCollection(AlbumBean engine, File dir) {
        this.engine = engine;
        this.baseDir = dir;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public void setDoSort(boolean doSort) {
        this.doSort = doSort;
    }

    /**
     * Lists the folder in album order. Excluded rows and rows whose file is missing come back only
     * when asked for; link rows come back as LinkFile.
     */
    public File[] listFiles(FileFilter filter, boolean includeExcluded, boolean includeMissing) {
        // A LinkedHashMap keeps the file's row order. A repeated name keeps its first position,
        // but the File from its last row.
        Map<String, File> rows = readRows();
        List<File> files = new ArrayList<File>();
        for (File f : rows.values()) {
            // Files on disk must pass the filter. Missing files skip the filter and depend only on
            // includeMissing: a listed "a.jpg" that was deleted comes back only when
            // includeMissing is true.
            boolean shown = f.exists() ? filter == null || filter.accept(f) : includeMissing;
            if (shown && (includeExcluded || !excluded.contains(f.getName()))) {
                files.add(f);
            }
        }
        // File.listFiles returns null when baseDir is not a readable directory; that case counts
        // as empty.
        File[] listed = baseDir.listFiles(filter);
        List<File> rest = new ArrayList<File>();
        for (File f : listed != null ? listed : new File[0]) {
            // Every listed name counts here, excluded ones too, so an excluded file never comes
            // back as an unlisted one.
            if (!rows.containsKey(f.getName())) {
                rest.add(f);
            }
        }
        // Unlisted files follow all listed ones by name, e.g. rows [c, a] plus unlisted b and A
        // give c, a, A, b (A and a differ in case, so both are kept).
        Collections.sort(rest, BY_NAME);
        files.addAll(rest);
        // With an unknown ordering such as "" and no reverse flag, the saved order stays as it is.
        if (doSort) {
            // Folders are taken out, ordered by the folder settings and put back in front; the
            // other files are ordered by the main settings.
            if (isFoldersFirst()) {
                List<File> folders = new ArrayList<File>();
                for (File f : files) {
                    if (f.isDirectory()) {
                        folders.add(f);
                    }
                }
                files.removeAll(folders);
                order(folders, getFolderOrdering(), isReverseFolderOrdering());
                order(files, getOrdering(), isReverseOrdering());
                files.addAll(0, folders);
            } else {
                order(files, getOrdering(), isReverseOrdering());
            }
        }
        return files.toArray(new File[files.size()]);
    }

    public boolean isExcluded(File f) {
        if (!rowsRead) {
            readRows();
        }
        return excluded.contains(f.getName());
    }

    private Map<String, File> readRows() {
        Map<String, File> rows = new LinkedHashMap<String, File>();
        // Clearing first ensures that a "-" row removed from the file does not stay excluded;
        // rowsRead is set even when the file is missing.
        excluded.clear();
        rowsRead = true;
        File orderFile = new File(baseDir, AlbumObjectImpl.ALBUMFILES_FILE_NAME);
        if (!orderFile.exists()) {
            return rows;
        }
        String text;
        try {
            byte[] bytes = Files.readAllBytes(orderFile.toPath());
            try {
                // A strict decoder throws on malformed bytes instead of replacing them, which is
                // how a non-UTF-8 file is detected and re-read in the engine's encoding.
                text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException ex) { // Written in the engine's encoding
                text = new String(bytes, engine.getTextEncoding());
            }
        } catch (IOException ex) {
            // An unreadable file counts as no rows, just like a missing one.
            return rows;
        }
        // BOMs are removed, rows split on LF or CRLF, and blank and "#" rows are skipped.
        for (String row : text.replace("\uFEFF", "").split("\r?\n")) {
            if (row.trim().length() == 0 || row.startsWith("#")) {
                continue;
            }
            String name = row;
            // For example, "-b.jpg" excludes "b.jpg" but still keeps its place in the order; an
            // excluded link row excludes the name before the tab.
            if (row.startsWith("-")) {
                name = row.substring(1);
                excluded.add(name.split("\t")[0]);
            }
            int tab = name.indexOf('\t');
            // For a link row, the name before the tab is its name in the folder and the text after
            // it is the target path.
            File f = tab < 0 ? new File(baseDir, name)
                : new LinkFile(baseDir, name.substring(0, tab), new File(name.substring(tab + 1)));
            rows.put(f.getName(), f);
        }
        return rows;
    }

    /**
     * Collections.sort is stable, so files with equal dates or sizes keep their earlier order. An
     * unknown ordering skips sorting, but reverse still applies.
     */
    private static void order(List<File> files, String ordering, boolean reverse) {
        Comparator<File> c = null;
        if ("name".equals(ordering)) {
            c = BY_NAME;
        } else if ("date".equals(ordering)) {
            c = new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            };
        } else if ("size".equals(ordering)) {
            c = new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(a.length(), b.length());
                }
            };
        } else if ("type".equals(ordering)) {
            c = new Comparator<File>() {
                public int compare(File a, File b) {
                    // Compares extensions first, then names, so "b.gif" comes before "a.jpg" and
                    // "a.jpg" before "b.jpg".
                    int r = IO.extensionOf(a).compareToIgnoreCase(IO.extensionOf(b));
                    return r != 0 ? r : BY_NAME.compare(a, b);
                }
            };
        }
        if (c != null) {
            Collections.sort(files, c);
        }
        if (reverse) {
            Collections.reverse(files);
        }
    }

    /**
     * Any IOException reading the folder properties yields the default, so the getters never
     * throw.
     */
    private String get(String key, String def) {
        try {
            Object value = AlbumBean.getFolderProperties(baseDir).get(key);
            return value != null ? value.toString() : def;
        } catch (IOException ex) {
            return def;
        }
    }

    /**
     * Reads the current properties, changes one key and writes the whole map back to
     * meta.properties. Booleans are stored as "true" or "false", which the getters parse.
     */
    private void set(String key, Object value) throws IOException {
        Map props = AlbumBean.getFolderProperties(baseDir);
        props.put(key, String.valueOf(value));
        IO.writeMapFile(props, new File(baseDir, AlbumObjectImpl.META_FILE_NAME));
    }

    /**
     * The default "" matches no ordering, which keeps the saved order.
     */
    public String getOrdering() {
        return get("ordering", "");
    }

    public void setOrdering(String ordering) throws IOException {
        set("ordering", ordering);
    }

    public String getFolderOrdering() {
        return get("folderOrdering", "");
    }

    public void setFolderOrdering(String folderOrdering) throws IOException {
        set("folderOrdering", folderOrdering);
    }

    /**
     * parseBoolean treats anything other than "true" (in any case) as false.
     */
    public boolean isFoldersFirst() {
        return Boolean.parseBoolean(get("foldersFirst", "false"));
    }

    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        set("foldersFirst", foldersFirst);
    }

    public boolean isReverseOrdering() {
        return Boolean.parseBoolean(get("reverseOrdering", "false"));
    }

    public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        set("reverseOrdering", reverseOrdering);
    }

    public boolean isReverseFolderOrdering() {
        return Boolean.parseBoolean(get("reverseFolderOrdering", "false"));
    }

    public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
        set("reverseFolderOrdering", reverseFolderOrdering);
    }
}
