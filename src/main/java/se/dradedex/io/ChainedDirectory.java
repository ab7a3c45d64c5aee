package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A folder chained over further folders, such as the skins folder a user installs into over the
 * skins the program ships. As a File it is the first folder, the one things are installed into.
 * Lookups and listings see the entries of the whole chain; where names clash, the earlier folder
 * wins.
 */
public class ChainedDirectory extends File {

    private final File[] chain;

    /**
     * @param dir the folder things are installed into
     * @param more the folders looked in after dir, in order
     */
    public ChainedDirectory(File dir, File... more) {
        super(dir.getPath());
        chain = new File[more.length + 1];
        chain[0] = dir;
        System.arraycopy(more, 0, chain, 1, more.length);
    }

    /**
     * The folder things are installed into.
     */
    public File getDirectory() {
        return chain[0];
    }

    /**
     * The named entry of the first folder that has it, else where it would be in getDirectory().
     */
    public File getFile(String name) {
        for (File dir : chain) {
            File f = new File(dir, name);
            if (f.exists()) {
                return f;
            }
        }
        return new File(chain[0], name);
    }

    public File[] listFiles() {
        return listFiles((FileFilter) null);
    }

    /**
     * The accepted entries of all folders of the chain, one per name. Null when none of the
     * folders exists.
     */
    public File[] listFiles(FileFilter filter) {
        List<File> files = null;
        Set<String> names = new HashSet<String>();
        for (File dir : chain) {
            File[] list = dir.listFiles(filter);
            if (list != null) {
                files = files != null ? files : new ArrayList<File>();
                for (File f : list) {
                    if (names.add(f.getName())) {
                        files.add(f);
                    }
                }
            }
        }
        return files != null ? files.toArray(new File[0]) : null;
    }
}
