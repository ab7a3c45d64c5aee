package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSkinLikesPanel;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.jalbum.event.JAlbumEvent;
import se.dradedex.util.Item;

/**
 * The skin and style choice. The combos are named after the engine's properties skin and style.
 * Choosing another skin lists its styles, applies its hints, runs its onload.bsh (which may hand
 * the window a skin settings panel), shows its likes and its preview and tells the window's
 * listeners.
 */
public class JMainSettingsPanel extends ControlPanel {

    /** How long a preview stays up unless clicked away */
    private static final int PREVIEW_MILLIS = 4000;

    private final JAlbumFrame window;

    public JComboBox skin = new JComboBox();
    public JComboBox style = new JComboBox();

    private final JLabel skinLabel = new JLabel();
    private final JLabel styleLabel = new JLabel();

    /** The skin and style last handled, so that selecting the same again does nothing more */
    private String currentSkin;
    private String currentStyle;
    private boolean fillingStyles = false;

    /** The selected skin's likes, while the account service is known */
    private JSkinLikesPanel likesPanel;

    private final Timer previewTimer = new Timer(PREVIEW_MILLIS, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            window.skinPreview.setVisible(false);
        }
    });

    public ActionListener skinSelectedActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            skinSelected();
        }
    };

    private final ActionListener styleSelectedActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String selected = getSelectedStyle();
            // Styles added before any skin was handled are not a change
            if (fillingStyles || currentSkin == null || selected == null || selected.equals(currentStyle)) {
                return;
            }
            currentStyle = selected;
            showPreview();
            window.fireStyleChanged(new JAlbumEvent(window));
        }
    };

    public JMainSettingsPanel(JAlbumFrame window) {
        this.window = window;
        previewTimer.setRepeats(false);
        add(skinLabel);
        add("tab", skin);
        add("br", styleLabel);
        add("tab", style);
        scanSkins();
        skin.addActionListener(skinSelectedActionListener);
        style.addActionListener(styleSelectedActionListener);
        setTexts();
    }

    public void setTexts() {
        skinLabel.setText("Skin");
        styleLabel.setText("Style");
    }

    public String getSelectedSkin() {
        return (String) skin.getSelectedItem();
    }

    /**
     * The file name of the selected style, such as "Light.css".
     */
    public String getSelectedStyle() {
        return valueOf(style.getSelectedItem());
    }

    private static String valueOf(Object item) {
        if (item instanceof Item) {
            return String.valueOf(((Item) item).getValue());
        }
        return item != null ? item.toString() : null;
    }

    /**
     * Lists the installed skins again, keeping the selection where it is still there.
     */
    public void scanSkins() {
        Object selected = skin.getSelectedItem();
        skin.removeActionListener(skinSelectedActionListener);
        try {
            skin.removeAllItems();
            ChainedDirectory skins = Config.getConfig().chainedSkinsDir;
            if (skins.listFiles() != null) {
                JAlbumFrame.fillCombo(skin, skins, new FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory() && !f.isHidden();
                    }
                });
            }
            if (selected != null) {
                skin.setSelectedItem(selected);
            }
        } finally {
            skin.addActionListener(skinSelectedActionListener);
        }
    }

    private void skinSelected() {
        String skinName = getSelectedSkin();
        if (skinName == null) {
            return;
        }
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(skinName);
        fillStyles(skinDir);
        if (skinName.equals(currentSkin)) {
            return;
        }
        currentSkin = skinName;
        window.getEngine().setSkin(skinName);
        if (currentStyle != null) {
            window.getEngine().setStyle(currentStyle);
        }
        window.setSkinUI(null);
        window.loadHints();
        window.executeScript(new File(skinDir, "onload.bsh"));
        // The new skin panel shows the project's skin variables, and its defaults count as saved
        window.engine2UI(true);
        window.markSkinAsClean();
        showLikes(skinName);
        showPreview();
        window.fireSkinChanged(new JAlbumEvent(window));
    }

    private void showLikes(String skinName) {
        if (likesPanel != null) {
            remove(likesPanel);
        }
        if (JAlbumSite.getInstance().isAvailable()) {
            likesPanel = new JSkinLikesPanel(skinName);
            add("p hfill", likesPanel);
        }
        revalidate();
    }

    /**
     * Lists the skin's styles, selecting the engine's style, else the one selected before, else the
     * first.
     */
    private void fillStyles(File skinDir) {
        fillingStyles = true;
        try {
            String previous = getSelectedStyle();
            style.removeAllItems();
            JAlbumFrame.fillCombo(style, new File(skinDir, "styles"), new StyleFileFilter());
            if (!selectStyle(window.getEngine().getStyle())) {
                selectStyle(previous);
            }
            currentStyle = getSelectedStyle();
        } finally {
            fillingStyles = false;
        }
    }

    private boolean selectStyle(String value) {
        for (int i = 0; i < style.getItemCount(); i++) {
            if (valueOf(style.getItemAt(i)).equals(value)) {
                style.setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the preview of the selected skin and style for a while over the window that holds this
     * panel (the settings window, which would hide it on the main window), but only while the user
     * sees this panel.
     */
    private void showPreview() {
        if (!isShowing()) {
            return;
        }
        window.setPreviewImage();
        // The preview moves to this window, and the main window gets a plain glass pane so that its
        // layout no longer sizes the preview
        getRootPane().setGlassPane(window.skinPreview);
        window.setGlassPane(new JPanel());
        window.skinPreview.setVisible(true);
        previewTimer.restart();
    }
}
