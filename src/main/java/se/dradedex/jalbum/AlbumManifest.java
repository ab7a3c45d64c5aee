package se.dradedex.jalbum;

import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import se.dradedex.util.IO;

/**
 * The list of files a published album holds, kept beside it as manifest.jmf so that the next
 * upload need not list the server. Each line of the UTF-8 file reads
 * "size TAB lastModified TAB path", the path relative to the album folder.
 */
public class AlbumManifest {
    private static final String MANIFEST_NAME = "manifest.jmf";

    private final Set<RemoteFile> content = new TreeSet<RemoteFile>();

    /**
     * Reads the manifest of the album in remoteDir. A missing or unreadable manifest throws.
     */
    public AlbumManifest(RemoteFSDelegate remoteFS, String remoteDir) throws IOException, RemoteFSException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        remoteFS.getUnmonitored(IO.combinePaths(remoteDir, MANIFEST_NAME), bos);
        for (String line : bos.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] fields = line.split("\t", 3);
            if (fields.length < 3) {
                throw new IOException("Damaged manifest line: " + line);
            }
            try {
                content.add(new RemoteFileImpl(fields[2], Long.parseLong(fields[0]), Long.parseLong(fields[1])));
            } catch (NumberFormatException ex) {
                throw new IOException("Damaged manifest line: " + line, ex);
            }
        }
    }

    public AlbumManifest(Set<RemoteFile> files) {
        content.addAll(files);
    }

    /**
     * The live set of files.
     */
    public Set<RemoteFile> getContent() {
        return content;
    }

    public void removeFile(RemoteFile file) {
        content.remove(file);
    }

    /**
     * Adds the file, replacing an entry with the same path.
     */
    public void putFile(RemoteFile file) {
        content.remove(file);
        content.add(file);
    }

    public void write(RemoteFSDelegate remoteFS, String remoteDir) throws IOException, RemoteFSException {
        remoteFS.put(new ByteArrayInputStream(getBytes()), IO.combinePaths(remoteDir, MANIFEST_NAME));
    }

    public byte[] getBytes() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (RemoteFile rf : content) {
            sb.append(rf.size()).append('\t').append(rf.getModificationDate().getTime()).append('\t')
                    .append(rf.getFullPath()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
