package se.dradedex.jalbum;

import java.io.File;

/**
 * The folder layout of the program. Main reads it before the class loader over the lib, ext and
 * plugins folders exists, so it uses only the JDK. The program folder comes from the system
 * property "progDir", else the working directory; the configuration folder from "configDir", else
 * a hidden folder in the user's home.
 */
public class MiniConfig {

    private static MiniConfig theInstance;

    public final File progDir;
    public final File configDir;
    public final File chainedExtDir;
    public final File pluginsDir;

    protected MiniConfig() {
        String prog = System.getProperty("progDir");
        progDir = new File(prog != null ? prog : System.getProperty("user.dir")).getAbsoluteFile();
        String config = System.getProperty("configDir");
        configDir = config != null ? new File(config).getAbsoluteFile()
                : new File(System.getProperty("user.home"), ".album-maker");
        chainedExtDir = new File(progDir, "ext");
        pluginsDir = new File(progDir, "plugins");
    }

    public static synchronized MiniConfig getMiniConfig() {
        if (theInstance == null) {
            theInstance = new MiniConfig();
        }
        return theInstance;
    }
}
