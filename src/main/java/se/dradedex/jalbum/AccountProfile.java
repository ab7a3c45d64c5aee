package se.dradedex.jalbum;

/**
 * A publishing account: an FTP or SFTP server with its login and the web address its web root is
 * served at. A profile of the hosting service (myjalbum) is made from the service's
 * <code>&lt;account .../&gt;</code> reply, whose attributes are set by property name. Profiles are
 * equal when their names are.
 */
public class AccountProfile {

    private final String name;
    private String ftpServer = "";
    private int ftpPort = 21;
    private String ftpUser = "";
    private String ftpPassword = "";
    private boolean myjalbum;
    private boolean ftpForceUTF8;
    private boolean secureFtp;
    private boolean passiveMode = true;
    private boolean showServerRootDirectory;
    private String webRootURL = "";
    /**
     * "VALUE_UNSET" lets the upload look for a usual web root folder on the server.
     */
    private String ftpWebRootDirectory = "VALUE_UNSET";

    public AccountProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getFtpServer() {
        return ftpServer;
    }

    public void setFtpServer(String ftpServer) {
        this.ftpServer = ftpServer;
    }

    public int getFtpPort() {
        return ftpPort;
    }

    public void setFtpPort(int ftpPort) {
        this.ftpPort = ftpPort;
    }

    public String getFtpUser() {
        return ftpUser;
    }

    public void setFtpUser(String ftpUser) {
        this.ftpUser = ftpUser;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }

    public boolean isMyjalbum() {
        return myjalbum;
    }

    public void setMyjalbum(boolean myjalbum) {
        this.myjalbum = myjalbum;
    }

    public boolean isFtpForceUTF8() {
        return ftpForceUTF8;
    }

    public void setFtpForceUTF8(boolean ftpForceUTF8) {
        this.ftpForceUTF8 = ftpForceUTF8;
    }

    public boolean isSecureFtp() {
        return secureFtp;
    }

    public void setSecureFtp(boolean secureFtp) {
        this.secureFtp = secureFtp;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    public boolean isShowServerRootDirectory() {
        return showServerRootDirectory;
    }

    public void setShowServerRootDirectory(boolean showServerRootDirectory) {
        this.showServerRootDirectory = showServerRootDirectory;
    }

    public String getWebRootURL() {
        return webRootURL;
    }

    public void setWebRootURL(String webRootURL) {
        this.webRootURL = webRootURL;
    }

    public String getFtpWebRootDirectory() {
        return ftpWebRootDirectory;
    }

    public void setFtpWebRootDirectory(String ftpWebRootDirectory) {
        this.ftpWebRootDirectory = ftpWebRootDirectory;
    }

    public boolean equals(Object o) {
        return o instanceof AccountProfile && String.valueOf(name).equals(String.valueOf(((AccountProfile) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return name;
    }
}
