package se.dradedex.util;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Static file and path utilities. Paths handled as Strings are '/'-separated.
 */
public class IO {

    private IO() {
    }

    /**
     * The thumbnail a camera stores beside a file, e.g. "clip.thm" beside "clip.avi". An existing
     * upper-case "clip.THM" is returned when no lower-case one exists.
     */
    public static File thumbFile(File f) {
        File thumb = new File(f.getParentFile(), baseName(f) + ".thm");
        File upper = new File(f.getParentFile(), baseName(f) + ".THM");
        return !thumb.exists() && upper.exists() ? upper : thumb;
    }

    /**
     * Reads a properties-format file into a mutable map.
     */
    public static Map<String, String> readMapFile(File f) throws IOException {
        Properties props = readPropertyFile(f);
        Map<String, String> map = new HashMap<String, String>();
        for (String key : props.stringPropertyNames()) {
            map.put(key, props.getProperty(key));
        }
        return map;
    }

    /**
     * Writes a map in properties format. Null keys and values are left out.
     */
    public static void writeMapFile(Map map, File f) throws IOException {
        Properties props = new Properties();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() != null && e.getValue() != null) {
                props.setProperty(e.getKey().toString(), e.getValue().toString());
            }
        }
        OutputStream out = new FileOutputStream(f);
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    public static Properties readPropertyFile(File f) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }

    /**
     * The text after the last dot of the name, "" when there is none. "a.JPG" gives "JPG".
     */
    public static String extensionOf(String name) {
        int dot = extensionDot(name);
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String extensionOf(File f) {
        return extensionOf(f.getName());
    }

    /**
     * The name without its extension, "Light.css" gives "Light".
     */
    public static String baseName(String name) {
        int dot = extensionDot(name);
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String baseName(File f) {
        return baseName(f.getName());
    }

    // A leading dot, as in ".jalbum", starts no extension.
    private static int extensionDot(String name) {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return dot > sep + 1 ? dot : -1;
    }

    /**
     * Joins two paths with exactly one '/' between them. An empty part gives the other one, and
     * nothing else is changed, so "http://" keeps its "//".
     */
    public static String combinePaths(String path, String child) {
        if (path == null || path.length() == 0) {
            return child;
        }
        if (child == null || child.length() == 0) {
            return path;
        }
        boolean slash1 = path.endsWith("/");
        boolean slash2 = child.startsWith("/");
        if (slash1 && slash2) {
            return path + child.substring(1);
        }
        return slash1 || slash2 ? path + child : path + '/' + child;
    }

    /**
     * The path of path seen from base, e.g. "/home/u/a/b" from "/home/u" gives "a/b", "/var/x" from
     * "/home/u" gives "../../var/x" and equal paths give ".". Empty segments are ignored, so a
     * trailing '/' makes no difference, and an empty base gives path itself.
     */
    public static String relativePath(String path, String base) {
        List<String> p = segments(path);
        List<String> b = segments(base);
        int common = 0;
        while (common < p.size() && common < b.size() && p.get(common).equals(b.get(common))) {
            common++;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = common; i < b.size(); i++) {
            sb.append(sb.length() > 0 ? "/.." : "..");
        }
        for (int i = common; i < p.size(); i++) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(p.get(i));
        }
        return sb.length() > 0 ? sb.toString() : ".";
    }

    private static List<String> segments(String path) {
        List<String> list = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (s.length() > 0 && !s.equals(".")) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * The '/'-separated path of f relative to root.
     */
    public static String relativePath(File f, File root) {
        return relativePath(f.getAbsolutePath().replace(File.separatorChar, '/'),
                root.getAbsolutePath().replace(File.separatorChar, '/'));
    }

    public static void writeTextFile(String text, File f, String encoding) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(f), encoding);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a text file as UTF-8, or as ISO-8859-1 when it is not valid UTF-8.
     */
    public static String readTextFile(File f) throws IOException {
        byte[] bytes = readBytes(f);
        try {
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException ex) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    public static byte[] readBytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    public static void writeBytes(byte[] bytes, File f) throws IOException {
        Files.write(f.toPath(), bytes);
    }

    /**
     * Reads the reader to its end and closes it.
     */
    public static String readAll(BufferedReader in) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } finally {
            in.close();
        }
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Copies src to dest, replacing it. When dest is a folder, the copy goes into it under the
     * same name.
     */
    public static void copyFile(File src, File dest) throws IOException {
        if (dest.isDirectory()) {
            dest = new File(dest, src.getName());
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * True when dir lies somewhere below ancestor. A folder is not a subdirectory of itself.
     */
    public static boolean isSubdirectoryOf(File dir, File ancestor) {
        File a = ancestor.getAbsoluteFile();
        for (File f = dir.getAbsoluteFile().getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * UTF-8 URL encoding with spaces as "%20", so the result also fits in a URL path.
     */
    public static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Moves a file or folder to the desktop's trash. Where Java has no trash, it is deleted.
     */
    public static void recycle(File f) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
                && Desktop.getDesktop().moveToTrash(f)) {
            return;
        }
        delete(f);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null && !Files.isSymbolicLink(f.toPath())) {
            for (File c : children) {
                delete(c);
            }
        }
        if (!f.delete() && f.exists()) {
            throw new IOException("Unable to delete " + f);
        }
    }
}
