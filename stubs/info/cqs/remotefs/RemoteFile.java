// Stand-in for info.cqs.remotefs.RemoteFile of the remote-file-system library (FTP/SFTP access).
package info.cqs.remotefs;

import java.util.Date;

/**
 * A remote file or folder. Implementations compare and test equality by full path only.
 */
public interface RemoteFile extends Comparable<RemoteFile> {

    /** The last segment of the full path. */
    String getName();

    String getFullPath();

    long size();

    Date getModificationDate();

    boolean isDirectory();
}
