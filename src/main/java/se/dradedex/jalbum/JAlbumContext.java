package se.dradedex.jalbum;

import se.dradedex.explorer.JAlbumExplorer;

/**
 * The one place that ties the program together: the main window, the engine, the album-object
 * factory, the licence manager and the plugin context. Without a main window the frame is null.
 */
public class JAlbumContext {

    private static JAlbumContext theInstance;

    private JAlbumFrame frame;
    private AlbumBean engine;
    private AlbumObjectFactory albumObjectfactory;
    private final LicenseManager licenseManager = new LicenseManagerImpl(this);
    private final PluginContext pluginContext = new PluginContext(this);

    private JAlbumContext() {
    }

    public static synchronized JAlbumContext getInstance() {
        if (theInstance == null) {
            theInstance = new JAlbumContext();
        }
        return theInstance;
    }

    /**
     * Returns the instance bound to the given main window.
     */
    public static synchronized JAlbumContext getInstance(JAlbumFrame frame) {
        getInstance().frame = frame;
        return theInstance;
    }

    public JAlbumFrame getFrame() {
        return frame;
    }

    public AlbumBean getEngine() {
        return engine;
    }

    public void setEngine(AlbumBean engine) {
        this.engine = engine;
    }

    public AlbumObjectFactory getAlbumObjectfactory() {
        return albumObjectfactory;
    }

    public void setAlbumObjectfactory(AlbumObjectFactory albumObjectfactory) {
        this.albumObjectfactory = albumObjectfactory;
    }

    /**
     * The main window's album explorer, or null without a main window.
     */
    public JAlbumExplorer getExplorer() {
        return frame != null ? frame.albumExplorer : null;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }
}
