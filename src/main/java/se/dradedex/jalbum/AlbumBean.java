/*
 * Makes a whole album in one run: make checks the settings and the skin, builds the album object
 * tree, counts its files, runs init and copies the skin's res folder and style. makeFolder then
 * handles each folder recursively. It scales the images on a thread pool, makes the sub-folders,
 * registers each object's variables and renders the slide and index pages through templates
 * compiled to BeanShell scripts. Shared state ties the steps together: globalVariables, the
 * per-file Scopes in fileVariables, the single interpreter, the records map and the aborted flag.
 * The records map is written to made.properties even after an abort, so later append or smart
 * makes can skip images that are up to date.
 */
package se.dradedex.jalbum;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;
import bsh.TargetError;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.jpeg.JpegCommentDirectory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalbum.filterManager.FilterList;
import net.jalbum.filterManager.FilterRenderer;

import se.dradedex.jalbum.scaling.ImageScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;

/**
 * The album engine. It makes a static web album of the image folder (directory) in the output
 * folder with the templates of a skin: per album folder, index pages paged by rows x cols from
 * index.htt, a slide page per file from slide.htt, scaled images in slideDirectory and thumbnails
 * in thumbnailDirectory; sub-folders become linked sub-albums. The bean properties are the album
 * settings that projects store and the settings windows bind by name.
 * <p>
 * Templates are text with ${name} variables, BeanShell scriptlets &lt;% code %&gt; and
 * expressions &lt;%= expression %&gt;. An undefined ${name} stays as it is.
 */
public class AlbumBean implements AlbumEngine {

    /** Where the title of a file comes from when none is set for it */
    public enum TitleSource { FileName, IPTCObjectName, IPTCHeadline }

    /**
     * Shown to templates as the generator and internalVersion variables.
     */
    private static final String VERSION = "8.1";
    /**
     * Passed to ImageScaler.getScaler for both the slide image and the thumbnail.
     */
    private static final String SCALER = "ScaleSmooth";
    /**
     * The only model name setDataTypes acts on.
     */
    private static final String SLIDE_MODEL = "SlideModel";
    // The output folder records what it was made from in this file of its JALBUM_FOLDER_NAME folder
    private static final String RECORD_FILE = "made.properties";
    /**
     * The records key holding settingsSignature(). Every other key is a file's path from the album
     * root.
     */
    private static final String SETTINGS_KEY = "settings";
    /**
     * Matches ${name} where name is an identifier. For example, "${title}" captures "title", while
     * "${a.b}" does not match and is printed as plain text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}");
    /**
     * processPage sets each of these that a page lacks to null.
     */
    private static final List<String> PAGE_VARIABLES = Arrays.asList("files", "currentFile", "resPath",
        "current", "local", "previous", "next", "meta", "outputDirectory", "imageDirectory", "totalIndexes",
        "indexNum", "nextIndexPage", "previousIndexPage", "parentIndexPage", "firstIndexPage", "lastIndexPage",
        "rootPath", "language", "imageNum", "totalImages", "nextPage", "currentPage", "previousPage",
        "indexPage", "originalPath", "thumbPath", "closeupPath", "imagePath", "hiResPath", "iconPath",
        "originalWidth", "originalHeight", "imageWidth", "imageHeight", "thumbWidth", "thumbHeight",
        "fileName", "label", "title", "comment", "rating", "folder");
    /**
     * Paths registered as seen from an index page. fromSlideDirectory rewrites them for the slide
     * pages, which sit one folder deeper.
     */
    private static final List<String> PATH_VARIABLES = Arrays.asList("thumbPath", "imagePath", "closeupPath",
        "originalPath", "hiResPath");
    // The types of the per-file properties that a user interface may hand over as text
    private static final Map<String, Class> SLIDE_MODEL_TYPES = new HashMap<String, Class>();
    static {
        // Types that setDataTypes converts text values to.
        SLIDE_MODEL_TYPES.put(AlbumObjectProperties.RATING, Integer.class);
        SLIDE_MODEL_TYPES.put(AlbumObjectProperties.FLAG, Flag.class);
        SLIDE_MODEL_TYPES.put(AlbumObjectProperties.INCLUDE_ORIGINAL, Boolean.class);
    }
    // Shared by all engines of the program, the "application" variable
    private static final Map application = new ConcurrentHashMap();

    /**
     * Filled by init. Each file's Scope in fileVariables is made on this map.
     */
    public Map globalVariables = new HashMap();
    /** File to its variables (a Scope over the global variables) */
    public Map fileVariables = new HashMap();
    /**
     * One interpreter for every template and script of the engine. Variables set for one page stay
     * in its namespace until overwritten.
     */
    public Interpreter interpreter = new Interpreter();
    /** The included objects of the folder being made */
    public List<AlbumObject> currentObjects = new ArrayList<AlbumObject>();
    /** The skin's res folder; its file-type icons win over the program's */
    public File srcResDir;

    private String skin = "Basic";
    private String style = "Light.css";
    private String directory = "";
    /**
     * Relative values are taken from the image folder; see getInterpretedOutputDirectory.
     */
    private String outputDirectory = "album";
    private String remoteDirectory = "";
    private int maxImageWidth = 800;
    private int maxImageHeight = 600;
    private int maxThumbWidth = 160;
    private int maxThumbHeight = 120;
    private int rows = 3;
    private int cols = 4;
    private String indexPageName = "index";
    private String pageExtension = ".html";
    private String textEncoding = "UTF-8";
    /**
     * When true, pages are written in UTF-8 whatever textEncoding says.
     */
    private boolean writeUTF8 = false;
    private String thumbnailDirectory = "thumbs";
    private String thumbnailPrefix = "";
    private String slideDirectory = "slides";
    private String hiResDirectory = "hi-res";
    private int qualityPercent = 85;
    private Color imageBackgroundColor = Color.WHITE;
    private boolean progressiveMode = false;
    private boolean appendImages = false;
    private boolean linkOriginals = false;
    private boolean linkOriginalsViaScaled = false;
    private boolean copyOriginals = false;
    private boolean includeHiResImages = false;
    private boolean excludeBacklinks = false;
    private boolean useLayoutHints = true;
    private Map userVariables = new HashMap();
    private Map skinVariables = new HashMap();
    private String accountProfileName = "";
    private String userName;
    /**
     * Number of threads that scale images; make uses at least one.
     */
    private int cpuCores = Runtime.getRuntime().availableProcessors();
    private boolean readXmp = true;
    private boolean useThumbForFolderIcon = true;
    private TitleSource titleSource = TitleSource.FileName;
    private String webPassword = "";
    private boolean visibleOnProfilePage = true;
    private boolean notifyFollowers = true;
    private boolean showInRecentAlbumsList = true;

    /**
     * Events are fired from pool threads, so the list is copied on write, and adding a listener
     * during a make is allowed.
     */
    private final List<AlbumBeanListener> listeners = new CopyOnWriteArrayList<AlbumBeanListener>();
    /**
     * Compiled templates, keyed by the template's absolute path and its modification time.
     */
    private final Map<String, String> scripts = new HashMap<String, String>();
    /**
     * A new map per make, visible to templates as "album".
     */
    private Map album = new HashMap();
    /**
     * Files in all folders of the album, folders not counted; set by make through countFiles.
     */
    private int totalAlbumImages;
    /**
     * Raised by the pool threads as images finish. Its value goes into the progress events.
     */
    private final AtomicInteger processedFiles = new AtomicInteger();
    /**
     * Set by a pool thread or by the waiting thread; read by every task before it starts.
     */
    private volatile boolean aborted;
    /**
     * Concurrent because makeImage puts signatures from the pool threads.
     */
    private Map<String, String> records = new ConcurrentHashMap<String, String>();

    public AlbumBean() {
    }

    public static String getInternalVersion() {
        return VERSION;
    }

    // Running

    /**
     * Makes the album. With appendImages, only the files whose source or image settings changed
     * since the last make are scaled again.
     */
    public void makeAlbum() throws IOException, ElementException {
        make(appendImages);
    }

    /**
     * Makes only what changed when the image settings are those of the last make, else makes all.
     */
    public void smartMakeAlbum() throws IOException, ElementException {
        // Compares the current image settings with those stored by the last make. If maxImageWidth
        // went from 800 to 1024, the signatures differ and every image is made again. A folder
        // that was never made has no stored value, so it gets a full make.
        make(settingsSignature().equals(readRecords().get(SETTINGS_KEY)));
    }

    private void make(boolean append) throws IOException, ElementException {
        File dir = new File(directory);
        if (!dir.isDirectory()) {
            throw new NotADirectoryException("The image folder " + dir.getAbsolutePath() + " does not exist");
        }
        // Zero rows or columns would divide by zero when paging, and zero bounds would scale
        // images to nothing.
        if (maxImageWidth <= 0 || maxImageHeight <= 0 || maxThumbWidth <= 0 || maxThumbHeight <= 0
            || rows <= 0 || cols <= 0) {
            throw new IllegalArgumentException("Image sizes, rows and columns must be above zero");
        }
        // Checked before any page is written, so getBytes with this encoding cannot fail midway.
        if (!Charset.isSupported(getOutputEncoding())) {
            throw new UnsupportedEncodingException(getOutputEncoding());
        }
        File skinDir = getSkinDir();
        if (!new File(skinDir, "index.htt").isFile() || !new File(skinDir, "slide.htt").isFile()) {
            throw new IOException("The skin " + skin + " has no index.htt and slide.htt");
        }
        // The model reads the engine of the program through the context
        JAlbumContext context = JAlbumContext.getInstance();
        // Only fills an empty slot in the context. An engine already set there stays.
        if (context.getEngine() == null) {
            context.setEngine(this);
        }
        File out = getInterpretedOutputDirectory();
        out.mkdirs();
        // The per-make state is reset before counting and init, because init publishes album and
        // totalAlbumImages as global variables.
        aborted = false;
        processedFiles.set(0);
        album = new HashMap();
        fileVariables.clear();
        AlbumObject root = new AlbumObjectFactory(this).createInstance(dir);
        // Counted before init so that the totalAlbumImages global holds this make's number.
        totalAlbumImages = countFiles(root);
        init();

        // Only missing or changed skin resources are copied; see copyChanged.
        copyChanged(new File(skinDir, "res"), new File(out, "res"));
        // The chosen style file is copied into the album's res folder under its own name.
        File styleFile = new File(skinDir, "styles/" + style);
        if (styleFile.isFile()) {
            copyChanged(styleFile, new File(out, "res/" + style));
        }

        // A mutable concurrent copy of the last make's records, updated as images are made.
        records = new ConcurrentHashMap<String, String>(readRecords());
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, cpuCores));
        try {
            makeFolder(root, out, "", null, pool, append);
        } finally {
            // Interrupts any tasks still running after an abort or an error.
            pool.shutdownNow();
            // Runs even when the make failed, so images finished before the failure count as up to
            // date next time.
            records.put(SETTINGS_KEY, settingsSignature());
            File recordFile = new File(out, AlbumObjectImpl.JALBUM_FOLDER_NAME + "/" + RECORD_FILE);
            recordFile.getParentFile().mkdirs();
            IO.writeMapFile(records, recordFile);
        }
    }

    private int countFiles(AlbumObject folder) {
        int n = 0;
        for (AlbumObject ao : includedChildren(folder)) {
            // Folders add their own files, not themselves. For example, a root with two images and
            // a sub-folder of three gives 5.
            n += ao.isFolder() ? countFiles(ao) : 1;
        }
        return n;
    }

    /**
     * The children that go into the album: included ones that exist, without the output folders of
     * an album made into its own image folder.
     */
    private List<AlbumObject> includedChildren(AlbumObject folder) {
        // True when this folder's output folder is the folder itself, as when an album is made
        // into its own image folder. Its thumbnail, slide, hi-res and res folders are then skipped
        // instead of becoming sub-albums.
        boolean sameDir = new File(getInterpretedOutputDirectory(), folder.getPathFromRoot()).toPath().toAbsolutePath()
            .normalize().equals(folder.getFile().toPath().toAbsolutePath().normalize());
        List<String> outputNames = Arrays.asList(thumbnailDirectory, slideDirectory, hiResDirectory, "res");
        List<AlbumObject> items = new ArrayList<AlbumObject>();
        for (AlbumObject ao : folder.getChildren()) {
            // Excluded objects and those whose file is missing are left out.
            if (ao.isIncluded() && ao.getFile().exists()
                && !(sameDir && ao.isFolder() && outputNames.contains(ao.getName()))) {
                items.add(ao);
            }
        }
        return items;
    }

    private void makeFolder(AlbumObject folder, File outDir, String rootPath, String parentIndexPage,
                            ExecutorService pool, boolean append) throws IOException, ElementException {
        List<AlbumObject> items = includedChildren(folder);
        List<AlbumObject> files = new ArrayList<AlbumObject>();
        for (AlbumObject ao : items) {
            if (!ao.isFolder()) {
                files.add(ao);
            }
        }
        outDir.mkdirs();
        // The root's name, or a deeper folder's path from the root, goes into the progress events.
        String dirName = folder.getParent() == null ? folder.getName() : folder.getPathFromRoot();
        // Images come first. Files that failed are removed from items and files, so no page or
        // link points at an image that was not made.
        Set<AlbumObject> failed = makeImages(files, outDir, dirName, pool, append);
        items.removeAll(failed);
        files.removeAll(failed);

        // Sub-folders are made before this folder's variables are registered. registerVariables
        // sets a folder's thumbPath only when its thumbnail already exists in the output. A
        // sub-folder's make also replaces currentObjects.
        for (AlbumObject ao : items) {
            if (ao.isFolder()) {
                // rootPath gains one "../" per level, so the root has "", a child "../" and a
                // grandchild "../../". parentIndexPage points at the parent's first index page.
                makeFolder(ao, new File(outDir, ao.getName()), "../" + rootPath, "../" + indexName(1), pool, append);
            }
        }

        currentObjects = items;
        for (AlbumObject ao : items) {
            try {
                // A failure to register an object is reported to the listeners, and the object
                // stays in items.
                registerVariables(ao, outDir, true);
            } catch (IOException | RuntimeException ex) {
                fireErrorOccured(ex, ao.getFile());
            }
        }
        // The folder itself is registered from the parent output folder, so its paths are seen
        // from the parent's index page.
        registerVariables(folder, outDir.getParentFile(), false);
        Map current = (Map) fileVariables.get(folder.getFile());
        int perPage = rows * cols;
        // Rounds up, never below one page. 13 items at 3 by 4 = 12 per page give 2 pages, and an
        // empty folder gets 1 page.
        int totalIndexes = Math.max(1, (items.size() + perPage - 1) / perPage);

        // Slide pages
        File skinDir = getSkinDir();
        File slideDir = new File(outDir, slideDirectory);
        for (int i = 0; i < files.size(); i++) {
            AlbumObject ao = files.get(i);
            Map vars = (Map) fileVariables.get(ao.getFile());
            // A copy, so page-only values stay out of the file's Scope, which other pages read as
            // previous and next.
            Map page = new HashMap(vars);
            for (String name : PATH_VARIABLES) {
                // For example, with slideDirectory "slides", "slides/a.jpg" becomes "a.jpg" and
                // "thumbs/a.jpg" becomes "../thumbs/a.jpg".
                page.put(name, fromSlideDirectory((String) vars.get(name)));
            }
            // Previous and next step through files only, so folders are skipped.
            AlbumObject previous = i > 0 ? files.get(i - 1) : null;
            AlbumObject next = i < files.size() - 1 ? files.get(i + 1) : null;
            // The index page holding this file is counted over items, folders included. The 13th
            // item at 12 per page lands on index 2.
            int indexNum = items.indexOf(ao) / perPage + 1;
            page.put("files", toFileArray(files));
            page.put("currentFile", ao.getFile());
            page.put("current", vars);
            page.put("previous", previous != null ? fileVariables.get(previous.getFile()) : null);
            page.put("next", next != null ? fileVariables.get(next.getFile()) : null);
            page.put("previousPage", previous != null ? IO.urlEncode(slidePageName(previous)) : null);
            page.put("nextPage", next != null ? IO.urlEncode(slidePageName(next)) : null);
            page.put("currentPage", IO.urlEncode(slidePageName(ao)));
            page.put("imageNum", i + 1);
            page.put("totalImages", files.size());
            page.put("indexNum", indexNum);
            page.put("totalIndexes", totalIndexes);
            // Slide pages live in slideDirectory, so links to index pages go up one folder.
            page.put("indexPage", "../" + indexName(indexNum));
            page.put("parentIndexPage", parentIndexPage != null ? "../" + parentIndexPage : null);
            page.put("rootPath", "../" + rootPath);
            page.put("resPath", "../" + rootPath + "res");
            page.put("meta", getMetaObjectContent(ao.getMetadata().getMetadata()));
            page.put("outputDirectory", slideDir);
            page.put("imageDirectory", folder.getFile());
            processPage(new File(skinDir, "slide.htt"), new File(slideDir, slidePageName(ao)), page);
        }

        // Index pages
        for (int n = 1; n <= totalIndexes; n++) {
            Map page = new HashMap();
            // Page n shows items (n-1)*perPage up to n*perPage. With 13 items and 12 per page,
            // page 2 holds only the 13th.
            page.put("files", toFileArray(items.subList((n - 1) * perPage, Math.min(items.size(), n * perPage))));
            page.put("current", current);
            page.put("indexNum", n);
            page.put("totalIndexes", totalIndexes);
            page.put("totalImages", files.size());
            page.put("firstIndexPage", indexName(1));
            page.put("lastIndexPage", indexName(totalIndexes));
            page.put("previousIndexPage", n > 1 ? indexName(n - 1) : null);
            page.put("nextIndexPage", n < totalIndexes ? indexName(n + 1) : null);
            page.put("parentIndexPage", parentIndexPage);
            page.put("rootPath", rootPath);
            page.put("resPath", rootPath + "res");
            page.put("meta", getFolderProperties(folder.getFile()));
            page.put("outputDirectory", outDir);
            page.put("imageDirectory", folder.getFile());
            page.put("label", current.get("label"));
            page.put("title", current.get("title"));
            page.put("comment", current.get("comment"));
            processPage(new File(skinDir, "index.htt"), new File(outDir, indexName(n)), page);
        }
    }

    /**
     * Scales the files on cpuCores threads, firing the events of each. Returns the files that
     * failed; errorOccured heard about them.
     */
    private Set<AlbumObject> makeImages(List<AlbumObject> files, File outDir, String dirName,
                                        ExecutorService pool, boolean append) throws IOException {
        // Concurrent, since tasks add to it from pool threads.
        Set<AlbumObject> failed = ConcurrentHashMap.newKeySet();
        List<Future<?>> futures = new ArrayList<Future<?>>();
        for (int i = 0; i < files.size(); i++) {
            AlbumObject ao = files.get(i);
            int imageNum = i + 1;
            // Worked out on the calling thread, before the task is queued.
            boolean copyOriginal = isOriginalCopied(ao);
            futures.add(pool.submit(() -> {
                // After an abort, tasks not yet started stop before firing any event.
                if (aborted) {
                    throw new OperationAbortedException();
                }
                // Carries the count before this image. The first started event shows 0 processed,
                // and its finished event shows 1.
                AlbumBeanEvent e = new AlbumBeanEvent(this, dirName, ao.getName(), imageNum, files.size(),
                    processedFiles.get(), totalAlbumImages);
                fireImageProcessingStarted(e);
                // A listener aborts by marking the event. The shared flag makes the remaining
                // tasks stop too.
                if (e.isAborted()) {
                    aborted = true;
                    throw new OperationAbortedException();
                }
                try {
                    makeImage(ao, outDir, append, copyOriginal);
                } catch (OperationAbortedException ex) {
                    throw ex;
                } catch (Exception ex) {
                    failed.add(ao);
                    fireErrorOccured(ex, ao.getFile());
                }
                // Fired for failed files as well, so progress reaches totalAlbumImages.
                e = new AlbumBeanEvent(this, dirName, ao.getName(), imageNum, files.size(),
                    processedFiles.incrementAndGet(), totalAlbumImages);
                fireImageProcessingFinished(e);
                if (e.isAborted()) {
                    aborted = true;
                    throw new OperationAbortedException();
                }
                return null;
            }));
        }
        // Waits in submission order. The first task that threw ends the wait, and the pool is shut
        // down in make's finally.
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                aborted = true;
                throw new OperationAbortedException();
            } catch (ExecutionException ex) {
                // Any exception from a task sets aborted. An unchecked cause is rethrown as it is,
                // and a checked one is wrapped in an IOException.
                aborted = true;
                Throwable cause = ex.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IOException(cause);
            }
        }
        return failed;
    }

    /**
     * Writes the slide image and the thumbnail of a file, unless appending and they are up to date,
     * and copies the original where that is wanted.
     */
    private void makeImage(AlbumObject ao, File outDir, boolean append, boolean copyOriginal) throws IOException {
        // The original is copied next to the pages unless the output folder is the original's own
        // folder, where it would be copied onto itself.
        if (copyOriginal && !outDir.getAbsoluteFile().equals(ao.getFile().getAbsoluteFile().getParentFile())) {
            copyChanged(ao.getFile(), new File(outDir, ao.getName()));
        }
        // Slides and thumbnails always get a JPEG name, whatever the source format.
        File slide = new File(outDir, slideDirectory + "/" + jpegName(ao.getName()));
        File thumb = new File(outDir, thumbnailDirectory + "/" + thumbnailPrefix + jpegName(ao.getName()));
        String key = ao.getPathFromRoot();
        // For a file modified at 5000 ms with 2048 bytes at default settings, this gives
        // "5000:2048:800x600,160x120,85,false,-1,slides,thumbs,". A change to the file or to any
        // image setting changes it.
        String signature = ao.getLastModified() + ":" + ao.getFile().length() + ":" + settingsSignature();
        // Skipped only when appending, both outputs exist and the stored signature matches.
        if (append && slide.exists() && thumb.exists() && signature.equals(records.get(key))) {
            return;
        }
        // Turned upright by the metadata the album object holds, so the file's metadata is read once
        BufferedImage im = RotationSupport.adjustOrientation(FileFilters.loadImage(ao.getFile(), this),
            RotationSupport.getOrientation(ao.getMetadata().getMetadata()));
        // Per-file filters: the prescale ones run on the full image and the postscale ones on the
        // slide-sized image.
        FilterList filters = (FilterList) ao.getProperties().get(AlbumObjectProperties.FILTER_LIST);
        FilterRenderer renderer = new FilterRenderer();
        if (filters != null) {
            renderer.setFilterList(filters);
            im = renderer.applyPrescaleFilters(im);
        }
        // The thumbnail is scaled from this slide image, not from the original. A 4000 by 3000
        // source becomes 800 by 600, and then 160 by 120.
        im = scaleToFit(im, new Dimension(maxImageWidth, maxImageHeight), SCALER);
        if (filters != null) {
            im = renderer.applyPostscaleFilters(im);
        }
        slide.getParentFile().mkdirs();
        FileFilters.saveJPEG(im, slide, this);
        thumb.getParentFile().mkdirs();
        FileFilters.saveJPEG(scaleToFit(im, new Dimension(maxThumbWidth, maxThumbHeight), SCALER), thumb, this);
        // Recorded only after both images are saved. A failure before this line leaves the old
        // record, so the next append makes the image again.
        records.put(key, signature);
    }

    // Files other than images always come with their original, since their slide shows an icon
    private boolean isOriginalCopied(AlbumObject ao) {
        return copyOriginals || !ao.isDisplayableImage();
    }

    private boolean isOriginalLinked(AlbumObject ao) {
        // A copied original is always linked.
        return linkOriginals || linkOriginalsViaScaled || isOriginalCopied(ao);
    }

    /** The image settings whose change makes every image again */
    private String settingsSignature() {
        // Page settings such as rows are not part of the signature, because pages are processed on
        // every make and written only when their text changes.
        return maxImageWidth + "x" + maxImageHeight + "," + maxThumbWidth + "x" + maxThumbHeight + ","
            + qualityPercent + "," + progressiveMode + "," + imageBackgroundColor.getRGB() + ","
            + slideDirectory + "," + thumbnailDirectory + "," + thumbnailPrefix;
    }

    private Map<String, String> readRecords() throws IOException {
        File f = new File(getInterpretedOutputDirectory(), AlbumObjectImpl.JALBUM_FOLDER_NAME + "/" + RECORD_FILE);
        // Without a record file the map is empty, so nothing counts as up to date.
        return f.exists() ? IO.readMapFile(f) : new HashMap<String, String>();
    }

    /** Copies a file or folder where the copy is missing or differs in size or date */
    private static void copyChanged(File src, File dest) throws IOException {
        // Folders are copied entry by entry, each through the same size and date test.
        if (src.isDirectory()) {
            dest.mkdirs();
            for (File f : src.listFiles()) {
                copyChanged(f, new File(dest, f.getName()));
            }
        } else if (src.exists() && (!dest.exists() || dest.length() != src.length()
            || dest.lastModified() != src.lastModified())) {
            dest.getParentFile().mkdirs();
            IO.copyFile(src, dest);
        }
    }

    private String indexName(int n) {
        // With "index" and ".html", page 1 is "index.html" and page 2 is "index2.html".
        return indexPageName + (n > 1 ? String.valueOf(n) : "") + pageExtension;
    }

    private String slidePageName(AlbumObject ao) {
        // For example, "beach.png" gives "beach.html".
        return IO.baseName(ao.getName()) + pageExtension;
    }

    // A path of an index page seen from the slide pages
    private String fromSlideDirectory(String path) {
        String slidePath = urlPath(slideDirectory) + "/";
        // Null values and absolute URLs are returned unchanged.
        if (path == null || path.contains("://")) {
            return path;
        }
        return path.startsWith(slidePath) ? path.substring(slidePath.length()) : "../" + path;
    }

    // Encodes each segment of a '/'-separated path for a URL
    private static String urlPath(String path) {
        StringBuilder sb = new StringBuilder();
        // Splitting with -1 keeps empty segments. Each segment of "my pics/a b.jpg" goes through
        // IO.urlEncode, while the slash between them stays, and "." and ".." segments stay as they
        // are.
        for (String segment : path.split("/", -1)) {
            if (sb.length() > 0 || path.startsWith("/")) {
                sb.append('/');
            }
            sb.append(segment.equals("..") || segment.equals(".") ? segment : IO.urlEncode(segment));
        }
        return sb.toString();
    }

    /**
     * Puts the variables of an album object into its Scope in fileVariables, with paths seen from
     * the index page in outputDir, the output folder of the object's parent. With readSizes, the
     * sizes of the original and of the made images are read from the files.
     */
    public void registerVariables(AlbumObject ao, File outputDir, boolean readSizes) throws IOException {
        // An object's Scope is made once per make and reused when the same object is registered
        // again.
        Map vars = (Map) fileVariables.get(ao.getFile());
        if (vars == null) {
            vars = new Scope(globalVariables);
            fileVariables.put(ao.getFile(), vars);
        }
        String name = ao.getName();
        // Only AlbumObjectImpl has titles; other objects get "".
        String title = ao instanceof AlbumObjectImpl ? ((AlbumObjectImpl) ao).getTitle() : "";
        vars.put("fileName", name);
        vars.put("title", title);
        // Uses the title, else a folder's name, else the file name without extension. For example,
        // "beach.jpg" with no title becomes "beach".
        vars.put("label", title.length() > 0 ? title : ao.isFolder() ? name : IO.baseName(name));
        vars.put("comment", ao.getComment());
        vars.put("rating", ao instanceof AlbumObjectImpl ? ((AlbumObjectImpl) ao).getRating() : 0);
        vars.put("folder", ao.isFolder());
        if (ao.isFolder()) {
            // A folder's closeup is its first index page, such as "Trip/index.html".
            vars.put("closeupPath", urlPath(name + "/" + indexName(1)));
            String thumbPath = ao.getThumbnailPath();
            if (thumbPath != null) {
                // The folder thumbnail path is made relative to the parent folder and set only
                // when that file exists in outputDir.
                thumbPath = IO.relativePath(thumbPath, ao.getParent() != null ? ao.getParent().getPathFromRoot() : "");
                if (new File(outputDir, thumbPath).exists()) {
                    vars.put("thumbPath", urlPath(thumbPath));
                    putSize(vars, "thumb", new File(outputDir, thumbPath), readSizes);
                }
            }
            // Folders get no image, slide or original paths.
            return;
        }
        String webName = jpegName(name);
        vars.put("imagePath", urlPath(slideDirectory + "/" + webName));
        vars.put("thumbPath", urlPath(thumbnailDirectory + "/" + thumbnailPrefix + webName));
        vars.put("closeupPath", urlPath(slideDirectory + "/" + slidePageName(ao)));
        if (isOriginalLinked(ao)) {
            // A copied original sits next to the index page, so its encoded name is enough.
            // Otherwise the path runs from outputDir to the source file.
            vars.put("originalPath", isOriginalCopied(ao) ? IO.urlEncode(name)
                : urlPath(IO.relativePath(ao.getFile(), outputDir)));
        }
        if (includeHiResImages) {
            vars.put("hiResPath", urlPath(hiResDirectory + "/" + name));
        }
        putSize(vars, "image", new File(outputDir, slideDirectory + "/" + webName), readSizes);
        putSize(vars, "thumb", new File(outputDir, thumbnailDirectory + "/" + thumbnailPrefix + webName), readSizes);
        // Non-images get no original size.
        if (ao.isDisplayableImage()) {
            putSize(vars, "original", ao.getFile(), readSizes);
        }
    }

    private static void putSize(Map vars, String prefix, File image, boolean readSizes) {
        // Without readSizes, or for a file that is missing, no size is put. An unreadable image
        // leaves the size unset.
        if (readSizes && image.exists()) {
            try {
                FileFilters.BasicImageInfo info = FileFilters.getBasicImageInfo(image);
                vars.put(prefix + "Width", info.width);
                vars.put(prefix + "Height", info.height);
            } catch (IOException ex) { // Size unknown
            }
        }
    }

    /**
     * Processes a template with the variables of a page, and writes the page where it changed.
     */
    private void processPage(File template, File out, Map vars) throws IOException, ElementException {
        // The interpreter is shared between pages. Setting each missing page variable to null
        // stops a value from the previous page from showing, and the template prints "" for it
        // instead of keeping ${name}.
        for (String name : PAGE_VARIABLES) {
            if (!vars.containsKey(name)) {
                vars.put(name, null);
            }
        }
        // Each page gets a fresh "local" map for its own scratch values.
        vars.put("local", new HashMap());
        vars.put("language", Config.getConfig().getInterpretedLanguage());
        processTemplateFile(template, out, vars);
    }

    public void processTemplateFile(File template, File out, Map vars) throws IOException, ElementException {
        // The modification time is part of the key, so an edited template is compiled again. init
        // clears the cache on every make.
        String key = template.getAbsolutePath() + ":" + template.lastModified();
        String script = scripts.get(key);
        if (script == null) {
            script = compileTemplate(IO.readTextFile(template), template);
            scripts.put(key, script);
        }
        StringWriter text = new StringWriter();
        PrintWriter pw = new PrintWriter(text);
        setVars(vars, interpreter);
        try {
            // Binds "out", which compiled templates print to, to this page's buffer.
            interpreter.set("out", pw);
        } catch (EvalError ex) {
            throw new RuntimeException(ex);
        }
        eval(script, template);
        pw.flush();

        byte[] bytes = text.toString().getBytes(getOutputEncoding());
        // Unchanged pages are not rewritten, so their file dates stay.
        if (out.exists() && Arrays.equals(Files.readAllBytes(out.toPath()), bytes)) {
            return; // Up to date
        }
        if (out.getAbsoluteFile().getParentFile() != null) {
            out.getAbsoluteFile().getParentFile().mkdirs();
        }
        Files.write(out.toPath(), bytes);
    }

    /**
     * Turns a template into a BeanShell script that prints it to "out". The script keeps the
     * template's line breaks, so script errors report template lines.
     */
    private static String compileTemplate(String text, File template) throws ElementException {
        // "Hi ${name}<%= 1+1 %>" becomes out.print("Hi "); then the ${name} print, then
        // out.print("" + ( 1+1 ));. Plain scriptlet code is copied as it is.
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (pos < text.length()) {
            int start = text.indexOf("<%", pos);
            if (start < 0) {
                start = text.length();
            }
            appendText(sb, text.substring(pos, start));
            if (start == text.length()) {
                break;
            }
            int end = text.indexOf("%>", start + 2);
            if (end < 0) {
                // The line of the unclosed "<%" is one more than the number of line breaks before
                // it.
                int line = text.substring(0, start).split("\n", -1).length;
                throw new ElementException("Script error in " + template + " at line " + line + ": <% without %>");
            }
            String code = text.substring(start + 2, end);
            // "<%=" prints the value of the expression. "" + makes a null value print as "null"
            // instead of failing.
            if (code.startsWith("=")) {
                sb.append("out.print(\"\" + (").append(code.substring(1)).append("));");
            } else {
                sb.append(code);
            }
            pos = end + 2;
        }
        return sb.toString();
    }

    private static void appendText(StringBuilder sb, String text) {
        Matcher m = VARIABLE.matcher(text);
        int pos = 0;
        while (m.find()) {
            appendLiteral(sb, text.substring(pos, m.start()));
            String name = m.group(1);
            // void is BeanShell's undefined. An undefined name prints "${name}" literally, null
            // prints "", and any other value prints its text.
            sb.append("out.print(").append(name).append(" == void ? \"${").append(name).append("}\" : ")
                .append(name).append(" == null ? \"\" : \"\" + ").append(name).append(");");
            pos = m.end();
        }
        appendLiteral(sb, text.substring(pos));
    }

    private static void appendLiteral(StringBuilder sb, String text) {
        if (text.length() == 0) {
            return;
        }
        sb.append("out.print(\"");
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                // Each newline ends the print and starts a new script line, so the script keeps
                // the template's line count for error reports.
                sb.append("\\n\");\nout.print(\"");
            } else if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append("\");");
    }

    /**
     * Runs a BeanShell script with the global variables.
     */
    public void processBeanShellFile(File f) throws IOException, ElementException {
        // Refreshes only the engine's own globals. Skin and user variables are set by init.
        addGlobals(globalVariables);
        setVars(globalVariables, interpreter);
        eval(IO.readTextFile(f), f);
    }

    private Object eval(String script, File source) throws ElementException {
        try {
            // The source path is given as the file name, so interpreter errors name the template
            // or script.
            return interpreter.eval(new StringReader(script), interpreter.getNameSpace(), source.getPath());
        } catch (TargetError e) {
            // An abort thrown inside a script passes out as an abort, not as a script error.
            if (e.getTarget() instanceof OperationAbortedException) {
                throw (OperationAbortedException) e.getTarget();
            }
            throw new ElementException("Script error in " + source + " at line " + e.getErrorLineNumber()
                + ": " + e.getTarget());
        } catch (EvalError e) {
            throw new ElementException("Script error in " + source + " at line " + e.getErrorLineNumber()
                + ": " + e.getMessage());
        }
    }

    /**
     * Sets up the global variables, skin and user variables included, and runs the skin's
     * init.bsh if it has one.
     */
    public void init() throws IOException, ElementException {
        srcResDir = new File(getSkinDir(), "res");
        // Compiled templates are cleared, so a make compiles every template again.
        scripts.clear();
        globalVariables.clear();
        addGlobals(globalVariables);
        // Skin variables are put after the engine's globals and user variables after them, so a
        // user variable wins over a skin variable of the same name, and both win over an engine
        // global.
        globalVariables.putAll(skinVariables);
        globalVariables.putAll(userVariables);
        setVars(globalVariables, interpreter);
        File initScript = new File(getSkinDir(), "init.bsh");
        if (initScript.exists()) {
            // init.bsh runs after every global is set, so it can read and change them.
            eval(IO.readTextFile(initScript), initScript);
        }
    }

    /**
     * Adds the engine's global variables, such as engine, window and the album settings.
     */
    public void addGlobals(Map vars) {
        File out = getInterpretedOutputDirectory();
        vars.put("generator", "Album maker " + VERSION);
        vars.put("generatorUrl", null);
        vars.put("internalVersion", VERSION);
        vars.put("engine", this);
        vars.put("window", JAlbumContext.getInstance().getFrame());
        vars.put("skin", skin);
        vars.put("style", IO.baseName(style));
        vars.put("styleFile", style);
        vars.put("maxImageWidth", maxImageWidth);
        vars.put("maxImageHeight", maxImageHeight);
        vars.put("maxThumbWidth", maxThumbWidth);
        vars.put("maxThumbHeight", maxThumbHeight);
        vars.put("rows", rows);
        vars.put("cols", cols);
        vars.put("application", application);
        // The map itself is shared, so what one page puts in "album" is visible to later pages of
        // the same make.
        vars.put("album", album);
        vars.put("programDirectory", Config.getConfig().progDir);
        vars.put("skinDirectory", getSkinDir());
        vars.put("skinResDirectory", new File(getSkinDir(), "res"));
        vars.put("rootImageDirectory", new File(directory));
        vars.put("rootOutputDirectory", out);
        vars.put("resDirectory", new File(out, "res"));
        vars.put("fileVariables", fileVariables);
        vars.put("currentDate", DateFormat.getDateInstance().format(new Date()));
        vars.put("totalAlbumImages", totalAlbumImages);
        vars.put("textEncoding", getOutputEncoding());
        vars.put("texts", new SmartResourceBundle(null));
        vars.put("userName", userName);
        vars.put("excludeBacklinks", isBacklinksExcluded());
    }

    // Leaving out the backlinks is for licensed users only
    private boolean isBacklinksExcluded() {
        if (!excludeBacklinks) {
            return false;
        }
        LicenseManager lm = JAlbumContext.getInstance().getLicenseManager();
        // excludeBacklinks takes effect only with a valid license or for an old donor.
        return lm.isLicenseValid() || lm.isOldDonor();
    }

    /**
     * Sets the variables whose names are Java identifiers in the interpreter; Integer values
     * become ints.
     */
    public static void setVars(Map vars, Interpreter interpreter) {
        for (Object o : vars.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String name = String.valueOf(e.getKey());
            // Keys that are not identifiers, such as "user.name" or "2col", are not set in the
            // interpreter.
            boolean identifier = name.length() > 0 && Character.isJavaIdentifierStart(name.charAt(0));
            for (int i = 1; i < name.length() && identifier; i++) {
                identifier = Character.isJavaIdentifierPart(name.charAt(i));
            }
            if (identifier) {
                Object value = e.getValue();
                try {
                    // Numbers and booleans become primitives, so that scripts compute with them
                    interpreter.set(name, value != null && Primitive.isWrapperType(value.getClass())
                        ? new Primitive(value) : value);
                } catch (EvalError ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Applies settings such as a skin's hints: plain keys to the bean properties, "skin." and
     * "user." keys to the skin and user variables.
     */
    public void setProperties(Properties hints) {
        // Plain keys are set on the bean properties by name. Skin and user keys are added to their
        // maps and replace entries of the same name without clearing the others.
        BeanBinder.setProperties(this, JAlbumUtilities.getOrdinaryVariables(hints));
        skinVariables.putAll(JAlbumUtilities.getSkinVariables(hints));
        userVariables.putAll(JAlbumUtilities.getUserVariables(hints));
    }

    public void addAlbumBeanListener(AlbumBeanListener l) {
        listeners.add(l);
    }

    private void fireImageProcessingStarted(AlbumBeanEvent e) {
        // Runs on the thread that fires the event, which is a pool thread during makeImages.
        for (AlbumBeanListener l : listeners) {
            l.imageProcessingStarted(e);
        }
    }

    private void fireImageProcessingFinished(AlbumBeanEvent e) {
        for (AlbumBeanListener l : listeners) {
            l.imageProcessingFinished(e);
        }
    }

    private void fireErrorOccured(Throwable t, File f) {
        for (AlbumBeanListener l : listeners) {
            l.errorOccured(t, f);
        }
    }

    // Services for the album model

    /**
     * The properties of a folder, from its meta.properties; a new map when it has none.
     */
    public static Map getFolderProperties(File dir) throws IOException {
        File f = new File(dir, AlbumObjectImpl.META_FILE_NAME);
        return f.exists() ? IO.readMapFile(f) : new HashMap();
    }

    /**
     * The name of the JPEG image made of a file: "a.png" gives "a.jpg", JPEG names stay.
     */
    public static String jpegName(String fileName) {
        String ext = IO.extensionOf(fileName).toLowerCase();
        // The extension is compared in lower case, so "a.JPEG" stays as it is and "b.png" becomes
        // "b.jpg".
        return ext.equals("jpg") || ext.equals("jpeg") ? fileName : IO.baseName(fileName) + ".jpg";
    }

    /**
     * The described tags of all metadata directories by tag name; empty for null.
     */
    public static Map getMetaObjectContent(Metadata metadata) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (metadata != null) {
            for (Directory dir : metadata.getDirectories()) {
                for (Tag tag : dir.getTags()) {
                    String description = tag.getDescription();
                    if (description != null) {
                        // A tag name found in a later directory replaces the earlier description,
                        // and the key keeps its first position in the map.
                        map.put(tag.getTagName(), description);
                    }
                }
            }
        }
        return map;
    }

    public static File[] toFileArray(List<AlbumObject> objects) {
        if (objects == null) {
            return new File[0];
        }
        File[] files = new File[objects.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = objects.get(i).getFile();
        }
        return files;
    }

    /**
     * The comment of a file: its entry in the folder's comments.properties, else the IPTC caption,
     * the JPEG comment or the EXIF image description; "" when it has none.
     */
    public String readComment(File file, File folder, Metadata metadata) {
        File commentsFile = new File(folder, AlbumObjectImpl.COMMENTS_FILE_NAME);
        if (commentsFile.exists()) {
            try {
                // An entry in comments.properties wins even when it is empty, and the metadata is
                // not read then.
                String comment = IO.readMapFile(commentsFile).get(file.getName());
                if (comment != null) {
                    return comment;
                }
            } catch (IOException ex) { // Read the metadata instead
            }
        }
        if (metadata != null) {
            // Looked up in order: IPTC caption, JPEG comment, then EXIF image description. The
            // first one present is trimmed and returned.
            String comment = tagString(metadata, IptcDirectory.class, IptcDirectory.TAG_CAPTION);
            if (comment == null) {
                comment = tagString(metadata, JpegCommentDirectory.class, JpegCommentDirectory.TAG_JPEG_COMMENT);
            }
            if (comment == null) {
                comment = tagString(metadata, ExifIFD0Directory.class, ExifIFD0Directory.TAG_IMAGE_DESCRIPTION);
            }
            if (comment != null) {
                return comment.trim();
            }
        }
        return "";
    }

    private static String tagString(Metadata metadata, Class<? extends Directory> type, int tag) {
        Directory dir = metadata.getDirectory(type);
        return dir != null && dir.containsTag(tag) ? dir.getString(tag) : null;
    }

    /**
     * A new image holding the given one, ready to be drawn into.
     */
    public Image createBufferedImage(Image image) {
        // Images of unknown size report -1 and get a width or height of 1.
        BufferedImage bi = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)),
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Scales an image down, keeping its proportions, to fit within bounds with the named scaler.
     * An image that fits is returned as it is.
     */
    public BufferedImage scaleToFit(BufferedImage image, Dimension bounds, String scalerName) {
        int w = image.getWidth();
        int h = image.getHeight();
        // An image that already fits comes back as the same object, not a copy.
        if (w <= bounds.width && h <= bounds.height) {
            return image;
        }
        ImageScaler scaler = ImageScaler.getScaler(scalerName);
        if (scaler == null) {
            throw new IllegalArgumentException("Unknown scaler " + scalerName);
        }
        // The smaller ratio decides. 4000 by 3000 into 800 by 600 scales by 0.2 to 800 by 600.
        // 3000 by 4000 scales by min(0.267, 0.15) = 0.15 to 450 by 600. Both sides are rounded and
        // kept at least 1 pixel.
        double scale = Math.min((double) bounds.width / w, (double) bounds.height / h);
        return scaler.scale(image, Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)));
    }

    /**
     * Gives the values of a data model their types where they came as text; "SlideModel" is the
     * model of the per-file properties.
     */
    public void setDataTypes(Map props, String modelName) {
        if (!SLIDE_MODEL.equals(modelName)) {
            return;
        }
        for (Map.Entry<String, Class> type : SLIDE_MODEL_TYPES.entrySet()) {
            Object value = props.get(type.getKey());
            if (value instanceof String) {
                String s = ((String) value).trim();
                try {
                    // For example, " 3 " becomes 3. A value that Integer.valueOf or Flag.valueOf
                    // rejects is removed from props. Boolean.valueOf does not throw, so any text
                    // other than "true" becomes false.
                    props.put(type.getKey(), type.getValue() == Integer.class ? Integer.valueOf(s)
                        : type.getValue() == Boolean.class ? Boolean.valueOf(s) : Flag.valueOf(s));
                } catch (IllegalArgumentException ex) { // Not of the type
                    props.remove(type.getKey());
                }
            }
        }
    }

    // Settings

    /**
     * The output folder: outputDirectory, relative to the image folder when it is relative.
     */
    public File getInterpretedOutputDirectory() {
        File out = new File(outputDirectory);
        // With directory "/pics", "album" gives "/pics/album" and "../web" gives "/web". An
        // absolute outputDirectory is kept, only normalized.
        return (out.isAbsolute() ? out : new File(directory, outputDirectory)).toPath().normalize().toFile();
    }

    private String getOutputEncoding() {
        return writeUTF8 ? "UTF-8" : textEncoding;
    }

    public File getSkinDir() {
        // The skin's folder among the installed skins, whether or not it exists; make checks its
        // templates.
        return Config.getConfig().chainedSkinsDir.getFile(skin);
    }

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        // Null is stored as "", which make then rejects unless it resolves to a folder.
        this.directory = directory != null ? directory : "";
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory != null ? outputDirectory : "";
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public int getMaxImageWidth() {
        return maxImageWidth;
    }

    public void setMaxImageWidth(int maxImageWidth) {
        this.maxImageWidth = maxImageWidth;
    }

    public int getMaxImageHeight() {
        return maxImageHeight;
    }

    public void setMaxImageHeight(int maxImageHeight) {
        this.maxImageHeight = maxImageHeight;
    }

    public int getMaxThumbWidth() {
        return maxThumbWidth;
    }

    public void setMaxThumbWidth(int maxThumbWidth) {
        this.maxThumbWidth = maxThumbWidth;
    }

    public int getMaxThumbHeight() {
        return maxThumbHeight;
    }

    public void setMaxThumbHeight(int maxThumbHeight) {
        this.maxThumbHeight = maxThumbHeight;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public String getIndexPageName() {
        return indexPageName;
    }

    public void setIndexPageName(String indexPageName) {
        this.indexPageName = indexPageName;
    }

    public String getPageExtension() {
        return pageExtension;
    }

    public void setPageExtension(String pageExtension) {
        this.pageExtension = pageExtension;
    }

    public String getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(String textEncoding) {
        this.textEncoding = textEncoding;
    }

    public boolean isWriteUTF8() {
        return writeUTF8;
    }

    public void setWriteUTF8(boolean writeUTF8) {
        this.writeUTF8 = writeUTF8;
    }

    public String getThumbnailDirectory() {
        return thumbnailDirectory;
    }

    public void setThumbnailDirectory(String thumbnailDirectory) {
        this.thumbnailDirectory = thumbnailDirectory;
    }

    public String getThumbnailPrefix() {
        return thumbnailPrefix;
    }

    public void setThumbnailPrefix(String thumbnailPrefix) {
        this.thumbnailPrefix = thumbnailPrefix;
    }

    public String getSlideDirectory() {
        return slideDirectory;
    }

    public void setSlideDirectory(String slideDirectory) {
        this.slideDirectory = slideDirectory;
    }

    public String getHiResDirectory() {
        return hiResDirectory;
    }

    public void setHiResDirectory(String hiResDirectory) {
        this.hiResDirectory = hiResDirectory;
    }

    public int getQualityPercent() {
        return qualityPercent;
    }

    public void setQualityPercent(int qualityPercent) {
        this.qualityPercent = qualityPercent;
    }

    public Color getImageBackgroundColor() {
        return imageBackgroundColor;
    }

    public void setImageBackgroundColor(Color imageBackgroundColor) {
        this.imageBackgroundColor = imageBackgroundColor;
    }

    public boolean isProgressiveMode() {
        return progressiveMode;
    }

    public void setProgressiveMode(boolean progressiveMode) {
        this.progressiveMode = progressiveMode;
    }

    public boolean isAppendImages() {
        return appendImages;
    }

    public void setAppendImages(boolean appendImages) {
        this.appendImages = appendImages;
    }

    /** Index thumbnails link straight to the originals */
    public boolean isLinkOriginals() {
        return linkOriginals;
    }

    public void setLinkOriginals(boolean linkOriginals) {
        this.linkOriginals = linkOriginals;
    }

    /** Slide images link to the originals */
    public boolean isLinkOriginalsViaScaled() {
        return linkOriginalsViaScaled;
    }

    public void setLinkOriginalsViaScaled(boolean linkOriginalsViaScaled) {
        this.linkOriginalsViaScaled = linkOriginalsViaScaled;
    }

    /** Originals are copied into the album, and links to them point at the copies */
    public boolean isCopyOriginals() {
        return copyOriginals;
    }

    public void setCopyOriginals(boolean copyOriginals) {
        this.copyOriginals = copyOriginals;
    }

    public boolean isIncludeHiResImages() {
        return includeHiResImages;
    }

    public void setIncludeHiResImages(boolean includeHiResImages) {
        this.includeHiResImages = includeHiResImages;
    }

    public boolean isExcludeBacklinks() {
        return excludeBacklinks;
    }

    public void setExcludeBacklinks(boolean excludeBacklinks) {
        this.excludeBacklinks = excludeBacklinks;
    }

    public boolean isUseLayoutHints() {
        return useLayoutHints;
    }

    public void setUseLayoutHints(boolean useLayoutHints) {
        this.useLayoutHints = useLayoutHints;
    }

    /** The live map of user variables */
    public Map getUserVariables() {
        // Changes made through the returned map apply at the next init.
        return userVariables;
    }

    public void setUserVariables(Map userVariables) {
        // Stores a copy, so later changes to the caller's map do not reach the engine.
        this.userVariables = userVariables != null ? new HashMap(userVariables) : new HashMap();
    }

    public Map getSkinVariables() {
        return skinVariables;
    }

    public void setSkinVariables(Map skinVariables) {
        this.skinVariables = skinVariables != null ? new HashMap(skinVariables) : new HashMap();
    }

    public String getAccountProfileName() {
        return accountProfileName;
    }

    public void setAccountProfileName(String accountProfileName) {
        this.accountProfileName = accountProfileName;
    }

    /** The signed-in user the album is made for, or null */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }

    public boolean isReadXmp() {
        return readXmp;
    }

    public void setReadXmp(boolean readXmp) {
        this.readXmp = readXmp;
    }

    public boolean isUseThumbForFolderIcon() {
        return useThumbForFolderIcon;
    }

    public void setUseThumbForFolderIcon(boolean useThumbForFolderIcon) {
        this.useThumbForFolderIcon = useThumbForFolderIcon;
    }

    public TitleSource getTitleSource() {
        return titleSource;
    }

    public void setTitleSource(TitleSource titleSource) {
        this.titleSource = titleSource;
    }

    public String getWebPassword() {
        return webPassword;
    }

    public void setWebPassword(String webPassword) {
        this.webPassword = webPassword;
    }

    public boolean isVisibleOnProfilePage() {
        return visibleOnProfilePage;
    }

    public void setVisibleOnProfilePage(boolean visibleOnProfilePage) {
        this.visibleOnProfilePage = visibleOnProfilePage;
    }

    public boolean isNotifyFollowers() {
        return notifyFollowers;
    }

    public void setNotifyFollowers(boolean notifyFollowers) {
        this.notifyFollowers = notifyFollowers;
    }

    public boolean isShowInRecentAlbumsList() {
        return showInRecentAlbumsList;
    }

    public void setShowInRecentAlbumsList(boolean showInRecentAlbumsList) {
        this.showInRecentAlbumsList = showInRecentAlbumsList;
    }
}
