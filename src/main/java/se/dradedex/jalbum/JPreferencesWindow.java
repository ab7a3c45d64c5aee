/*
 * Building the window fills the fields from Config, then from the preferences file, then pushes
 * them back into Config. Values saved on disk therefore override Config's, and Config matches what
 * is shown before OK is ever pressed. OK copies the fields into Config and writes the file. Cancel
 * restores the values captured by setVisible when the window was shown. The sign-in name, password
 * and window bounds live outside the Swing fields and are read and written explicitly beside the
 * bound values.
 */
package se.dradedex.jalbum;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.PropertyBinder;

/**
 * The program's preferences. Fields named after Config properties set the configuration, and
 * cpuCores the engine's property of that name. The values are kept in preferences.properties in
 * the configuration folder, read when the window is built and written by savePreferences.
 */
public class JPreferencesWindow extends JSmartDialog {

    /**
     * Loading and saving both resolve this name inside the configuration folder through
     * getPreferencesFile.
     */
    static final String PREFERENCES_FILE = "preferences.properties";

    public JCheckBox useLayoutHints = new JCheckBox(Msg.get("prefs.useLayoutHints"), true);
    public JCheckBox restorePreviousSettings = new JCheckBox(Msg.get("prefs.restorePreviousSettings"), true);
    public JCheckBox showWarnings = new JCheckBox(Msg.get("prefs.showWarnings"), true);
    public JCheckBox closeProgressDialog = new JCheckBox(Msg.get("prefs.closeProgressDialog"));
    public JCheckBox backupProjects = new JCheckBox(Msg.get("prefs.backupProjects"));
    public JCheckBox thumbnailsInFileChooser = new JCheckBox(Msg.get("prefs.thumbnailsInFileChooser"));
    public JCheckBox rememberWindowBounds = new JCheckBox(Msg.get("prefs.rememberWindowBounds"), true);
    public JCheckBox checkForUpdates = new JCheckBox(Msg.get("prefs.checkForUpdates"), true);
    /**
     * Filled in the constructor with 1 up to the processor count, for example 1 to 8 on an
     * eight-core machine, with the highest selected.
     */
    public JComboBox cpuCores = new JComboBox();

    // Config properties
    public JCheckBox debugMode = new JCheckBox(Msg.get("prefs.debugMode"));
    public JCheckBox showInfoBarInPreview = new JCheckBox(Msg.get("prefs.showInfoBarInPreview"), true);
    public JCheckBox cacheThumbnails = new JCheckBox(Msg.get("prefs.cacheThumbnails"), true);
    public JCheckBox writeXmp = new JCheckBox(Msg.get("prefs.writeXmp"));
    public JCheckBox synchronizeOutputDirectory = new JCheckBox(Msg.get("prefs.synchronizeOutputDirectory"));
    public JCheckBox zipstreaming = new JCheckBox(Msg.get("prefs.zipstreaming"));
    public JTextField myAlbumsLocation = new JTextField(25);
    /**
     * Offers an empty choice and "en"; the constructor makes it editable, so other values can be
     * typed.
     */
    public JComboBox language = new JComboBox(new String[]{"", "en"});

    // Sign-in
    public JCheckBox rememberSignIn = new JCheckBox(Msg.get("prefs.rememberSignIn"));
    public JCheckBox backgroundSignInOnStart = new JCheckBox(Msg.get("prefs.backgroundSignInOnStart"));
    public JCheckBox doNotShowSigninAgain = new JCheckBox(Msg.get("prefs.doNotShowSigninAgain"));
    /** Kept in the preferences file only; never part of a project's settings */
    public final StoredText userName = new StoredText();
    public final StoredText password = new StoredText();

    /** The main window's bounds; a negative size means maximized, zero means not stored */
    public Rectangle windowBounds = new Rectangle();

    /**
     * Snapshot of the bound fields, taken each time the window is shown; Cancel brings these
     * values back.
     */
    private Map shownValues;

    private final Action okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // The fields go into Config before the file is written, so the running program and the
            // saved file agree.
            BeanBinder.setProperties(Config.getConfig(), JPreferencesWindow.this);
            savePreferences();
            setVisible(false);
        }
    };

    private final Action cancelAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Only the fields are reset; Config was not touched since the window opened, because
            // only OK writes to it.
            PropertyBinder.syncUI(shownValues, JPreferencesWindow.this);
            setVisible(false);
        }
    };

    public JPreferencesWindow(JAlbumFrame window) {
        super(window, "", true);
        int cores = Runtime.getRuntime().availableProcessors();
        for (int i = 1; i <= cores; i++) {
            cpuCores.addItem(Integer.valueOf(i));
        }
        cpuCores.setSelectedItem(Integer.valueOf(cores));
        language.setEditable(true);

        ControlPanel content = new ControlPanel();
        content.add(useLayoutHints);
        content.add("br", restorePreviousSettings);
        content.add("br", showWarnings);
        content.add("br", closeProgressDialog);
        content.add("br", backupProjects);
        content.add("br", thumbnailsInFileChooser);
        content.add("br", rememberWindowBounds);
        content.add("br", checkForUpdates);
        content.add("br", new JLabel(Msg.get("prefs.cpuCores")));
        content.add(cpuCores);
        content.add("p", showInfoBarInPreview);
        content.add("br", cacheThumbnails);
        content.add("br", writeXmp);
        content.add("br", synchronizeOutputDirectory);
        content.add("br", zipstreaming);
        content.add("br", debugMode);
        content.add("br", new JLabel(Msg.get("prefs.myAlbumsLocation")));
        content.add("tab hfill", myAlbumsLocation);
        content.add("br", new JLabel(Msg.get("prefs.language")));
        content.add("tab", language);
        content.add("p", rememberSignIn);
        content.add("br", backgroundSignInOnStart);
        content.add("br", doNotShowSigninAgain);
        getContentPane().add(content);
        okAction.putValue(Action.NAME, Msg.get("ok"));
        cancelAction.putValue(Action.NAME, Msg.get("cancel"));
        registerActions(okAction, cancelAction);

        // Order matters. Reading Config first gives fields the file lacks their Config values. The
        // file then overrides those values, and the last step copies the merged result into
        // Config.
        BeanBinder.getProperties(Config.getConfig(), this);
        loadPreferences();
        BeanBinder.setProperties(Config.getConfig(), this);
    }

    private static File getPreferencesFile() {
        return new File(MiniConfig.getMiniConfig().configDir, PREFERENCES_FILE);
    }

    private void loadPreferences() {
        File f = getPreferencesFile();
        // A missing file leaves the Config values and the empty bounds in place.
        if (!f.exists()) {
            return;
        }
        try {
            Properties props = IO.readPropertyFile(f);
            PropertyBinder.syncUI(props, this);
            userName.setText(props.getProperty("userName", ""));
            password.setText(props.getProperty("password", ""));
            // The bounds are four comma-separated integers, x,y,width,height, such as
            // "100,50,1200,800". A missing entry gives "0,0,0,0", a zero size, which means not
            // stored.
            String[] b = props.getProperty("windowBounds", "0,0,0,0").split(",");
            // Fewer than four parts, or a part that is not a number, throws a RuntimeException
            // caught below. windowBounds then keeps its previous value, while the fields and
            // sign-in values set above stay set.
            windowBounds = new Rectangle(Integer.parseInt(b[0].trim()), Integer.parseInt(b[1].trim()),
                    Integer.parseInt(b[2].trim()), Integer.parseInt(b[3].trim()));
        } catch (IOException ex) {
            // Failures are only logged, and the window opens with whatever values were set so far.
            System.err.println("Can't read " + f + ": " + ex);
        } catch (RuntimeException ex) {
            System.err.println("Bad preferences in " + f + ": " + ex);
        }
    }

    /**
     * Writes the preferences, the sign-in name and password and the window bounds to the
     * configuration folder.
     */
    public void savePreferences() {
        Properties props = new Properties();
        // Collects the bound fields first, then adds the values kept outside them.
        PropertyBinder.getProperties(this, props);
        props.setProperty("userName", userName.getText());
        props.setProperty("password", password.getText());
        // Written in the same x,y,width,height form that loadPreferences splits and parses back.
        props.setProperty("windowBounds", windowBounds.x + "," + windowBounds.y + ","
                + windowBounds.width + "," + windowBounds.height);
        File f = getPreferencesFile();
        // Makes the configuration folder when it does not exist yet, so the file can be written on
        // a first save.
        f.getParentFile().mkdirs();
        try {
            IO.writeMapFile(props, f);
        } catch (IOException ex) {
            // A failed write is only logged; when called from OK, Config already holds the new
            // values for this session.
            System.err.println("Can't save " + f + ": " + ex);
        }
    }

    /**
     * Remembers the values shown, so that Cancel can bring them back.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // Taken only when showing, so each visit's Cancel returns to the values seen at that
            // visit's start.
            shownValues = PropertyBinder.getProperties(this);
        }
        super.setVisible(visible);
    }

    /**
     * A text that is stored but not shown.
     */
    public static class StoredText {
        private String text = "";

        public String getText() {
            return text;
        }

        public void setText(String text) {
            // Null becomes "", so getText never returns null; savePreferences relies on that,
            // since Properties.setProperty throws on a null value.
            this.text = text != null ? text : "";
        }
    }
}
