// Stand-in for info.cqs.remotefs.RemoteFSProgressMonitor of the remote-file-system library (FTP/SFTP access).
package info.cqs.remotefs;

/**
 * Told about the progress of each monitored transfer.
 */
public interface RemoteFSProgressMonitor {

    /** bytes is the count transferred so far in the current transfer. */
    void bytesTransferred(long bytes);
}
