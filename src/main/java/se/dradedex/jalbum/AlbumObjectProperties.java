/*
 * Keeps a map of properties for one album image or folder and stores it with XMLEncoder in a side
 * file next to it. A folder's file is ".info" inside its ".jalbum" subfolder, and a file's is its
 * name plus ".info" in the folder that AlbumObjectImpl.getJAlbumFolder returns. Construction loads
 * that file; for a folder that has none, it copies the folder's title into the map and saves.
 * Every read goes through ensureClean, which reloads from disk when the engine's skin has changed
 * since the last load. Changes stay in memory until save or saveUI writes them.
 */
package se.dradedex.jalbum;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.dradedex.util.JComponentHolder;
import se.dradedex.util.MapBinder;

public class AlbumObjectProperties {
   
    public static final String TITLE = "title";
    public static final String RATING = "rating";
    public static final String FLAG = "flag";
    public static final String FILTER_LIST = "filterList";
    public static final String INCLUDE_ORIGINAL = "includeOriginal";
    public static final String IMAGE_SETTINGS_HASH = "imageSettingsHash";
    public static final String IMAGE_LINKING = "imageLinking";

    public static final String FILE_EXTENSION = ".info";

    /**
     * Marks a value that get returns unwrapped but keySet leaves out; the public no-argument
     * constructor and getter/setter pair let XMLEncoder and XMLDecoder handle it as a bean.
     */
    public static class HiddenProperty {
        private Object property;

        public HiddenProperty() {}

        public HiddenProperty(Object property) {
            this.property = property;
        }

        public Object getProperty() {
            return property;
        }

        public void setProperty(Object property) {
            this.property = property;
        }
    }

    private File file;
    private AlbumObject ao;
    private Map<String, Object> props = new HashMap<String, Object>();
    /**
     * Name of the skin in use at the last load; ensureClean compares the engine's current skin
     * against it.
     */
    private String lastSkin;

    public AlbumObjectProperties(AlbumObject ao) {
        this.ao = ao;
        init();
    }

    public AlbumObjectProperties(File f) {
        this.file = f;
        init();
    }

    /**
     * Calls equals on the engine's skin, so that value must not be null; a reload replaces the map
     * when the file exists, so changes that were not saved are then lost.
     */
    private void ensureClean() {
        String currentSkin = JAlbumContext.getInstance().getEngine().getSkin();
        if (!currentSkin.equals(lastSkin)) {
            load();
            lastSkin = currentSkin;
        }
    }

    private void init() {
        lastSkin = JAlbumContext.getInstance().getEngine().getSkin(); // load() applies this skin's data types
        // When no property file was read and the object is a folder, the title from the folder
        // properties is copied and saved at once, which creates the file; an IOException leaves
        // the map empty.
        if (load()) return;
        if (getAOFile().isDirectory()) {
            try {
                Map<String, Object> fp = AlbumBean.getFolderProperties(getAOFile());
                Object title = fp.get(TITLE);
                if (title != null) {
                    props.put(TITLE, title);
                    save();
                }
            }
            catch (IOException ex) {}
        }
    }

    public Object get(String key) {
        ensureClean();
        Object property = props.get(key);
        if (property != null && property instanceof HiddenProperty)
            property = ((HiddenProperty)property).getProperty();
        return property;
    }

    /**
     * An empty string removes the key rather than storing it, so empty strings are never written;
     * either way the previous value is returned. Unlike the readers, this does not check the skin
     * first, so a later read after a skin change can reload over it.
     */
    public Object put(String key, Object value) {
        if (value instanceof String && value.toString().length() == 0)
            return props.remove(key);
        return props.put(key, value);
    }

    /**
     * The value is wrapped first, so it is not a String to put and an empty string is stored as
     * is.
     */
    public Object putHidden(String key, Object value) {
        return put(key, new HiddenProperty(value));
    }

    public Object remove(String key) {
        return props.remove(key);
    }

    public boolean containsKey(String key) {
        ensureClean();
        return props.containsKey(key);
    }

    /**
     * Builds a new set on each call, so changing it does not touch the stored properties.
     */
    public Set<String> keySet() {
        ensureClean();
        HashSet<String> keys = new HashSet<String>();
        for (Map.Entry<String, Object> e : props.entrySet()) {
            if (e.getValue() instanceof HiddenProperty) continue;
            keys.add(e.getKey());
        }
        return keys;
    }

    /**
     * mkdir creates only the last missing folder level. An empty map deletes the file, stamps the
     * album object's file with the current time and returns false.
     */
    public boolean save() {
        File f = getFile();
        f.getParentFile().mkdir();
        if (props.isEmpty()) {
            f.delete();
            getAOFile().setLastModified(new Date().getTime());
            return false;
        }
        try {
            // The anonymous listener can only capture a final local, so a one-element array
            // carries the flag out; the encoder reports errors to the listener instead of throwing
            // them.
            final boolean[] failed = new boolean[1];
            XMLEncoder e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)));
            e.setExceptionListener(new ExceptionListener() {
                @Override
                public void exceptionThrown(Exception e) { failed[0] = true; }
            });
            e.writeObject(props);
            e.close();
            if (failed[0])
                return false;
            // Instances created from a plain File have no album object to notify
            if (ao != null)
                ((AlbumObjectImpl)ao).firePropertyChange("properties", null, null);
            return true;
        }
        catch (FileNotFoundException ex) {
            return false;
        }
    }

    /**
     * The listener swallows decoding errors. Data types for "SlideModel" are applied on both
     * paths, so values read from disk and values already in the map are converted alike. Returns
     * true only when a file was read.
     */
    private boolean load() {
        File f = getFile();
        if (f.exists()) {
            try {
                XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)));
                d.setExceptionListener(new ExceptionListener() {
                    @Override
                    public void exceptionThrown(Exception e) { }
                });
                try {
                    props = (Map<String, Object>)d.readObject();
                } finally {
                    d.close();
                }
                JAlbumContext.getInstance().getEngine().setDataTypes(props, "SlideModel");
                return true;
            }
            catch (FileNotFoundException ex) {}
            catch (ArrayIndexOutOfBoundsException ex) {} // An empty or broken file holds no properties
        }
        JAlbumContext.getInstance().getEngine().setDataTypes(props, "SlideModel");
        return false;
    }

    public File getFile() {
        return getPropertyFile(getAOFile());
    }

    private File getAOFile() {
        if (ao != null) return ao.getFile();
        return file;
    }

    /**
     * Example: folder /pics/trip gives /pics/trip/.jalbum/.info, and file /pics/a.jpg gives
     * a.jpg.info in the folder getJAlbumFolder returns for it.
     */
    public static File getPropertyFile(File f) {
        if (f.isDirectory()) {
            File dir = new File(f, ".jalbum");
            return new File(dir, AlbumObjectProperties.FILE_EXTENSION);
        }
        return new File(AlbumObjectImpl.getJAlbumFolder(f),
                f.getName() + AlbumObjectProperties.FILE_EXTENSION);
    }

    public void loadUI(JComponentHolder ui) {
        ensureClean();
        MapBinder.syncUI(props, ui);
    }

    /**
     * Empty strings from the UI remove keys and other values overwrite them, while keys the UI
     * does not return are kept; the copy taken first lets save run only when something changed.
     */
    public void saveUI(JComponentHolder ui) {
        Map<String, Object> oldProps = new HashMap<String, Object>();
        oldProps.putAll(props);
        Map<String, Object> newProps = MapBinder.getMap(ui);
        for (Map.Entry<String, Object> e : newProps.entrySet()) {
            Object val = e.getValue();
            if (val instanceof String && val.toString().length() == 0)
                props.remove(e.getKey());
            else
                props.put(e.getKey(), val);
        }
        if (!props.equals(oldProps)) save();
    }
}
