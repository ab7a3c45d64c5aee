package se.dradedex.jalbum;

/**
 * A plugin found by PluginManager: a class with a public no-arg constructor that declares this
 * interface itself. It is created at start, initialized once the main window exists, and asked
 * before the program exits.
 */
public interface JAlbumPlugin {

    /**
     * Called once the main window exists; the plugin adds its menu items through the context.
     */
    void init(PluginContext context);

    /**
     * Called when the user exits; false keeps the program running.
     */
    boolean onExit();
}
