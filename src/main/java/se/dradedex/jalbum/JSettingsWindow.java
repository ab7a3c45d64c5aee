/*
 * A non-modal dialog that edits the album settings and hands them to the owning JAlbumFrame. Its
 * fields are filled from a fresh AlbumBean on construction and read back by the frame's ui2Engine
 * when the dialog closes. Closing by button, window close or Escape goes through one action that
 * applies the settings before hiding. The dialog tracks whether the skin's own panel is on screen
 * and tells the frame's listeners each time that changes. A two-column table holds free-form user
 * variables that callers read and write as a Map.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.jalbum.event.JAlbumEvent;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;

/**
 * The album settings. Each input field is named after the AlbumBean property it stands for, so
 * the main window binds them by name. Besides the engine's settings it holds the user variables
 * and a tab with the skin's own settings panel. Closing the window applies the settings.
 */
public class JSettingsWindow extends JDialog {

    /**
     * The owning frame; the dialog calls its ui2Engine, initView, fixUIdisabling, actions, icons,
     * albumExplorer and skin display events.
     */
    private final JAlbumFrame window;

    // Bound to the engine's properties of the same names
    JTextField directory = new JTextField(30);
    JTextField outputDirectory = new JTextField(30);
    JTextField maxImageWidth = new JTextField(5);
    JTextField maxImageHeight = new JTextField(5);
    JTextField maxThumbWidth = new JTextField(5);
    JTextField maxThumbHeight = new JTextField(5);
    JTextField qualityPercent = new JTextField(4);
    JCheckBox progressiveMode = new JCheckBox(Msg.get("settings.progressiveMode"));
    JCheckBox includeHiResImages = new JCheckBox(Msg.get("settings.includeHiResImages"));
    JCheckBox linkOriginals = new JCheckBox(Msg.get("settings.linkOriginals"));
    JCheckBox linkOriginalsViaScaled = new JCheckBox(Msg.get("settings.linkOriginalsViaScaled"));
    JCheckBox copyOriginals = new JCheckBox(Msg.get("settings.copyOriginals"));
    JTextField rows = new JTextField(4);
    JTextField cols = new JTextField(4);
    JTextField indexPageName = new JTextField(12);
    JTextField pageExtension = new JTextField(6);
    JTextField textEncoding = new JTextField(12);
    JCheckBox writeUTF8 = new JCheckBox(Msg.get("settings.writeUTF8"));
    public JCheckBox excludeBacklinks = new JCheckBox(Msg.get("settings.excludeBacklinks"));
    JTextField thumbnailDirectory = new JTextField(12);
    JTextField slideDirectory = new JTextField(12);
    JTextField hiResDirectory = new JTextField(12);
    JTextField thumbnailPrefix = new JTextField(12);
    JCheckBox readXmp = new JCheckBox(Msg.get("settings.readXmp"));
    JCheckBox useThumbForFolderIcon = new JCheckBox(Msg.get("settings.useThumbForFolderIcon"));

    /**
     * Public so the main window can read the variables through getMap and refill them with clear
     * and putAll.
     */
    public UserVariablesTable userVariablesTable = new UserVariablesTable();

    /** The skin's settings, set by the skin's onload.bsh; null when the skin has none */
    public ControlPanel skinUI;
    /**
     * Holds either the scrolled skin panel or the no-settings label; isSkinUISelected tests the
     * selected tab against this panel.
     */
    public final JPanel skinSettingsPanel = new JPanel(new BorderLayout());
    public final ButtonBarPane buttonBarPane = new ButtonBarPane();

    private final JGeneralSettingsPanel generalPanel = new JGeneralSettingsPanel();
    private final JLabel directoryLabel = new JLabel();
    private final JLabel outputDirectoryLabel = new JLabel();
    private final JLabel noSkinSettingsLabel = new JLabel("", JLabel.CENTER);
    /**
     * The last state reported to listeners, so displayed and hidden events fire only when the
     * state flips.
     */
    private boolean skinUIDisplayed = false;

    /**
     * Applies first and hides only on success: on a BeanBinderException the error is shown and the
     * dialog stays open with the user's input intact, and initView and fixUIdisabling are skipped.
     */
    private final Action closeAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            try {
                window.ui2Engine();
            } catch (BeanBinderException ex) {
                Debug.showErrorDialog(JSettingsWindow.this, ex);
                return;
            }
            setVisible(false);
            window.initView();
            window.fixUIdisabling();
        }
    };

    public JSettingsWindow(JAlbumFrame window) {
        // Passing false makes the dialog non-modal, so the main window stays usable while it is
        // open.
        super(window, false);
        this.window = window;
        excludeBacklinks.setEnabled(false); // Only for licensed users, see SignInManager
        // The fields start at the engine's defaults
        BeanBinder.getProperties(new AlbumBean(), this);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(closeAction));
        getContentPane().add(buttonBarPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // With the default hide-on-close, the title-bar close would hide the dialog without
        // applying and could not keep it open on a failed apply, so closing is routed through
        // closeAction; the null event is never read.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                closeAction.actionPerformed(null);
            }
        });
        // Escape anywhere in the dialog triggers the same close-and-apply action as the button.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", closeAction);

        // Changing tabs can bring the skin tab into view or take it out, so the displayed state is
        // re-checked on every change.
        buttonBarPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateSkinUIDisplayed();
            }
        });
        // Puts the no-settings label on the skin tab and disables the frame's skin settings
        // action; the dialog is not yet visible, so no event fires. setTexts then gives the label
        // its text, which starts empty.
        setSkinUI(null);
        setTexts();
    }

    /**
     * Puts the standard tabs in place: general, images, pages, advanced, user variables and skin.
     */
    public void populateWithDefaultTabs() {
        // Clearing first lets a second call rebuild the tabs without duplicates; the same field
        // objects are placed again, so their values survive.
        buttonBarPane.removeAll();

        ControlPanel general = new ControlPanel();
        // The frame's own main settings panel sits at the top of the general tab.
        general.add(window.mainSettingsPanel);
        general.add("p", directoryLabel);
        general.add("tab hfill", directory);
        // Each directory field gets a button that picks a folder into that field.
        general.add(browseButton(directory));
        general.add("br", outputDirectoryLabel);
        general.add("tab hfill", outputDirectory);
        general.add(browseButton(outputDirectory));
        general.add("p hfill", generalPanel);
        buttonBarPane.addTab(Msg.get("settings.general"), general);

        ControlPanel images = new ControlPanel();
        images.add(new JLabel(Msg.get("settings.imageBounds")));
        images.add("tab", maxImageWidth);
        images.add(new JLabel("x"));
        images.add(maxImageHeight);
        images.add("br", new JLabel(Msg.get("settings.thumbnailBounds")));
        images.add("tab", maxThumbWidth);
        images.add(new JLabel("x"));
        images.add(maxThumbHeight);
        images.add("br", new JLabel(Msg.get("settings.quality")));
        images.add("tab", qualityPercent);
        images.add("br", progressiveMode);
        images.add("p", includeHiResImages);
        images.add("br", linkOriginals);
        images.add("br", linkOriginalsViaScaled);
        images.add("br", copyOriginals);
        buttonBarPane.addTab(Msg.get("settings.images"), images);

        ControlPanel pages = new ControlPanel();
        pages.add(new JLabel(Msg.get("settings.rows")));
        pages.add("tab", rows);
        pages.add("br", new JLabel(Msg.get("settings.cols")));
        pages.add("tab", cols);
        pages.add("p", new JLabel(Msg.get("settings.indexPageName")));
        pages.add("tab", indexPageName);
        pages.add("br", new JLabel(Msg.get("settings.pageExtension")));
        pages.add("tab", pageExtension);
        pages.add("br", new JLabel(Msg.get("settings.textEncoding")));
        pages.add("tab", textEncoding);
        pages.add("br", writeUTF8);
        pages.add("p", excludeBacklinks);
        buttonBarPane.addTab(Msg.get("settings.pages"), pages);

        ControlPanel advanced = new ControlPanel();
        advanced.add(new JLabel(Msg.get("settings.thumbnailDirectory")));
        advanced.add("tab", thumbnailDirectory);
        advanced.add("br", new JLabel(Msg.get("settings.thumbnailPrefix")));
        advanced.add("tab", thumbnailPrefix);
        advanced.add("br", new JLabel(Msg.get("settings.slideDirectory")));
        advanced.add("tab", slideDirectory);
        advanced.add("br", new JLabel(Msg.get("settings.hiResDirectory")));
        advanced.add("tab", hiResDirectory);
        advanced.add("p", readXmp);
        advanced.add("br", useThumbForFolderIcon);
        buttonBarPane.addTab(Msg.get("ui.advancedPanel"), advanced);

        JPanel variables = new JPanel(new BorderLayout());
        variables.add(new JScrollPane(userVariablesTable), BorderLayout.CENTER);
        JPanel tableButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        tableButtons.add(new JButton(new AbstractAction(Msg.get("add")) {
            public void actionPerformed(ActionEvent e) {
                userVariablesTable.addRow();
            }
        }));
        tableButtons.add(new JButton(new AbstractAction(Msg.get("settings.remove")) {
            public void actionPerformed(ActionEvent e) {
                userVariablesTable.removeSelectedRows();
            }
        }));
        variables.add(tableButtons, BorderLayout.SOUTH);
        buttonBarPane.addTab(Msg.get("settings.userVariables"), variables);

        // The skin tab is added last, holding whatever setSkinUI last put in skinSettingsPanel.
        buttonBarPane.addTab(Msg.get("settings.skin"), skinSettingsPanel);
    }

    /**
     * The chooser opens at the folder currently typed in the field; only an approved choice writes
     * back, as an absolute path, and a cancel leaves the field unchanged.
     */
    private JButton browseButton(final JTextField field) {
        JButton button = new JButton(window.icons.openIcon);
        button.addActionListener(e -> {
            DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(this);
            File current = new File(field.getText());
            chooser.setCurrentDirectory(current);
            chooser.setSelectedFile(current);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        return button;
    }

    /**
     * Refreshes only the texts held by this dialog's own action and labels; the tab titles and
     * labels made in populateWithDefaultTabs keep the texts they were built with.
     */
    public void setTexts() {
        setTitle(Msg.get("ui.albumSettingsTitle"));
        closeAction.putValue(Action.NAME, Msg.get("close"));
        directoryLabel.setText(Msg.get("ui.imageDirectoryLabel"));
        outputDirectoryLabel.setText(Msg.get("ui.outputDirectory"));
        noSkinSettingsLabel.setText(Msg.get("ui.noSkinSettings"));
    }

    /**
     * Shows the skin's settings panel on the skin tab; null removes it.
     */
    public void setSkinUI(ControlPanel ui) {
        // The revalidate and repaint are needed because the panel's contents change while it may
        // be showing. updateSkinUIDisplayed then reports the change: loading a skin while its tab
        // is open and visible fires a displayed event, and passing null there fires a hidden one.
        skinUI = ui;
        skinSettingsPanel.removeAll();
        skinSettingsPanel.add(ui != null ? new JScrollPane(ui) : noSkinSettingsLabel, BorderLayout.CENTER);
        skinSettingsPanel.revalidate();
        skinSettingsPanel.repaint();
        window.actions.skinSettingsAction.setEnabled(ui != null);
        updateSkinUIDisplayed();
    }

    public boolean isSkinUISelected() {
        return buttonBarPane.getSelectedComponent() == skinSettingsPanel;
    }

    /**
     * On showing, the general tab follows the album's root folder.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // The general panel is pointed at the current root folder before the dialog appears,
            // so it reflects whatever album is loaded now.
            generalPanel.setAlbumObject(window.albumExplorer.getRootFolder());
        }
        super.setVisible(visible);
        // Runs after super.setVisible so isVisible already has the new state; hiding the dialog
        // while the skin tab is selected fires a hidden event.
        updateSkinUIDisplayed();
    }

    /**
     * Tells the main window's listeners when the skin's settings come into view or leave it.
     */
    private void updateSkinUIDisplayed() {
        // All three must hold: visible, a skin panel set, and the skin tab selected. For example,
        // visible with a skin but the images tab selected gives false; if the last report was
        // true, a hidden event fires.
        boolean displayed = isVisible() && skinUI != null && isSkinUISelected();
        if (displayed != skinUIDisplayed) {
            skinUIDisplayed = displayed;
            if (displayed) {
                window.fireSkinUIDisplayed(new JAlbumEvent(window));
            } else {
                window.fireSkinUIHidden(new JAlbumEvent(window));
            }
        }
    }

    public String getDirectory() {
        return directory.getText();
    }

    public String getOutputDirectory() {
        return outputDirectory.getText();
    }

    public boolean isLinkOriginals() {
        return linkOriginals.isSelected();
    }

    public boolean isLinkOriginalsViaScaled() {
        return linkOriginalsViaScaled.isSelected();
    }

    public boolean isCopyOriginals() {
        return copyOriginals.isSelected();
    }

    /**
     * The settings tabs; show selects the tab of a component.
     */
    public static class ButtonBarPane extends JTabbedPane {

        /**
         * Selects the tab whose content is the given component.
         */
        public void show(Component tab) {
            setSelectedComponent(tab);
        }
    }

    /**
     * The user variables as an editable two-column table of names and values.
     */
    public static class UserVariablesTable extends JTable {

        /**
         * Starts empty with two columns, name and value, headed with localized titles.
         */
        private final DefaultTableModel model = new DefaultTableModel(new Object[]{Msg.get("settings.name"), Msg.get("settings.value")}, 0);

        UserVariablesTable() {
            setModel(model);
        }

        /**
         * The variables in table order; rows without a name are left out.
         */
        public Map getMap() {
            // A cell still being edited would not yet be in the model, so the edit is committed
            // first and the typed text is included.
            if (isEditing()) {
                getCellEditor().stopCellEditing();
            }
            // LinkedHashMap keeps table order. Names are trimmed, so " a " and "a" are one key; a
            // later duplicate replaces the value but the key keeps the first row's position, and a
            // null value becomes the empty string.
            Map map = new LinkedHashMap();
            for (int row = 0; row < model.getRowCount(); row++) {
                Object name = model.getValueAt(row, 0);
                Object value = model.getValueAt(row, 1);
                if (name != null && name.toString().trim().length() > 0) {
                    map.put(name.toString().trim(), value != null ? value.toString() : "");
                }
            }
            return map;
        }

        public void clear() {
            if (isEditing()) {
                // Cancelling discards a half-typed cell, so no edit is left on a row that is about
                // to vanish.
                getCellEditor().cancelCellEditing();
            }
            model.setRowCount(0);
        }

        /**
         * Appends to the existing rows rather than replacing them; callers call clear first to
         * replace. String.valueOf turns a null key or value into the text "null".
         */
        public void putAll(Map variables) {
            for (Object o : variables.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                model.addRow(new Object[]{String.valueOf(e.getKey()), String.valueOf(e.getValue())});
            }
        }

        void addRow() {
            // A blank row is added at the end, and its name cell is selected and opened for
            // editing with focus on the table.
            model.addRow(new Object[]{"", ""});
            // The new name is typed at once, and Tab goes on to its value
            int row = model.getRowCount() - 1;
            changeSelection(row, 0, false, false);
            editCellAt(row, 0);
            requestFocusInWindow();
        }

        void removeSelectedRows() {
            if (isEditing()) {
                // Any open edit is dropped first, so no edit stays open on a row being removed.
                getCellEditor().cancelCellEditing();
            }
            int[] selected = getSelectedRows();
            // Rows are removed from the highest index down so earlier removals do not shift those
            // still to go; with rows 1 and 3 selected, 3 goes first and then 1, whereas ascending
            // order would remove the old row 4 in place of 3.
            for (int i = selected.length - 1; i >= 0; i--) {
                model.removeRow(selected[i]);
            }
        }
    }
}
