/*
 * Checks the message bundle texts.properties, loaded from beside Msg, against the program's source
 * and its runtime behaviour. A regex over every .java file under src/main/java collects each
 * literal key passed to Msg.get or Msg.getString, or given to @Text or @ToolTipText, and reports
 * keys that are missing from the bundle. The other tests check argument formatting, the return of
 * unknown keys as they are, and maintainTranslated filling an annotated action's name and tooltip
 * and filling them again after a language change.
 */
package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The message bundle: every key the code names, formatting, and the texts of annotated actions.
 */
class MsgTest {

    private static final Pattern KEY = Pattern.compile(
            "(?:Msg\\s*\\.\\s*(?:get|getString)\\s*\\(\\s*\\(?|@(?:Text|ToolTipText)\\s*\\(\\s*(?:value\\s*=\\s*)?)"
            + "\"([^\"]+)\"\\s*[,)]");

    @Test
    void bundleHoldsEveryKeyTheCodeUses() throws IOException {
        Properties bundle = new Properties();
        try (InputStream in = Msg.class.getResourceAsStream("texts.properties")) {
            bundle.load(in);
        }
        Set<String> missing = new TreeSet<String>();
        int found = 0;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The stream is cast to an Iterable through its iterator so that the for-each loop can
            // throw IOException from Files.readAllBytes.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = KEY.matcher(new String(Files.readAllBytes(p), "UTF-8"));
                while (m.find()) {
                    found++;
                    if (!bundle.containsKey(m.group(1))) {
                        missing.add(m.group(1) + " (" + p.getFileName() + ")");
                    }
                }
            }
        }
        // Requiring more than 100 matches guards against a regex that matches nothing, in which
        // case an empty missing set would pass on its own.
        assertTrue(found > 100, "keys found: " + found);
        assertEquals(Set.of(), missing);
    }

    @Test
    void formatsArgumentsAndGivesMissingKeysBack() {
        // The key with arguments 3 and 10 must give "3 of 10"; an unknown key comes back as the
        // key itself, and its argument is ignored.
        assertEquals("3 of 10", Msg.get("progress.processingInfo2", 3, 10));
        assertEquals("no.such.key", Msg.get("no.such.key", "x"));
    }

    static class Actions {
        @Text(value = "ui.settings", postfix = "...")
        @ToolTipText
        private Action settings = new AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            }
        };
    }

    @Test
    void maintainsTextsOfAnnotatedActions(@TempDir File dir) {
        // Program and config folders point at the temp dir before Config is used, so changing the
        // language below does not touch real settings.
        System.setProperty("progDir", dir.getAbsolutePath());
        System.setProperty("configDir", dir.getAbsolutePath());
        Actions actions = new Actions();
        Msg.maintainTranslated(actions);
        assertEquals(Msg.get("ui.settings") + "...", actions.settings.getValue(Action.NAME));
        assertEquals(Msg.get("ui.settings"), actions.settings.getValue(Action.SHORT_DESCRIPTION));

        // The name is cleared first, so it can only come back if the language change itself sets
        // the texts again.
        actions.settings.putValue(Action.NAME, null);
        // Toggles between "en" and "", so the language always really changes whichever one was set
        // before.
        Config.getConfig().setLanguage("en".equals(Config.getConfig().getLanguage()) ? "" : "en");
        assertEquals(Msg.get("ui.settings") + "...", actions.settings.getValue(Action.NAME));
    }
}
