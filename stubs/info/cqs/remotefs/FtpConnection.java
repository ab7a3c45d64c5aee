// Part of the stand-in for the remote-file-system library (info.cqs.remotefs): FTP through commons-net.
package info.cqs.remotefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A plain FTP session. Listings use MLSD where the server offers MLST, for exact time stamps.
 */
class FtpConnection implements Connection {
    private final FTPClient ftp = new FTPClient();
    private final boolean passiveMode;
    private final boolean forceUTF8;
    private boolean mlsd;

    FtpConnection(boolean passiveMode, boolean forceUTF8) {
        this.passiveMode = passiveMode;
        this.forceUTF8 = forceUTF8;
    }

    public String open(String host, int port, String user, String password) throws IOException, RemoteFSException {
        if (forceUTF8) {
            ftp.setControlEncoding("UTF-8");
        }
        ftp.setConnectTimeout(30000);
        ftp.setDefaultTimeout(60000);
        ftp.setBufferSize(32 * 1024);
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
            RemoteFSException ex = refused();
            close();
            throw ex;
        }
        if (forceUTF8) {
            ftp.sendCommand("OPTS UTF8 ON");
        }
        if (passiveMode) {
            ftp.enterLocalPassiveMode();
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        mlsd = ftp.hasFeature("MLST");
        String home = ftp.printWorkingDirectory();
        if (home == null) {
            throw refused();
        }
        return home;
    }

    public void close() {
        try {
            if (ftp.isConnected()) {
                ftp.logout();
            }
        } catch (IOException ex) {
            // The connection is dropped below anyway
        }
        try {
            ftp.disconnect();
        } catch (IOException ex) {
            // Nothing left to close
        }
    }

    public boolean isOpen() {
        return ftp.isConnected();
    }

    public List<RemoteFile> list(String dir) throws IOException, RemoteFSException {
        check(ftp.changeWorkingDirectory(dir));
        FTPFile[] files = mlsd ? ftp.mlistDir(dir) : ftp.listFiles(dir);
        check(true);
        List<RemoteFile> result = new ArrayList<RemoteFile>();
        for (FTPFile f : files) {
            if (f != null) {
                String name = f.getName();
                name = name.substring(name.lastIndexOf('/') + 1);
                result.add(entry(dir.endsWith("/") ? dir + name : dir + "/" + name, f));
            }
        }
        return result;
    }

    public RemoteFile stat(String path) throws IOException, RemoteFSException {
        if (ftp.changeWorkingDirectory(path)) {
            return new RemoteFSBean.Entry(path, 0, 0, true);
        }
        FTPFile[] files = ftp.listFiles(path);
        if (files.length == 1 && files[0] != null && files[0].isFile()) {
            return entry(path, files[0]);
        }
        return null;
    }

    public void mkdir(String path) throws IOException, RemoteFSException {
        check(ftp.makeDirectory(path));
    }

    public void rmdir(String path) throws IOException, RemoteFSException {
        // stat and list leave the server in the folder they looked at, and a server may refuse
        // to remove its working folder
        ftp.changeWorkingDirectory("/");
        check(ftp.removeDirectory(path));
    }

    public void rm(String path) throws IOException, RemoteFSException {
        check(ftp.deleteFile(path));
    }

    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        check(ftp.storeFile(path, in));
    }

    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        check(ftp.retrieveFile(path, out));
    }

    private static RemoteFile entry(String path, FTPFile f) {
        return new RemoteFSBean.Entry(path, f.getSize(),
                f.getTimestamp() != null ? f.getTimestamp().getTimeInMillis() : 0, f.isDirectory());
    }

    private void check(boolean ok) throws RemoteFSException {
        if (!ok || !FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw refused();
        }
    }

    private RemoteFSException refused() {
        String reply = ftp.getReplyString();
        return new RemoteFSException(reply != null ? reply.trim() : "FTP request refused");
    }
}
