package se.dradedex.jalbum;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import se.dradedex.io.ChainedDirectory;

/**
 * The program-wide settings: the folder layout of MiniConfig, with the ext and skins folders as
 * ChainedDirectory objects, and the preferences as bean properties. JAlbumFrame stores these
 * properties in the defaults project and binds them to the preferences window by name.
 */
public class Config extends MiniConfig {

    private static Config theInstance;

    /**
     * Hides MiniConfig's plain File of the same folder.
     */
    public final ChainedDirectory chainedExtDir;
    public final ChainedDirectory chainedSkinsDir;

    private boolean debugMode = false;
    private boolean showInfoBarInPreview = true;
    private boolean cacheThumbnails = true;
    private boolean writeXmp = false;
    private boolean synchronizeOutputDirectory = true;
    private boolean zipstreaming = false;
    private String myAlbumsLocation = new File(System.getProperty("user.home"), "My Albums").getAbsolutePath();
    /**
     * An empty language means the language of the system.
     */
    private String language = "";

    protected Config() {
        chainedExtDir = new ChainedDirectory(super.chainedExtDir);
        chainedSkinsDir = new ChainedDirectory(new File(progDir, "skins"));
    }

    public static synchronized Config getConfig() {
        if (theInstance == null) {
            theInstance = new Config();
        }
        return theInstance;
    }

    /**
     * Returns the file of this name in the configuration folder. When that file does not exist
     * yet, a file by the legacy name in the user's home is copied there and left in place; if the
     * copy fails, the legacy file is returned.
     */
    public static File getConfigFile(String name, String legacyName) {
        File configDir = getMiniConfig().configDir;
        File file = new File(configDir, name);
        File legacyFile = new File(System.getProperty("user.home"), legacyName);
        if (!file.exists() && legacyFile.isFile()) {
            try {
                configDir.mkdirs();
                Files.copy(legacyFile.toPath(), file.toPath());
            } catch (IOException ex) {
                return legacyFile;
            }
        }
        return file;
    }

    /**
     * The language the texts are actually shown in, e.g. "en" when no bundle exists for the
     * chosen language.
     */
    public String getInterpretedLanguage() {
        return Msg.getLanguage();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        if (language == null) {
            language = "";
        }
        if (!language.equals(this.language)) {
            this.language = language;
            Msg.setLanguage(language);
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isShowInfoBarInPreview() {
        return showInfoBarInPreview;
    }

    public void setShowInfoBarInPreview(boolean showInfoBarInPreview) {
        this.showInfoBarInPreview = showInfoBarInPreview;
    }

    public boolean isCacheThumbnails() {
        return cacheThumbnails;
    }

    public void setCacheThumbnails(boolean cacheThumbnails) {
        this.cacheThumbnails = cacheThumbnails;
    }

    public boolean isWriteXmp() {
        return writeXmp;
    }

    public void setWriteXmp(boolean writeXmp) {
        this.writeXmp = writeXmp;
    }

    public boolean isSynchronizeOutputDirectory() {
        return synchronizeOutputDirectory;
    }

    public void setSynchronizeOutputDirectory(boolean synchronizeOutputDirectory) {
        this.synchronizeOutputDirectory = synchronizeOutputDirectory;
    }

    public boolean isZipstreaming() {
        return zipstreaming;
    }

    public void setZipstreaming(boolean zipstreaming) {
        this.zipstreaming = zipstreaming;
    }

    public String getMyAlbumsLocation() {
        return myAlbumsLocation;
    }

    public void setMyAlbumsLocation(String myAlbumsLocation) {
        this.myAlbumsLocation = myAlbumsLocation;
    }
}
