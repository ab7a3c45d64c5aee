/*
 * Copies script variables into typed public fields. The constructor fills the album-level values
 * from engine.globalVariables. updateVars refreshes those, then reads folder, page and image
 * variables from the BeanShell namespace taken during that refresh. Fields are snapshots, so they
 * go stale until updateVars runs again. Integer variables that are missing or null become defaults
 * through getInt, and interpreter lookup errors surface as RuntimeException.
 */
package se.dradedex.jalbum;

import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import se.dradedex.util.SmartResourceBundle;

/* Exposes the engine's global variables and the interpreter's current
 * variables as typed fields.
 */
public class CompiledScript {
    // Defined in the ALBUM scope
    public String generator;
    public String generatorUrl;
    public String internalVersion;

    public String styleFile;
    public String skin;
    public String style;
    public int maxImageWidth;
    public int maxImageHeight;
    public int maxThumbWidth;
    public int maxThumbHeight;
    public int rows;
    public int cols;

    public Map application;
    public Map album;
    public AlbumBean engine;
    public JAlbumFrame window;
    public File programDirectory;
    public File skinDirectory;
    public File resDirectory;
    public File skinResDirectory;
    public File rootImageDirectory;
    public File rootOutputDirectory;
    public Map fileVariables;
    public String currentDate;
    public int totalAlbumImages;
    public String textEncoding;
    public SmartResourceBundle texts;

    // Public variables
    public File[] files;
    public File currentFile;
    public String resPath;
    public PrintWriter out;


    // FOLDER
    public Map current;
    public Map local;
    public Map previous;
    public Map next;
    public Map meta;

    public File outputDirectory;
    public File imageDirectory;
    public int totalIndexes;
    public int indexNum;
    public String nextIndexPage;
    public String previousIndexPage;
    public String parentIndexPage;
    public String firstIndexPage;
    public String lastIndexPage;
    public String rootPath;
    public String language;

    // IMAGES
    public int imageNum;
    public int totalImages;

    /**
     * Fetched again from engine.interpreter on each quickUpdate, so a namespace the interpreter
     * replaces is picked up.
     */
    private NameSpace namespace;

    /**
     * The engine must be set before quickUpdate, which reads its globals and interpreter.
     */
    protected CompiledScript(AlbumBean engine) {
        this.engine = engine;
        quickUpdate();
    }

    /**
     * A global of another type throws ClassCastException at its cast, while a missing integer
     * global becomes 0.
     */
    private void quickUpdate() {
        // Quickupdate globals
        Map c = engine.globalVariables;
        namespace = engine.interpreter.getNameSpace();
        generator = (String) c.get("generator");
        generatorUrl = (String) c.get("generatorUrl");
        internalVersion = (String) c.get("internalVersion");
        styleFile = (String) c.get("styleFile");
        skin = (String) c.get("skin");
        style = (String) c.get("style");

        maxImageWidth = getInt((Integer) c.get("maxImageWidth"));
        maxImageHeight = getInt((Integer) c.get("maxImageHeight"));
        maxThumbWidth = getInt((Integer) c.get("maxThumbWidth"));
        maxThumbHeight = getInt((Integer) c.get("maxThumbHeight"));

        rows = getInt((Integer) c.get("rows"));
        cols = getInt((Integer) c.get("cols"));
        // From here on, engine is the object stored under "engine" in the globals, and files and
        // fileVariables below come from it.
        engine = (AlbumBean) c.get("engine");
        window = (JAlbumFrame) c.get("window");
        album = (Map) c.get("album");
        application = (Map) c.get("application");
        programDirectory = (File) c.get("programDirectory");
        skinDirectory = (File) c.get("skinDirectory");
        rootImageDirectory = (File) c.get("rootImageDirectory");
        rootOutputDirectory = (File) c.get("rootOutputDirectory");
        resDirectory = (File) c.get("resDirectory");
        skinResDirectory = (File) c.get("skinResDirectory");
        currentDate = (String) c.get("currentDate");
        totalAlbumImages = getInt((Integer) c.get("totalAlbumImages"));
        textEncoding = (String) c.get("textEncoding");
        texts = (SmartResourceBundle) c.get("texts");

        // updateVars later overwrites this with the interpreter's own "files" variable.
        files = AlbumBean.toFileArray(engine.currentObjects);
        fileVariables = engine.fileVariables;
    }

    public void updateVars() {
        quickUpdate();
        try {
            out = (PrintWriter) getVariable("out");
            files = (File[]) getVariable("files");
            resPath = (String) getVariable("resPath");

            current = (Map) getVariable("current");
            local = (Map) getVariable("local");
            previous = (Map) getVariable("previous");
            next = (Map) getVariable("next");
            meta = (Map) getVariable("meta");

            outputDirectory = (File) getVariable("outputDirectory");
            imageDirectory = (File) getVariable("imageDirectory");
            // Index counters default to 1 when unset, while the image counters and sizes below
            // default to 0.
            totalIndexes = getInt((Integer) getVariable("totalIndexes"), 1);
            indexNum = getInt((Integer) getVariable("indexNum"), 1);
            nextIndexPage = (String) getVariable("nextIndexPage");
            previousIndexPage = (String) getVariable("previousIndexPage");
            parentIndexPage = (String) getVariable("parentIndexPage");
            firstIndexPage = (String) getVariable("firstIndexPage");
            lastIndexPage = (String) getVariable("lastIndexPage");
            rootPath = (String) getVariable("rootPath");
            language = (String) getVariable("language");

            imageNum = getInt((Integer) getVariable("imageNum"), 0);

            currentFile = (File) getVariable("currentFile");
            originalWidth = getInt((Integer) getVariable("originalWidth"), 0);
            originalHeight = getInt((Integer) getVariable("originalHeight"), 0);
            imageWidth = getInt((Integer) getVariable("imageWidth"), 0);
            imageHeight = getInt((Integer) getVariable("imageHeight"), 0);
            thumbWidth = getInt((Integer) getVariable("thumbWidth"), 0);
            thumbHeight = getInt((Integer) getVariable("thumbHeight"), 0);
            totalImages = getInt((Integer) getVariable("totalImages"));
            nextPage = (String) getVariable("nextPage");
            currentPage = (String) getVariable("currentPage");
            previousPage = (String) getVariable("previousPage");
            originalPath = (String) getVariable("originalPath");
            thumbPath = (String) getVariable("thumbPath");
            closeupPath = (String) getVariable("closeupPath");
            imagePath = (String) getVariable("imagePath");
            iconPath = (String) getVariable("iconPath");
            fileName = (String) getVariable("fileName");
            label = (String) getVariable("label");
        }
        catch (UtilEvalError err) {
            throw new RuntimeException(err.toString());
        }
    }

    /**
     * Looks up any interpreter variable by name, unwrapped the same way as the typed fields.
     */
    public Object get(String variable) {
        try {
            return getVariable(variable);
        }
        catch (UtilEvalError ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Primitive.unwrap turns BeanShell primitive wrappers into plain Java values, which the
     * Integer casts in updateVars depend on.
     */
    private Object getVariable(String variable) throws UtilEvalError {
        Object o = namespace.getVariable(variable);
        return Primitive.unwrap(o);
    }

    public String nextPage;
    public String currentPage;
    public String previousPage;
    public String originalPath;
    public String thumbPath;
    public String closeupPath;
    public String imagePath;
    public String iconPath;
    public int originalWidth;
    public int originalHeight;
    public int imageWidth;
    public int imageHeight;
    public int thumbWidth;
    public int thumbHeight;
    public String fileName;
    public String label;
    
    private int getInt(Integer i) {
        return getInt(i, 0);
    }

    /**
     * Unboxes, using def when the variable was null or absent.
     */
    private int getInt(Integer i, int def) {
        return i != null ? i.intValue() : def;
    }
}
