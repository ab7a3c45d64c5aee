package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launches jAlbum through a class loader that also covers the jars in the lib and ext directories
 * and the plugins directory.
 */
public final class Main {

    /**
     * Launcher that runs JAlbum through a class loader built from the lib, ext and plugin
     * locations.
     */
    private static final MiniConfig config = MiniConfig.getMiniConfig();
    private static ClassLoader jAlbumClassLoader;

    public static void main(String[] args) throws ClassNotFoundException {
        try {
            ClassLoader classLoader = getJAlbumClassLoader();
            Class clazz = classLoader.loadClass("se.dradedex.jalbum.JAlbum");
            // Set before invoking so that libraries resolving through the context loader see the
            // same jars.
            Thread.currentThread().setContextClassLoader(classLoader); // Make the jAlbum class loader the context class loader
            Method method = clazz.getMethod("main", args.getClass());
            // The cast passes args as the single String[] parameter instead of spreading it as
            // varargs.
            method.invoke(null, (Object)args);
        } catch (Throwable t) {
            System.err.println("Error: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Initialize the core processing engine reflectively
     * @return A correctly instantiated AlbumBean object loaded through the jAlbum class loader
     */
    public static AlbumEngine getEngine() {
        try {
            ClassLoader classLoader = getJAlbumClassLoader();
            Class clazz = classLoader.loadClass("se.dradedex.jalbum.AlbumBean");
            return (AlbumEngine)clazz.newInstance();
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }                
    }

    /**
     * Lazily creates a class loader over the jars in the lib and ext directories and the plugins directory,
     * with the class loader of this class as parent.
     * @return An URLClassLoader, suitable for loading resources from the jAlbum libs.
     */
    public static ClassLoader getJAlbumClassLoader() {
        // Built once and reused, so every caller shares one loader and the same class identities.
        if (jAlbumClassLoader == null) {
            File libDir=new File(config.progDir, "lib");
            List<URL> all = new ArrayList<URL>();
            all.addAll(buildURLList(libDir));            
            all.addAll(buildURLList(config.chainedExtDir));
            try {
                // The plugins directory is a root for loose classes and resources, not a jar.
                all.add(config.pluginsDir.toURI().toURL()); // Add the plugins directory itself to the class loader
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
            URL[] allURLs = all.toArray(new URL[0]);
            // With parent-first delegation, classes visible to Main's own loader win over the
            // listed jars.
            jAlbumClassLoader = new URLClassLoader(allURLs, Main.class.getClassLoader());
        }
        return jAlbumClassLoader;
    }

    /**
     * Lists the jars, zips and jaexts of a directory, sorted.
     * @param dir The directory to list
     * @return A list of files in dir whose names end with .jar, .zip or .jaext. The list may be empty if there are no files that match the requirement.
     */
    static List<File> buildFileList(File dir) {
        File[] files=dir.listFiles(new FileFilter() {
                public boolean accept(File f) {
                    String s=f.getName().toLowerCase();
                    return s.endsWith(".jar") || s.endsWith(".zip") || s.endsWith(".jaext");
                }
            });
        // listFiles returns null for a missing or unreadable directory. That becomes an empty
        // list.
        if(files==null) {
            files = new File[0];
        }
        // Sorting gives a fixed jar order, so the first jar holding a class is the same on every
        // run.
        Arrays.sort(files);
        return Arrays.asList(files);        
    }

    public static List<URL> buildURLList(File dir) {
        List<File> files = buildFileList(dir);
        List<URL> urls = new ArrayList<URL>();
        try {
            for (File f : files) {
                urls.add(f.toURI().toURL());
            }
            return urls;
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
