/*
 * Static helpers for album projects and skin controls. importProject moves a legacy sameDirectory
 * flag into an explicit outputDirectory. fillCombo fills a combo box with sorted file names from a
 * directory chain. The variable extractors split a Properties table into maps by key prefix or by
 * the absence of a dot.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;
import se.dradedex.util.Item;

public class JAlbumUtilities 
{
    /**
     * Changes and returns the same table. For example, sameDirectory=true with directory=/photos
     * sets outputDirectory=/photos and removes the flag; if directory is absent the flag stays.
     */
    static Properties importProject(Properties props)
    {
        if ("true".equals(props.get("sameDirectory")))
        {
            String directory = props.getProperty("directory");
            if (directory != null)
            {
                props.put("outputDirectory", directory);
                props.remove("sameDirectory");
            }
        }
        return props;
    }
    
    private JAlbumUtilities()
    {
    }
    
    public static void fillCombo(JComboBox combo, File dir, FileFilter filter)
    {
        // A path that is not a directory leaves the combo box unchanged without reporting
        // anything.
        if (!dir.isDirectory()) return;
        fillCombo(combo, new ChainedDirectory(dir), filter);
    }
    
    public static void fillCombo(JComboBox combo, ChainedDirectory dir, FileFilter filter)
    {
        File files[] = dir.listFiles(filter);
        // Sorted by name ignoring case, so "beta" lands between "Alpha" and "Gamma".
        Arrays.sort(files, new Comparator<File>()
            {
                public int compare(File f1, File f2)
                {
                    return String.CASE_INSENSITIVE_ORDER.compare(f1.getName(), f2.getName());
                }
            });
        for (File f : files)
        {
            // The case-insensitive test means "Dark.CSS" also qualifies. Such files are added as
            // an Item that pairs the file name with IO.baseName of the file, and all other files
            // are added as plain name strings.
            if (f.getName().toLowerCase().endsWith(".css"))
            {
                combo.addItem(new Item(f.getName(), IO.baseName(f)));
            }
            else
            {
                combo.addItem(f.getName());
            }
        }
    }
    
    public static Map getUserVariables(Properties props)
    {
        return getPrefixedVariables(props, "user.");
    }
    
    public static Map getSkinVariables(Properties props)
    {
        return getPrefixedVariables(props, "skin.");
    }
    
    /**
     * Only keys with no dot at all are kept, so "title" is included but "user.title" and
     * "skin.color" are not; values pass through toString.
     */
    public static Map getOrdinaryVariables(Properties props)
    {
        Map theMap = new HashMap();
        for (Map.Entry e : props.entrySet())
        {
            if (e.getKey().toString().indexOf('.') == -1)
            {
                theMap.put(e.getKey().toString(), e.getValue().toString());
            }
        }
        return theMap;
    }
    
    private static Map getPrefixedVariables(Properties props, String prefix)
    {
        Map theMap = new HashMap();
        for (Map.Entry item : props.entrySet())
        {
            String name = item.getKey().toString();
            if (name.startsWith(prefix))
            {
                // The prefix is stripped, so "user.color" becomes "color", and a key that is
                // exactly "skin." becomes the empty key.
                theMap.put(name.substring(prefix.length()), item.getValue().toString());
            }
        }
        return theMap;
    }
    
}
