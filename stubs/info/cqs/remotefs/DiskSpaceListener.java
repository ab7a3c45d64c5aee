// Stand-in for info.cqs.remotefs.DiskSpaceListener of the remote-file-system library (FTP/SFTP access).
package info.cqs.remotefs;

import java.util.EventListener;

/**
 * Told when a session that changed files on a server ends.
 */
public interface DiskSpaceListener extends EventListener {

    void diskSpaceAffected(DiskSpaceEvent e);
}
