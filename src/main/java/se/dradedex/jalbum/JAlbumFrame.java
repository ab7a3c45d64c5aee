/*
 * Builds and runs the application's main window, which owns the AlbumBean engine, the settings and
 * preferences windows, the explorer, the menus, the toolbars and the status bar, and keeps
 * settings in step between them. Settings flow from the UI into the engine through ui2Engine and
 * back through engine2UI. Loading reads a property file into the engine, and saving flattens the
 * engine plus user and skin variables into one. A snapshot taken after each load, reset or save
 * lets askProjectSave detect unsaved changes. Album building runs on a background thread that
 * reports through engine listeners and the processThread field, then syncs the engine back to the
 * UI on the event thread.
 */
package se.dradedex.jalbum;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.ConsoleHandler;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartToggleButton;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.JSwingFileChooser;
import se.dradedex.component.JXFileChooser;
import se.dradedex.explorer.JAlbumExplorer;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.io.DualPrintStream;
import se.dradedex.jalbum.event.JAlbumAdapter;
import se.dradedex.jalbum.event.JAlbumEvent;
import se.dradedex.jalbum.event.JAlbumListener;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.MultilingualAction;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Top-level frame; constructing it builds the whole UI, loads the given or default project and may
 * start an update check. Most members are package-visible so that the inner menu, toolbar and
 * action classes and the sibling windows can reach them directly.
 */
public class JAlbumFrame extends EasyJFrame implements JAlbumWindow {

   /**
    * Shared context bound to this window; the constructor and newProject give it each new engine
    * they create, so components that go through the context always see the current engine.
    */
   public final JAlbumContext context = JAlbumContext.getInstance(this);

   // Constants
   public static final String PROJECT_EXTENSION = ".jap";

   /**
    * Standard project file name inside a project folder; initProject and scanImageDirectory look
    * for it there, and setTitle leaves it out of the title because it is the expected name.
    */
   public final static String PROJECT_FILE_NAME = "jalbum-settings"
         + PROJECT_EXTENSION;

   /**
    * Settings file used when no project is given. Saving to it also stores Config and preference
    * values and drops the image directory, and loading it pushes its values into Config and the
    * preferences window instead of the recent files list.
    */
   final static File defaultProjectFile = Config.getConfigFile(
         "defaults" + JAlbumFrame.PROJECT_EXTENSION, ".jalbum-defaults"
               + JAlbumFrame.PROJECT_EXTENSION);

   // Windows
   public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
   /**
    * Receives everything written to System.out and System.err once initConsole has redirected
    * them.
    */
   JConsoleFrame console = new JConsoleFrame(this);

   // Threads
   private volatile Thread processThread = null;
   /**
    * Last started update check; newProject writes the intro text to the status bar only when no
    * check exists or the last one has finished, so a running check keeps its own status text.
    */
   private Thread updateCheckerThread = null;

   // Miscellanious
   Config cfg = Config.getConfig();
   /**
    * Snapshot of project settings taken after a project is loaded, reset or saved; askProjectSave
    * compares the current settings with it, and while it is null no save prompt is shown.
    */
   private Properties cleanProjectSettings = null;
   JAlbumFrameIcons icons = JAlbumFrameIcons.getInstance();
   /**
    * Must be initialized before toolBars and frameMenus, because their field initializers read
    * these actions and Java runs field initializers in declaration order.
    */
   public JAlbumFrameActions actions = new JAlbumFrameActions();

   // Actual interface to jAlbum
   public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);


   // UI components
   public JAlbumExplorer albumExplorer = new JAlbumExplorer(this);
   /**
    * Declared after albumExplorer and actions because its button initializers take actions from
    * both; moving it above them would hand null actions to the buttons.
    */
   public JAlbumFrameButtons toolBars = new JAlbumFrameButtons();
   JAlbumFrameMenus frameMenus = new JAlbumFrameMenus();
   JShareWindow shareWindow = new JShareWindow(this);
   public JSettingsWindow settingsWindow = new JSettingsWindow(this);
   /**
    * Most recently opened publish wizard, kept so showPublishWindowAction can bring an open one to
    * the front instead of opening a second one.
    */
   JPublishWizard publishWizard;
   JSkinPreview skinPreview = new JSkinPreview();
   /**
    * Created in init rather than here; setTexts and newProject both use it, so init creates it
    * before either runs.
    */
   public JProgressDialog progressDialog;
   /**
    * Stack label: the update checker pushes and pops its message, while other code replaces the
    * text with setText.
    */
   public JStackLabel statusBar = new JStackLabel();
   JAccountStatusPanel accountStatusPanel = new JAccountStatusPanel(JAlbumContext.getInstance());
   public JProgressSpinner progressSpinner = new JProgressSpinner();

   // Non-UI components
   public AlbumBean engine;
   /**
    * Image folder the explorer currently shows; initView rebuilds the folder tree only when the
    * directory field names a different folder, and loadProject clears it to force a rebuild.
    */
   private File editDirectory;
   /**
    * Per-build list of file errors; replaced at the start of each build, filled by the engine
    * listener's errorOccured and shown in a dialog when the build thread ends.
    */
   StringBuffer errorBuffer = new StringBuffer();
   /**
    * Its selected file doubles as the current project file: null means no saved project, which
    * disables Save, skips the unsaved-changes prompt and leaves the title without a project part.
    */
   public FileChooser projectChooser = ChooserFactory.createFileChooser(this);
   /**
    * Created on first use by addAction and then reused, keeping the folder the user last browsed.
    */
   private FileChooser addFileChooser;
   private JAlbumAdapter _adapter;

   // Various properties
   boolean exitOnClose = true;
   /**
    * While false, loadHints() does nothing; newProject clears it around its own skin selection and
    * doLoadProject clears it for real projects, so stored settings are not replaced by skin hints.
    */
   private boolean loadHints = true;
   /**
    * True while doLoadProject runs; loadHints then skips its own UI-to-engine and engine-to-UI
    * syncs because the load performs them itself.
    */
   private boolean loadingProject = false;



   /**
    * Copy-on-write list: add and remove replace it with a modified clone, so a fire loop that
    * already holds the old list is not disturbed by listeners changing.
    */
   private ArrayList jalbumListeners = new ArrayList();

   // Exposes preferencesWindow.useLayoutHints through a checkbox-like wrapper
   public DummyCheckBox useLayoutHints = new DummyCheckBox(preferencesWindow.useLayoutHints);

   /**
    * Values that hinted keys had before the last hints were applied; loadHints puts them back on
    * the next hint load when the restore-previous-settings preference is on.
    */
   private Properties previousSettings = null;

   /**
    * Hints applied last; loadHints compares them with the engine's current values to find keys the
    * user has changed since, which are then not restored.
    */
   private Properties appliedHints = null;


   /**
    * A property set with no skin key counts as plain preferences, and doLoadProject then leaves
    * hint loading enabled.
    */
   private static boolean isJustPreferences(Properties props) {
      return !props.containsKey("skin");
   }

   /**
    * Accepts folders, so the user can navigate, and files ending in the project extension; used by
    * both the project chooser and the import-settings chooser.
    */
   private FileFilter albumProjectFileFilter = new javax.swing.filechooser.FileFilter() {
         public boolean accept(File file) {
            return file.isDirectory() || file.getName().endsWith(PROJECT_EXTENSION);
         }

         public String getDescription() {
            return "jAlbum Project files (*" + PROJECT_EXTENSION + ")";
         }
      };

   /**
    * Window events are enabled so processWindowEvent receives the close request. An engine is
    * created before init because init builds album projects from it; newProject then replaces it.
    * A null project falls back to the default settings file when that exists. Any exception is
    * only printed, leaving the frame as far as it got.
    */
   public JAlbumFrame(File projectFile) {
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);

      try {
         engine = new AlbumBean();
         context.setEngine(engine);

         init();

         if (projectFile == null && JAlbumFrame.defaultProjectFile.exists()) {
            projectFile = JAlbumFrame.defaultProjectFile;
         }

         File myAlbums = new File(cfg.getMyAlbumsLocation());
         if (myAlbums.exists()) {
            projectChooser.setCurrentDirectory(myAlbums);
         }

         newProject(projectFile);

         if (preferencesWindow.checkForUpdates.isSelected()) {
            checkForUpdates(true);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Packing the frame is redirected to the settings window; packThis packs the frame itself.
    */
   public void pack() {
      settingsWindow.pack();
   }

   /**
    * With remembered bounds, a positive size is restored and a negative one, stored by doExit as
    * -1 for a maximized frame, maximizes again; a zero size keeps the packed size. Without
    * remembered bounds the frame is sized from the screen.
    */
   public void packThis() {
      super.pack();
      if (preferencesWindow.rememberWindowBounds.isSelected()) {
         Rectangle r = preferencesWindow.windowBounds;
         if (r.width > 0 && r.height > 0) {
            setBounds(r);
         } else if (r.width < 0 || r.height < 0) {
            setExtendedState(Frame.MAXIMIZED_BOTH);
         }
      } else {
         optimizeFrameSize(this);
      }
   }

   /**
    * Sizes the frame from the screen and centres it; the packed size only matters when it already
    * lies inside the allowed height range.
    */
   private static void optimizeFrameSize(JFrame frame) {
      Dimension frameSize = frame.getSize();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      // Height is pushed into the range screen/1.6 to screen/1.15 with a floor of 540 in between;
      // the upper bound is checked last so it wins on short screens. On a 1920x1080 screen a
      // packed height of 400 becomes 675 (1080/1.6) and passes both later checks.
      if (frameSize.height < screenSize.height / 1.6) {
         frameSize.height = (int) (screenSize.height / 1.6);
      }

      if (frameSize.height < 540) { // if too small
         frameSize.height = 540;
      }

      if (frameSize.height > screenSize.height / 1.15) {
         frameSize.height = (int) (screenSize.height / 1.15);
      }

      // Portrait screens (width smaller than height) use 1/1.25 = 0.8 instead, giving a frame
      // taller than wide.
      float aspect = 1.25f;

      if (screenSize.width < screenSize.height) { // if turned vertical
         aspect = 1 / aspect;
      }

      // Width is 30 pixels plus height times the aspect. For height 675 on 1920x1080 that is 30 +
      // 843.75 = 873, and the frame is placed at ((1920-873)/2, (1080-675)/2) = (523, 202).
      frameSize.width = (int) (30 + frameSize.height * aspect);
      if (frameSize.width > screenSize.width) {
         frameSize.width = screenSize.width;
      }

      if (frameSize.height > screenSize.height) {
         frameSize.height = screenSize.height;
      }

      frame.setSize(frameSize);
      frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
   }

   /**
    * Puts the notification into the explorer in its lowered state, then runs the roll-up animation
    * on its own thread so the caller is not blocked; returns the component it replaced.
    */
   public JComponent showNotification(JNotification notification) {
      notification.jumpDown();
      notification.setVisible(true);
      JComponent old = albumExplorer.setNotification(notification);
      new Thread("animator") {
         public void run() {
            notification.rollUp();
         }
      }.start();
      return old;
   }

   /**
    * For the project file /data/Albums/Trip/jalbum-settings.jap the title gets " [Albums/Trip]";
    * another file name such as other.jap gives " [Albums/Trip/other.jap]", and an open editor adds
    * " - " and the edited object's name. An invalid license adds the unlicensed note before the
    * project part.
    */
   public void setTitle() {
      String title = Msg.get("ui.windowTitle");
      if (!context.getLicenseManager().isLicenseValid()) {
         title += " (" + Msg.get("ui.unlicensed") + ")";
      }
      File f = projectChooser.getSelectedFile();
      if (f != null) {
         f = new File(f.getAbsolutePath());
         title += " [";
         File parent = f.getParentFile();
         String projectFileName = "";
         if (!f.getName().equals(PROJECT_FILE_NAME)) {
            projectFileName = File.separatorChar + f.getName();
         }

         // A project in a folder directly under a root has no grandparent, so only its folder name
         // is shown.
         if (parent.getParentFile() == null) {
            title += parent.getName() + projectFileName + "]";
         } else {
            title += parent.getParentFile().getName() + File.separatorChar
                  + parent.getName() + projectFileName + "]";
         }

         // Show the name of the object being edited
         if (albumExplorer.editor.isVisible()) {
            title += " - " + albumExplorer.editor.getAO().getName();
         }

      }
      setTitle(title);
   }

   /**
    * Returns true when the caller may go on and drop the current settings. The prompt appears only
    * with warnings on, a snapshot present, a project file selected and settings that differ. Yes
    * saves and the save result decides; No continues; Cancel or closing the dialog stops.
    * Exceptions are printed and treated as permission to continue.
    */
   boolean askProjectSave(String title) {
      try {
         if (!preferencesWindow.showWarnings.isSelected()) {// do we annoy people or not?
            return true;
         }
         // UI edits are pushed into the engine first, because the comparison reads the engine
         // rather than the UI.
         ui2Engine();
         Properties currentProjectSettings = getProjectSettings();

         if (cleanProjectSettings == null
               || projectChooser.getSelectedFile() == null// Only if current project exist should we test for savedness
               || arePropertiesEqual(currentProjectSettings, cleanProjectSettings)) {
            return true;
         } else {
            int answer = JOptionPane.showConfirmDialog(this,
               Msg.get("ui.saveChangesToProjectQuestion"), title, JOptionPane.YES_NO_CANCEL_OPTION);
            boolean saveProject;
            switch (answer) {
               case JOptionPane.YES_OPTION:
                  saveProject = saveProject(false);
                  break;
               case JOptionPane.NO_OPTION:
                  return true;
               default:
                  return false;
            }

            return saveProject;
         }
      } catch (Exception ex) {
         ex.printStackTrace(System.err);
      }
      return true;
   }


   // Return true if the two property lists are equal
   private boolean arePropertiesEqual(Properties a, Properties b) {
      if (!a.equals(b)) {
         if (cfg.isDebugMode()) {
            System.out.println("Project differences:");
            for (Iterator it = a.keySet().iterator(); it.hasNext();) {
               Object key = it.next();
               if (!b.containsKey(key)) {
                  System.out.println("Missing " + key + " in second property set");
               } else if (!a.get(key).equals(b.get(key))) {
                  System.out.println("Key " + key + ": " +
                     a.get(key) + " != " + b.get(key));
               }
            }
            for (Iterator it = b.keySet().iterator(); it.hasNext();) {
               Object key = it.next();
               if (!a.containsKey(key)) {
                  System.out.println("Missing " + key + " in first property set");
               }
            }
         }
         return false;
      } else {
         return true;
      }
   }

   /**
    * @return Returns true if user wants to stop currently running shares
    */
   boolean askStopSharing() {
      if (shareWindow.shareBean.isRunning() &&
            shareWindow.shareBean.getShares().size() != 0) {
         int answer = JOptionPane.showConfirmDialog(this,
            Msg.get("ui.activeSharesWarning"),
            Msg.get("ui.exitMenu"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE);
         if (answer == JOptionPane.YES_OPTION) {
            return true;
         } else {
            return false;
         }
      }
      return true;
   }

   /**
    * Calls into components built by init, including progressDialog, so it must run after they
    * exist. The window title is reset to the plain title, without license or project parts, until
    * setTitle() runs again.
    */
   void setTexts() {
      setTitle(Msg.get("ui.windowTitle"));
      frameMenus.setTexts();
      toolBars.setTexts();
      albumExplorer.setTexts();
      shareWindow.setTexts();
      mainSettingsPanel.setTexts();
      settingsWindow.setTexts();

      preferencesWindow.setTitle(Msg.get("ui.prefsPanel"));
      settingsWindow.setTitle(Msg.get("ui.albumSettingsTitle"));
      console.setTitle(Msg.get("ui.consoleMenu"));

      progressDialog.setTitle(Msg.get("ui.generatingAlbumInfo"));
      statusBar.setText("");
   }

   /**
    * Tabs are found by the component's name, so the name changes together with the title to keep
    * later lookups by the new name working; a name with no tab does nothing.
    */
   private void renameTab(JTabbedPane tabs, JComponent comp, String newName) {
      int index = tabs.indexOfTab(comp.getName());
      if (index != -1) {
         tabs.setTitleAt(index, newName);
         comp.setName(newName);
      }
   }

   /**
    * Synchronized together with addJAlbumListener so two concurrent changes cannot each clone the
    * same list and lose the other's edit.
    */
   public synchronized void removeJAlbumListener(JAlbumListener listener) {
      if (jalbumListeners.contains(listener)) {
         ArrayList list = jalbumListeners == null ? new ArrayList(2) : (ArrayList) jalbumListeners.clone();
         list.remove(listener);
         jalbumListeners = list;
      }
   }

   /**
    * A listener already present is ignored, so each one receives each event once.
    */
   public synchronized void addJAlbumListener(JAlbumListener listener) {
      if (!jalbumListeners.contains(listener)) {
         ArrayList list = jalbumListeners == null ? new ArrayList(2) : (ArrayList) jalbumListeners.clone();
         list.add(listener);
         jalbumListeners = list;
      }
   }

   /**
    * The iterator is taken from the list current when the loop starts; a listener added or removed
    * during dispatch only affects later events. Listeners run on whatever thread calls the fire
    * method.
    */
   protected void fireSkinUIDisplayed(JAlbumEvent e) {
      for (Iterator it = jalbumListeners.iterator(); it.hasNext();) {
         JAlbumListener listener = (JAlbumListener) it.next();
         listener.skinUIDisplayed(e);
      }
   }

   protected void fireSkinUIHidden(JAlbumEvent e) {
      for (Iterator it = jalbumListeners.iterator(); it.hasNext();) {
         JAlbumListener listener = (JAlbumListener) it.next();
         listener.skinUIHidden(e);
      }
   }

   protected void fireStyleChanged(JAlbumEvent e) {
      for (Iterator it = jalbumListeners.iterator(); it.hasNext();) {
         JAlbumListener listener = (JAlbumListener) it.next();
         listener.styleChanged(e);
      }
   }

   protected void fireSkinChanged(JAlbumEvent e) {
      for (Iterator it = jalbumListeners.iterator(); it.hasNext();) {
         JAlbumListener listener = (JAlbumListener) it.next();
         listener.skinChanged(e);
      }
   }



   /**
    * Fired on the calling thread from doMakeAlbum before the build thread starts, whereas the
    * finished event is fired from the build thread's finally block.
    */
   protected void fireAlbumCreationStarted(JAlbumEvent e) {
      for (Iterator it = jalbumListeners.iterator(); it.hasNext();) {
         JAlbumListener listener = (JAlbumListener) it.next();
         listener.albumCreationStarted(e);
      }
   }

   protected void fireAlbumCreationFinished(JAlbumEvent e) {
      for (Iterator it = jalbumListeners.iterator(); it.hasNext();) {
         JAlbumListener listener = (JAlbumListener) it.next();
         listener.albumCreationFinished(e);
      }
   }

   /**
    * Builds the UI once from the constructor: console redirection first, so later output is
    * captured, then recent projects, icons, the runtime check, the progress dialog, texts, menu
    * bar, explorer layout, settings tabs and status bar, and finally the optional share server
    * start.
    */
   private void init() throws Exception {
      initConsole();
      // Load recent projects
      AlbumObjectFactory factory = new AlbumObjectFactory(engine);
      // Each recent project is added to the album manager; one that cannot be read is skipped and
      // reported only in debug mode, so a stale entry does not stop startup.
      for (File f : frameMenus.fileMenuRecentFilesMenu.getFiles()) {
         try {
            albumExplorer.albumManager.addAlbumProject(new AlbumProject(f, factory));
         } catch (IOException ex) {
            if (cfg.isDebugMode()) {
               System.err.println("Can't list album project " + f);
            }
         }
      }
      albumExplorer.albumManager.refresh();

      // Instantiate skin preview feature
      setGlassPane(skinPreview);

      // The multi-image icon call does not exist on older runtimes, so NoSuchMethodError falls
      // back to the single icon; on macOS no window icon is set here at all.
      if (!Platform.isMac()) {
         try {
            // Available in JDK1.6
            setIconImages(icons.getWindowIcons());

         } catch (NoSuchMethodError ex) {
            setIconImage(icons.windowIcon.getImage());
         }
      }

      // Require Java 1.5 or later
      if (System.getProperty("java.version").compareTo("1.5") < 0) {
         // The runtime version check is a plain string comparison of the java.version property
         // against "1.5"; when it is lower the user gets an error dialog and the process exits
         // with status 20.
         JOptionPane.showMessageDialog(this,
            Msg.get("ui.javaVersionError", "1.5"), "jAlbum", JOptionPane.ERROR_MESSAGE);
         System.exit(20);
      }

      // Create a progress dialog which is used when making albums
      progressDialog = new JProgressDialog(this, "", true);

      // progressDialog was created just above because setTexts sets its title.
      setTexts();

      setJMenuBar(frameMenus.mainMenuBar);
      projectChooser.setFileFilter(albumProjectFileFilter);

      JPanel contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(new BorderLayout());

      // The toolbars go at the top of the explorer's left and right panels rather than into the
      // frame itself, so each lines up with its own panel.
      albumExplorer.leftPanel.add(toolBars.getLeftToolBar(), BorderLayout.NORTH);
      albumExplorer.rightPanel.add(toolBars.getMainToolBar(), BorderLayout.NORTH);
      contentPane.add(albumExplorer, BorderLayout.CENTER);

      // Default tabs are added only after the status panel's components and the explorer are in
      // place in the content pane.
      settingsWindow.populateWithDefaultTabs();

      contentPane.add(createStatusPanel(), BorderLayout.SOUTH);

      // Automatically start web server if such a configuration has been saved
      if (shareWindow.shareBean.isAutoStart()) {
         // Auto-start runs the share window's start action on a daemon thread, so startup does not
         // wait for the server and the thread cannot keep the process alive on exit.
         Thread t = new Thread("Web server launcher thread") {
            public void run() {
               shareWindow.startAction.actionPerformed(null);
            }
         };
         t.setDaemon(true);
         t.start();
      }
   }

   /**
    * Status bar layout: the spinner on the left, the stack label in the middle and a hidden
    * account panel on the right, wrapped in a panel carrying the status bar border.
    */
   private JPanel createStatusPanel() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(0, 6, 2, 18));

      panel.add(progressSpinner, BorderLayout.WEST);
      progressSpinner.setHidden(true);
      progressSpinner.setBorder(
         BorderFactory.createEmptyBorder(0, 0, 0, 2)
         );

      statusBar.setFont(new Font("SansSerif", Font.PLAIN, 11));
      panel.add(statusBar, BorderLayout.CENTER);

      // The help button's preferred height is pinned to 20 pixels so it does not make the status
      // bar taller; its width is computed as usual.
      JButton helpButton = new JButton(actions.helpAction) {
         public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            dim.height = 20;
            return dim;
         }
      };
      helpButton.setBorderPainted(false);
      helpButton.setContentAreaFilled(false);
      helpButton.setFocusable(false);
      helpButton.setRolloverEnabled(true);
      helpButton.setRolloverIcon(Icons.getIcon("big.help"));


      JPanel eastPanel = new JPanel(new BorderLayout());
      // Starts hidden, so the account area takes no visible space until other code shows it.
      accountStatusPanel.setVisible(false);

      eastPanel.add(accountStatusPanel, BorderLayout.CENTER);



      panel.add(eastPanel, BorderLayout.EAST);

      JPanel containingPanel = new JPanel(new BorderLayout());
      containingPanel.setBorder(JAlbumBorders.createStatusbarBorder());
      containingPanel.add(panel, BorderLayout.CENTER);


      return containingPanel;
   }

   /**
    * Redirects System.out and System.err to the console; in debug mode they also keep
    * writing to the original streams.
    */
   private void initConsole() {
      if (cfg.isDebugMode()) {
         System.setOut(new DualPrintStream(System.out, console.getPrintStream()));
         System.setErr(new DualPrintStream(System.err, console.getPrintStream()));
      } else {
         System.setOut(console.getPrintStream());
         System.setErr(console.getPrintStream());
      }

      // Adds a console handler to the application logger. The banner below is written through
      // log(), which prints to System.out and so lands in the console window just redirected.
      JAlbum.logger.addHandler(new ConsoleHandler());
      log("jAlbum " + AlbumBean.getInternalVersion() + " system console.");
      log("This section captures debug prints sent to System.out and System.err");
      log("The top section evaluates BeanShell expressions (interpreted Java)");
      // The shortcut label is built from the platform's menu shortcut modifier, for example Ctrl
      // on Windows or the Command key on macOS.
      log("Press " + KeyEvent.getKeyModifiersText(Toolkit.getDefaultToolkit().
         getMenuShortcutKeyMask()) + "+E to evaluate an expression. "
            + "(Evaluates selected text if selection is active)");
      log("You have access to the basic jAlbum implicit objects such as engine and window");
      log("\nSample expressions:");
      log("4*(3+2); // Basic calculations");
      log("engine.getSkin(); // Use of implicit object");
      log("for (int i=1; i<10; i++) System.out.println(i); // Iterations");
      log("window.messageBox(\"You can interact with any Java object\");\n");
   }

   /**
    * Points the UI at an image folder and uses the standard project file inside it: an existing
    * file is loaded, otherwise the current UI is pushed into the engine. For /data/Trip the
    * project file becomes /data/Trip/jalbum-settings.jap. Title, explorer view and enabled actions
    * are then refreshed.
    */
   public void initProject(File inputDirectory) {
      settingsWindow.directory.setText(inputDirectory.getAbsolutePath());
      File projectFile = new File(inputDirectory, PROJECT_FILE_NAME);
      this.projectChooser.setSelectedFile(projectFile);
      if (projectFile.exists()) {
         loadProject(projectFile);
      } else {
         ui2Engine();
      }

      setTitle();
      initView();
      fixUIdisabling();
   }

   /**
    * Goes through System.out, so the text reaches the console as long as initConsole has
    * redirected it.
    */
   private static void log(String s) {
      System.out.println(s);
   }

   // Show the about box
   void showAboutBox() {
      // Centres the modal about box over the frame: a 400x300 dialog over a 1000x700 frame at
      // (100, 50) lands at (400, 250).
      JAboutWindow dlg = new JAboutWindow(this);
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = getSize();
      Point loc = getLocation();
      dlg.setLocation(((frmSize.width - dlgSize.width) / 2) + loc.x,
         ((frmSize.height - dlgSize.height) / 2) + loc.y);
      dlg.setModal(true);
      dlg.setVisible(true);
   }

   /**
    * Nothing happens while exitOnClose is false, and with a tray icon the window is only hidden.
    * Otherwise the user can cancel at the save prompt or the sharing prompt, and plugins can veto;
    * only after all three pass are the bounds stored and the VM exited. A maximized frame is
    * stored as -1 by -1 so packThis maximizes it again.
    */
   public void doExit() {
      if (exitOnClose) {

         if (shareWindow.trayIcon != null) {
            setVisible(false);
            return;
         }

         if (!askProjectSave(Msg.get("ui.exitMenu"))) {
            return;
         }

         if (!askStopSharing()) {
            return;
         }

         if (PluginManager.onExit()) {
            if (preferencesWindow.rememberWindowBounds.isSelected()) {
               Rectangle bounds = getBounds();
               if (getExtendedState() == MAXIMIZED_BOTH) {
                  bounds.width = -1;
                  bounds.height = -1;
               }
               preferencesWindow.windowBounds = bounds;
               preferencesWindow.savePreferences();
            }
            System.exit(0);
         }
      }
   }

   // Overridden so we can exit when window is closed
   protected void processWindowEvent(WindowEvent e) {
      // Closing events are not passed on, so Swing's default close handling never runs and doExit
      // alone decides; all other window events go through normally.
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         doExit();
      } else {
         super.processWindowEvent(e);
      }
   }

   void doMakeAlbum() {
      doMakeAlbum(null);
   }

   /**
    * A null argument runs the engine's smart build; true or false force makeAlbum with
    * appendImages set, which makeChangesAction and makeAllAction use. The old output directory is
    * read before ui2Engine, so a change made in the UI can be detected below.
    */
   void doMakeAlbum(Boolean appendImages) {
      File oldOutputDir = engine.getInterpretedOutputDirectory();
      ui2Engine();
      File imageDir = new File(engine.getDirectory());
      File outputDir = engine.getInterpretedOutputDirectory();
      // The user is warned only when all of these hold: the output folder differs from the image
      // folder, IO.isSubdirectoryOf(imageDir, outputDir) is false, and originals are linked rather
      // than copied. With warnings switched off, res stays OK and the build goes ahead.
      if (!imageDir.equals(outputDir) && !IO.isSubdirectoryOf(imageDir, outputDir)
         && (settingsWindow.isLinkOriginals() || settingsWindow.isLinkOriginalsViaScaled()) && !settingsWindow.
            isCopyOriginals()) {
         int res = OK;
         if (preferencesWindow.showWarnings.isSelected()) {
            res = messageBox(Msg.get(
               "ui.externalLinksWarning"),
               OK | CANCEL | WARNING, Msg.get("ui.makeAlbum")
               );
         }
         if (res != OK) {
            return;
         }
      }

      // A changed output folder always needs confirmation, whatever the warning setting. Any
      // answer other than OK cancels the build.
      if (!outputDir.equals(oldOutputDir)) {
         int res = messageBox(Msg.get("ui.makeAlbumInfo", outputDir),
            OK | CANCEL, Msg.get("ui.makeAlbum"));

         if (res != OK) {
            return;
         }
      }

      // Build setup is serialized with application initialization through this shared monitor; the
      // method returns once the thread is started, so the lock is held only while the build is set
      // up.
      synchronized (JAlbum.initializedOkMonitor) {
         try {

            Tracer.getInstance().trace("make album", "skin:" + engine.getSkin(), "style:" + engine.getStyle());

            SignInManager manager = SignInManager.getInstance();
            // The signed-in user's name is handed to the engine, and signed-out builds get null,
            // so a name from an earlier session does not linger.
            if (manager.isSignedIn()) {
               engine.setUserName(manager.getUserName());
            } else {
               engine.setUserName(null);
            }

            if (appendImages != null) { // override to ensure that user setting will be overridden
               engine.setAppendImages(appendImages.booleanValue());
            }

            // On single-core machines the engine's own core count is left as it is.
            if (Runtime.getRuntime().availableProcessors() > 1) { // Only override if we have multiple cores
               engine.setCpuCores(((Integer) preferencesWindow.cpuCores.getSelectedItem()).intValue());
            }

            fireAlbumCreationStarted(new JAlbumEvent(this));

            // Make album in another thread, that way we don't hold the event queue
            if (processThread == null) {
               // The worker runs the build, then ends the progress dialog as the preference says,
               // either hiding it or switching it to its finished state. It clears processThread
               // itself on success and on failure, so the next request starts a fresh build.
               processThread = new Thread() {
                     public void run() {
                        try {
                           try {
                              // A new buffer per build, so errors from an earlier build are not
                              // shown again.
                              errorBuffer = new StringBuffer();
                              Stopwatch timer = new Stopwatch("Make album");
                              progressSpinner.workStarted();
                              timer.start();

                              // makeAlbum honours the appendImages value set above; smartMakeAlbum
                              // is used when the caller gave no choice.
                              if (appendImages != null) {
                                 engine.makeAlbum();
                              } else {
                                 engine.smartMakeAlbum();
                              }

                              System.out.println(timer);
                              if (preferencesWindow.closeProgressDialog.isSelected()) {
                                 progressDialog.setVisible(false);
                              } else {
                                 progressDialog.setDialogToFinishedState();
                              }
                              processThread = null;
                           } catch (Throwable t) {
                              processThread = null;

                              // Don't register aborted operations
                              if (!(t instanceof OperationAbortedException)) {
                                 Tracer.getInstance().trace("crash", t.toString(), "action:make album", "skin:"
                                       + engine.getSkin(), "class:" + t.getClass());
                              }

                              // Rethrowing inside a nested try dispatches on the exception type:
                              // argument, encoding, folder and I/O problems show a message and a
                              // status text, aborts close the dialog, script errors get a copyable
                              // report and anything else a stack trace dialog.
                              try {
                                 throw t;
                              } catch (IllegalArgumentException ex) {
                                 // Illegal image size etc.
                                 messageBox(ex.getMessage(), ERROR);
                                 statusBar.setText(ex.getMessage());
                              } catch (UnsupportedEncodingException ex) {
                                 messageBox(Msg.get("ui.unsupportedEncodingError", engine.getTextEncoding()),
                                    ERROR);
                                 statusBar.setText(ex.toString());
                              } catch (NotADirectoryException ex) {
                                 messageBox(ex.getMessage(), ERROR);
                                 progressDialog.updateStateAndSetVisible(false);
                                 statusBar.setText(ex.getMessage());
                                 // After the folder error the settings window is opened, so the
                                 // user can correct the image or output folder directly.
                                 actions.settingsAction.actionPerformed(null);
                              } catch (IOException ex) {
                                 messageBox(ex.getMessage(), ERROR);
                                 statusBar.setText(ex.getMessage());
                              } catch (OperationAbortedException ex) {
                                 progressDialog.updateStateAndSetVisible(false);
                                 statusBar.setText(Msg.get("ui.operationAborted"));
                                 // An abort without a message only updates the status bar; one
                                 // with a message also shows it in an error dialog.
                                 if (ex.getMessage() != null) {
                                    JOptionPane.showMessageDialog(JAlbumFrame.this,
                                       ex.getMessage(),
                                       Msg.get("ui.operationAborted"),
                                       JOptionPane.ERROR_MESSAGE);
                                 }
                              } catch (ElementException ex) {
                                 Debug.showCopyableError(JAlbumFrame.this, ex, Msg.get("ui.scriptingError"));
                              } catch (Throwable t2) {
                                 Debug.showStackTraceDialog(JAlbumFrame.this, t2);
                              }
                           }
                        } finally {
                           // Runs even after an error: the spinner stops and listeners are told
                           // the build ended, on this worker thread.
                           progressSpinner.workDone();
                           fireAlbumCreationFinished(new JAlbumEvent(this));

                           // When ending this thread always reload project config from engine as
                           // direcories and name may have changed, etc.
                           try {
                              // invokeAndWait holds the worker until the UI has been refreshed, so
                              // the error dialog below appears only after the sync; an interrupt
                              // or a failure in the sync is printed and the thread carries on.
                              SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                       // This call makes sure that album directories are set as well.
                                       engine2UI(true);
                                       directorySelected(); // Reenable directory dependent buttons
                                    }
                                 });
                           } catch (InterruptedException ex) {
                              ex.printStackTrace(System.err);
                           } catch (InvocationTargetException ex) {
                              ex.printStackTrace(System.err);
                           }

                        }

                        // Now show errors, if any
                        if (errorBuffer.length() > 0) {
                           // Collected per-file errors are shown in a read-only, scrollable text
                           // area; the dialog is opened from the worker thread.
                           JScrollPane sp = new JScrollPane();
                           JTextArea ta = new JSmartTextArea(errorBuffer.toString());
                           ta.setEditable(false);
                           sp.getViewport().add(ta, null);
                           JOptionPane.showMessageDialog(JAlbumFrame.this,
                              sp, Msg.get("ui.errorsDuringAlbumGeneration"),
                              JOptionPane.WARNING_MESSAGE);
                        }
                     }
                  };

               // Low priority keeps the UI responsive during the build; as a daemon the thread
               // does not hold up System.exit.
               processThread.setPriority(Thread.MIN_PRIORITY);
               processThread.setDaemon(true); // Make sure the thread doesn't keep us from exiting
               // The abort flag is cleared before the thread starts, so an earlier abort does not
               // stop the new build. The dialog was created modal in init, so showing it blocks
               // here until it is hidden, which is why the thread is started first.
               progressDialog.abort = false;
               processThread.start();
               progressDialog.updateStateAndSetVisible(true);
            } else {
               // A second request while a build runs lands here and clears processThread; the
               // engine listener sees null at the next image event and aborts the running build,
               // so the same action both starts and cancels a build.
               processThread = null;
            }
         } catch (BeanBinderException ex) {
            // Binding errors get the detailed error dialog, other runtime errors the friendlier
            // one; in both cases no build thread is started.
            Debug.showErrorDialog(this, ex);
         } catch (RuntimeException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
         }

      }
   }

   /**
    * Used to visually disable components in certain views
    */
   private static void enableComponents(JComponent comp, boolean enable) {
      comp.setEnabled(enable);
      Component[] components = comp.getComponents();
      for (int i = 0; i < components.length; i++) {
         if (components[i] instanceof JComponent) {
            enableComponents((JComponent) components[i], enable);
         }
      }
   }

   /**
    * Both a skin and a style must be selected; otherwise the preview is left unchanged.
    */
   void setPreviewImage() {
      String skin = mainSettingsPanel.getSelectedSkin();
      String style = mainSettingsPanel.getSelectedStyle();
      if (skin == null || style == null) {
         return;
      }
      setPreviewImage(skin, style);
   }

   /**
    * Looks first for a style-specific picture in the skin's styles folder, named after the style's
    * base name with .jpg, then for the skin's general preview.jpg, and shows a text placeholder
    * when neither exists.
    */
   void setPreviewImage(String skin, String style) {
      File skinDir = cfg.chainedSkinsDir.getFile(skin);
      File f = new File(skinDir, "styles/" + IO.baseName(style) + ".jpg");
      if (!f.exists()) {
         // Try for general skin preview picture
         f = new File(skinDir, "preview.jpg");
      }

      if (f.exists()) {
         skinPreview.setImage(f);
      } else {
         skinPreview.setText(Msg.get("ui.noPreviewAvailable"));
      }
   }

   /**
    * A missing file is ignored. Script errors are traced, shown in a copyable dialog and printed;
    * an abort only updates the status bar; any other exception is traced and shown in an error
    * dialog. Nothing is rethrown.
    */
   void executeScript(File f) {
      if (f.exists()) {
         try {
            engine.processBeanShellFile(f);
         } catch (ElementException ex) {
            Tracer.getInstance().trace("crash", ex.toString(), "action:load skin", "skin:" + engine.getSkin(), "class:"
                  + ex.getClass());
            Debug.showCopyableError(this, ex, Msg.get("ui.scriptingError"));
            ex.printStackTrace(System.out);
         } catch (OperationAbortedException ex) {
            statusBar.setText(Msg.get("ui.operationAborted"));
         } catch (Exception ex) {
            Tracer.getInstance().trace("crash", ex.toString(), "action:load skin", "skin:" + engine.getSkin(), "class:"
                  + ex.getClass());
            Debug.showErrorDialog(this, ex);
         }
      }
   }

   /**
    * Delegates to the settings window, which tracks whether the skin's own settings panel is
    * showing.
    */
   public boolean isSkinUISelected() {
      return settingsWindow.isSkinUISelected();
   }

   /**
    * Set the UI to the specified UI. This method removes any previous UI.
    * @param ui the user interface component
    */
   public void setSkinUI(final ControlPanel ui) {
      // Runs directly on the event thread; from any other thread it waits for the event thread to
      // install the UI, and a failed wait is wrapped in a RuntimeException.
      if (SwingUtilities.isEventDispatchThread()) {
         settingsWindow.setSkinUI(ui);
      } else {
         try {
            SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                     settingsWindow.setSkinUI(ui);
                  }
               });
         } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
         } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
         }
      }
   }

   /**
    * Takes the snapshot from the engine as it stands; callers sync the UI into the engine first so
    * the snapshot matches what the user sees. Failures are wrapped in a RuntimeException.
    */
   void markAsClean() {
      try {
         cleanProjectSettings = getProjectSettings();
      } catch (Exception ex) {
         throw new RuntimeException(ex);

      }
   }

   /**
    * Updates the clean state of the project so that changes in skin specific data
    * do not affect the saveness of the current project.
    */
   void markSkinAsClean() {
      // With a snapshot present, every key starting with skin. is removed and the current skin UI
      // values are added back, so only non-skin differences still count as unsaved. Without a
      // snapshot a full one is taken, which already holds the skin values, so adding them again
      // changes nothing.
      if (cleanProjectSettings != null) {
         for (Iterator it = cleanProjectSettings.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (((String) e.getKey()).startsWith("skin.")) {
               it.remove();
            }
         }
      } else {
         try {
            cleanProjectSettings = getProjectSettings();
         } catch (Exception ex) {
            throw new RuntimeException(ex);
         }

      }
      addSkinVariables(cleanProjectSettings);
   }

   /**
    * Starts over with a fresh engine, which the context, the progress dialog and a status listener
    * are attached to, then either loads the given file or applies the default skin's hints and
    * takes a clean snapshot. Returns false only when the user cancels the save prompt.
    */
   public boolean newProject(File projectFile) {

      // The prompt is titled as a new project when resetting to the default file and as opening
      // one otherwise.
      if (!askProjectSave(JAlbumFrame.defaultProjectFile.equals(projectFile) ? Msg.get("ui.newProjectMenu") : Msg.get(
         "ui.openProjectMenu"))) {
         return false;
      }

      engine = new AlbumBean();
      context.setEngine(engine);
      engine.addAlbumBeanListener(progressDialog);

      // Bridges engine progress to the status bar and doubles as the cancellation check for
      // builds.
      engine.addAlbumBeanListener(new AlbumBeanListener() {
            public void imageProcessingStarted(AlbumBeanEvent e) {
               statusBar.setText(Msg.get("ui.albumGenerationProgress",
                  new Object[]{new Integer(e.imageNum), new Integer(e.imageSum), e.directory
                  }));

               // A null processThread means the build was cancelled from doMakeAlbum, so the
               // engine is told to abort here.
               if (processThread == null) {
                  e.abortProcessing();
                  statusBar.setText(Msg.get("ui.processingAborted"));
               }
            }

            public void imageProcessingFinished(AlbumBeanEvent e) {
               statusBar.setText(Msg.get("ui.albumGenerationProgress", new Object[]{
                  new Integer(e.imageNum), new Integer(e.imageSum), e.directory
               }) + Msg.get("ui.albumGenerationDone"));

               if (processThread == null) {
                  e.abortProcessing();
                  statusBar.setText(Msg.get("ui.processingAborted"));
               }
            }

            // In debug mode runtime exceptions are rethrown to surface them. Otherwise the first
            // failure adds a header line and each failure adds a line such as "IMG_1.jpg:
            // message"; runtime exceptions and those without a message use toString so the type is
            // shown.
            public void errorOccured(Throwable t, File f) {
               if (t instanceof RuntimeException && cfg.isDebugMode()) {
                  throw (RuntimeException) t;
               }
               if (errorBuffer.length() == 0) {
                  errorBuffer.append(Msg.get("ui.fileProcessingError") + "\n");
               }
               String msg = t.getMessage();
               if (msg == null || t instanceof RuntimeException) {
                  msg = t.toString();
               }
               errorBuffer.append(f.getName() + ": " + msg + "\n");
            }
         });

      // The style list is filled from the new engine's skin, so it matches the skin before any
      // project is loaded.
      File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
      fillCombo(mainSettingsPanel.style, new File(skinDir, "styles"), new StyleFileFilter());

      // Clearing the selection means there is no current project file until a real project loads;
      // the title is refreshed to match.
      projectChooser.setSelectedFile(null);
      setTitle();

      if (projectFile != null) {
         doLoadProject(projectFile);
      } else {

         // With no project, the engine's skin is selected with hint loading off so the selection
         // does not trigger it, the engine is shown in the UI, hints for that skin are then
         // applied once explicitly, and the result is synced back and taken as the clean snapshot.
         try {
            // Set own skin property and then apply hints if no project is to be loaded
            loadHints = false;
            try {
               mainSettingsPanel.skin.setSelectedItem(engine.getSkin());
               engine2UI();
            } finally {
               loadHints = true;
            }
            loadHints();

            ui2Engine();
            cleanProjectSettings = getProjectSettings();
         } catch (Exception ex) {
            ex.printStackTrace(System.err);
         }
      }
      // The intro text is shown only when no update check is running, so it does not cover that
      // check's status text.
      if (updateCheckerThread == null || !updateCheckerThread.isAlive()) {
         statusBar.setText(Msg.get("ui.introInfo"));
      }
      return true;
   }

   /**
    * Closing resets to the default settings file when it exists, or to a blank engine; the save
    * prompt in newProject can cancel it.
    */
   public boolean closeProject() {
      Tracer.getInstance().trace("close project");
      return newProject(defaultProjectFile.exists() ? defaultProjectFile : null);
   }

   /**
    * Both overloads delegate to JAlbumUtilities, one for a plain folder and one for a chained
    * directory.
    */
   static void fillCombo(JComboBox combo, File dir, java.io.FileFilter filter) {
      JAlbumUtilities.fillCombo(combo, dir, filter);
   }

   static void fillCombo(JComboBox combo, ChainedDirectory dir, java.io.FileFilter filter) {
      JAlbumUtilities.fillCombo(combo, dir, filter);
   }

   /**
    * Saves to the current project file unless there is none or alwaysSaveAs is set, in which case
    * the save dialog chooses the file; a cancelled dialog returns false.
    */
   boolean saveProject(boolean alwaysSaveAs) {
      if (!alwaysSaveAs && projectChooser.getSelectedFile() != null) {
         return saveProject(projectChooser.getSelectedFile());
      } else {
         int returnVal = projectChooser.showSaveDialog(this);
         if (returnVal == JFileChooser.APPROVE_OPTION) {
            return saveProject(projectChooser.getSelectedFile());
         } else {
            return false;
         }
      }
   }

   /**
    * Does nothing unless the directory field names an existing folder; a project file inside that
    * folder is then loaded, with the usual save prompt.
    */
   public void scanImageDirectory() {
      File dir = new File(settingsWindow.getDirectory());
      if (!dir.isDirectory()) {
         return;
      }

      // Apply hint file from directory
      File projectFile = new File(dir, PROJECT_FILE_NAME);
      if (projectFile.exists()) {
         loadProject(projectFile);
      }
   }

   /**
    * Returns a set containing all keys that have changed between two property sets.
    * The two sets _should_ have identical keys.
    * The set returnes contains all the keys that has changed and are in "before".
    * @param before Old set of properties. Can be null. Will not be modified.
    * @param after New set of properties. Will not be modified
    * @return set of keys that has changed between "before" and "after".
    */
   private Set getChangedKeys(Properties before, Properties after) {
      Set changedKeys = new HashSet();
      if (before == null) {
         return changedKeys;
      }

      for (Iterator it = before.keySet().iterator(); it.hasNext();) {
         String key = (String) it.next();
         // A key missing from after gives null, which never equals the old value, so it counts as
         // changed. Example: before thumbSize=100 and after thumbSize=120 yields {thumbSize}.
         if (!before.getProperty(key).equals(after.getProperty(key))) {
            changedKeys.add(key);
         }
      }
      return changedKeys;
   }

   /**
    * Returns a copy of a properties list filtered for only the keys in the specified set.
    * @param allSettings set or properties (values in this can differ from those in keysToKeep) Not modified.
    * @param keysToKeep Set of keys (Strings) to be kept. Should not be larger than allSettings. Not modified.
    * @return A filtered property list that contains the values from allSettings of the keys specified in keysToKeep.
    */
   private Properties filterProperties(Properties allSettings, Set keysToKeep) {
      Properties filtered = new Properties();
      for (Iterator it = keysToKeep.iterator(); it.hasNext();) {
         String key = (String) it.next();
         // Keys absent from allSettings are left out, so the result can hold fewer keys than
         // keysToKeep.
         if (allSettings.containsKey(key)) {
            filtered.put(key, allSettings.get(key));
         }
      }
      return filtered;
   }

// Load hints from current skin
   void loadHints() {
      if (preferencesWindow.useLayoutHints.isSelected() && loadHints) {
         try {
            // Sync ui to bean before applying hints

            if (!loadingProject) {// since this is already done in the project load.
               ui2Engine();
            }
            // Restore settings that were overridden by previously applied hints
            if (preferencesWindow.restorePreviousSettings.isSelected() && previousSettings != null) {
               // Keys the user changed after the last hints were applied are dropped from the
               // restore set. If hints set thumbSize=100 and the user then chose 120, thumbSize is
               // left at 120 instead of going back to its pre-hint value.
               Set changedKeys = getChangedKeys(appliedHints, BeanBinder.getProperties(engine));

               for (Iterator it = changedKeys.iterator(); it.hasNext();) {
                  String key = (String) it.next();
                  previousSettings.remove(key);
               }
               BeanBinder.setProperties(engine, previousSettings);
            }

            // Hints come from the skin folder of the skin now selected in the main panel, which
            // can differ from the engine's skin until the next sync.
            File skinDir = cfg.chainedSkinsDir.getFile(mainSettingsPanel.getSelectedSkin());
            File hintsFile = new File(skinDir, "hints" + JAlbumFrame.PROJECT_EXTENSION);

            Properties hints = new Properties();
            if (hintsFile.exists()) {
               hints = IO.readPropertyFile(hintsFile);
            }

            // The hints may select the style whose hints are applied
            String style = hints.getProperty("style");
            // Without a style in the hints, the engine's current style picks the style hints file;
            // its entries override the skin-wide ones on equal keys.
            if (style == null) {
               style = engine.getStyle();
            }
            File styleHintsFile = new File(skinDir, "styles/" + IO.baseName(style) + JAlbumFrame.PROJECT_EXTENSION);
            if (styleHintsFile.exists()) {
               Properties styleHints = IO.readPropertyFile(styleHintsFile);
               hints.putAll(styleHints);
            }

            // Reset all filters before applying the new hints
            for (Iterator it = engine.getUserVariables().entrySet().iterator(); it.hasNext();) {
               Map.Entry e = (Map.Entry) it.next();
               if (((String) e.getKey()).startsWith("filter")) {
                  it.remove();
               }
            }

            // The current engine values of every hinted key are kept before the hints are applied,
            // so the next hint load can put them back.
            if (preferencesWindow.restorePreviousSettings.isSelected()) {
               // Save the previous settings so we can restore them later (if required)
               Properties allSettings = BeanBinder.getProperties(engine, false);
               previousSettings = filterProperties(allSettings, hints.keySet());
            }

            // Clear current skin variables
            engine.setSkinVariables(new HashMap());

            // Hints are applied on top of the cleared skin variables; keys the hints do not name
            // keep their current engine values.
            engine.setProperties(hints);

            // Keep track of hints we applied.
            appliedHints = hints;

         } catch (Exception ex) {
            // A failure shows its message in the status bar and an error dialog, and the UI is
            // still resynced in the finally block unless a project is loading.
            statusBar.setText(ex.getMessage());
            Debug.showErrorDialog(this, ex);
         } finally {
            // During a project load the caller performs engine2UI itself, so it is skipped here.
            if (!loadingProject) {
               engine2UI();
            }
         }
      }
   }

   /**
    * Returns true if the operation was successful and error free.
    */
   public boolean renameProjectDirectory(String newName) throws IOException {
      File oldImageDir = new File(settingsWindow.directory.getText());
      File oldProjectDir = getProjectDir();
      // The new folder is a sibling of the project folder with the given name. Nothing changes and
      // false is returned unless the rename succeeds and the new folder can be listed.
      File projectDir = new File(oldProjectDir.getParentFile(), newName);

      // Move project folder
      if (oldProjectDir.renameTo(projectDir) && projectDir.listFiles() != null) {

         // Image dir
         String directory = oldImageDir.getAbsolutePath();
         // Paths are rewritten by plain text replacement: renaming /data/Albums/Trip to Trip2
         // turns image folder /data/Albums/Trip/images into /data/Albums/Trip2/images, and the
         // output folder the same way.
         directory = directory.replace(oldProjectDir.getAbsolutePath(), projectDir.getAbsolutePath());
         settingsWindow.directory.setText(directory);

         // Output dir
         String outputDirectory = settingsWindow.outputDirectory.getText().replace(oldProjectDir.getAbsolutePath(),
            projectDir.getAbsolutePath());
         settingsWindow.directory.repaint();
         settingsWindow.outputDirectory.setText(outputDirectory);

         // Project file
         File oldProjectFile = projectChooser.getSelectedFile();
         File projectFile = new File(projectDir, oldProjectFile.getName());
         this.projectChooser.setSelectedFile(projectFile);
         this.frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile, projectFile);
         setTitle();

         // Fix project file
         if (projectFile.exists()) {
            // The project file on disk is rewritten with the new folders, so reopening it later
            // finds them.
            Properties props = JAlbumUtilities.importProject(IO.
               readPropertyFile(projectFile));

            props.setProperty("directory", directory);
            props.setProperty("outputDirectory", outputDirectory);
            // The remote directory is cleared both in the file and in the engine, so the renamed
            // album is not published over the old remote location.
            props.setProperty("remoteDirectory", "");
            engine.setRemoteDirectory("");

            FileOutputStream fos = new FileOutputStream(projectFile);
            try {
               props.store(fos, "jAlbum Project");
            } finally {
               fos.close();
            }
         }

         // Sync the engine with the updated UI
         ui2Engine();
         // The explorer is rebuilt because the image folder path changed.
         initView();

         return true;
      }

      return false;
   }

   /**
    * Returns true if the operation was successful and error free.
    */
   public boolean renameImageDirectory(String newImageDirectoryName) throws IOException {
      boolean sameDir = settingsWindow.directory.getText().equals(settingsWindow.outputDirectory.getText());
      File currentImageDirectory = new File(settingsWindow.directory.getText());
      File newImageDirectory = new File(currentImageDirectory.getParent(), newImageDirectoryName);
      File currentProjectFile = this.projectChooser.getSelectedFile();
      File projectFile = currentProjectFile;

      settingsWindow.directory.setText(newImageDirectory.getAbsolutePath());
      settingsWindow.directory.repaint();
      if (sameDir) {
         settingsWindow.outputDirectory.setText(newImageDirectory.getAbsolutePath());
      }

      // Only a project file stored directly in the image folder moves with it; the recent files
      // list and the title are updated to match.
      if (currentProjectFile.getParentFile().equals(currentImageDirectory)) {
         projectFile = new File(newImageDirectory, currentProjectFile.getName());
         this.projectChooser.setSelectedFile(projectFile);
         this.frameMenus.fileMenuRecentFilesMenu.replaceFile(currentProjectFile, projectFile);
         setTitle();
      }

      // Fix project file
      if (projectFile.exists()) {
         // The stored project gets the new image folder, and the output folder too when both were
         // the same; the remote directory is cleared in file and engine.
         Properties props = JAlbumUtilities.importProject(IO.readPropertyFile(projectFile));
         props.setProperty("directory", newImageDirectory.getAbsolutePath());
         if (sameDir) {
            props.setProperty("outputDirectory", newImageDirectory.getAbsolutePath());
         }
         props.setProperty("remoteDirectory", "");
         engine.setRemoteDirectory("");

         FileOutputStream fos = new FileOutputStream(projectFile);
         try {
            props.store(fos, "jAlbum Project");
         } finally {
            fos.close();
         }
      }

// Sync the engine with the updated UI
      ui2Engine();

      return true;
   }

   /**
    * Returns false when the user cancels the save prompt. The wait cursor covers the whole load
    * and is reset even on failure.
    */
   public boolean loadProject(File projectFile) {
      editDirectory = null;

      if (!projectFile.equals(JAlbumFrame.defaultProjectFile) && // only question if explicitly asked to load default settings
            !askProjectSave(Msg.get("ui.openProjectMenu"))) { // question if we have unsaved changes
         return false;
      }

      try {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         return doLoadProject(projectFile);
      } finally {
         setCursor(Cursor.getDefaultCursor());
      }
   }

   /**
    * Reads the file into the engine, including skin and user variables, fixes a missing image
    * folder, handles the default file or records a real project, checks the skin, then syncs the
    * UI and takes the clean snapshot. Returns false when reading or applying fails.
    */
   private boolean doLoadProject(File projectFile) {
      try {
         if (!projectFile.equals(JAlbumFrame.defaultProjectFile)) {
            Tracer.getInstance().trace("open project");
         }

         loadingProject = true;
         // The file passes through importProject before the engine receives it.
         Properties props = JAlbumUtilities.importProject(IO.
            readPropertyFile(projectFile));
         BeanBinder.setProperties(engine, props);
         engine.setSkinVariables(JAlbumUtilities.getSkinVariables(props));
         engine.setUserVariables(JAlbumUtilities.getUserVariables(props));

         // Fall back to the project's folder if the stored image directory no longer exists
         File imageDirectory = new File(engine.getDirectory());
         // A stored image folder that no longer exists is replaced by the project file's own
         // folder: for /data/Trip/jalbum-settings.jap the image folder becomes /data/Trip. An
         // empty directory and the default file are left alone.
         if (engine.getDirectory().length() > 0 && !projectFile.equals(JAlbumFrame.defaultProjectFile)
               && !imageDirectory.exists()) {
            engine.setDirectory(projectFile.getParentFile().getAbsolutePath());
         }

         // The default file also carries application preferences, so its values go into Config and
         // the preferences window, whose values are then read back into Config.
         if (projectFile.equals(JAlbumFrame.defaultProjectFile)) {
            BeanBinder.setProperties(Config.getConfig(), props);
            PropertyBinder.syncUI(props, preferencesWindow);
            BeanBinder.getProperties(Config.getConfig(), preferencesWindow);
         } else {
            frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);

            projectChooser.setSelectedFile(projectFile);
            setTitle();
            statusBar.setText(Msg.get("ui.projectLoaded") + " " + projectFile.getAbsolutePath());
         }

         // For a real project hint loading stays off until the finally block, so selecting the
         // project's skin below does not replace its stored settings with skin hints.
         if (!isJustPreferences(props)) {
            loadHints = false; // Doesn't apply here!
         }
         // A missing skin offers to open that skin's web page; on Yes the current state is marked
         // clean so the user is not asked to save it, and the project is closed.
         if (!engine.getSkinDir().exists()) {
            int answer = JOptionPane.showConfirmDialog(this,
               Msg.get("ui.missingSkin", engine.getSkin()),
               Msg.get("ui.missingSkinTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);

            if (answer == JOptionPane.YES_OPTION) {
               try {
                  BrowserLauncher.openURL(JAlbumSite.getTrueInstance().getSkinUrl(engine.getSkin()));
                  // Mark as clean so we're not asked to save it
                  ui2Engine();
                  markAsClean();
                  closeProject();
               } catch (Exception ex) {
                  Debug.showErrorDialog(this, ex);
               }
            }
         }

         // Needs to be set if selected project uses default skin
         // (no skin setting in old project files)
         mainSettingsPanel.skin.setSelectedItem(engine.getSkin());

         // The UI is refreshed from the engine before the explorer view and the tree selection,
         // which read the directory field.
         engine2UI();
         initView();
         albumExplorer.selectRootFolderInTreeView();

         // A failure while taking the snapshot is only printed, so the project still counts as
         // loaded.
         try {
            markAsClean();
         } catch (Exception ex) {
            System.out.println(ex);
         }

      } catch (IOException ex) {
         // A read failure still syncs the current engine into the UI before the error dialog; both
         // error paths return false.
         engine2UI();
         Debug.showErrorDialog(this,
            ex
         );
         return false;
      } catch (Exception ex) {
         statusBar.setText(ex.getMessage());
         Debug.showErrorDialog(this,
            ex);
         return false;
      } finally {
         // Both flags are restored on every path, so a failed load cannot leave hint loading
         // disabled.
         loadHints = true;
         loadingProject = false;
      }

      return true;
   }

   /**
    * The project extension is added when missing, so Trip becomes Trip.jap in the same folder. The
    * UI is synced, settings are collected and written, and the written state becomes the clean
    * snapshot. Returns false after showing any error.
    */
   public boolean saveProject(File projectFile) {
      String fileName = projectFile.getName();
      if (!fileName.endsWith(PROJECT_EXTENSION)) {
         fileName = fileName + PROJECT_EXTENSION;
      }

      projectFile = new File(projectFile.getParentFile(), fileName);

      FileOutputStream fos = null;
      try {
         ui2Engine();

         Properties props = getProjectSettings();

         // The default file also stores Config and preference values, and the image directory is
         // removed so a new project does not inherit it.
         if (projectFile.equals(JAlbumFrame.defaultProjectFile)) {
            BeanBinder.getProperties(Config.getConfig(), props);
            PropertyBinder.getProperties(preferencesWindow, props);

            props.remove("directory");
         } else {
            frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
            frameMenus.fileMenuSaveItem.setEnabled(true);
            projectChooser.setSelectedFile(projectFile);
            setTitle();

            // With backups on, an existing jalbum-settings.jap is first copied to
            // jalbum-settings.jap.bak beside it, overwriting any older backup.
            if (preferencesWindow.backupProjects.isSelected() && projectFile.exists()) {
               File backupFile = new File(projectFile.getParentFile(),
                  projectFile.getName() + ".bak");
               IO.copyFile(projectFile, backupFile);
            }
         }

         // The stream is closed here on success; IO.close in the finally block covers the error
         // path.
         fos = new FileOutputStream(projectFile);
         props.store(fos, "jAlbum Project");
         fos.close();
         // The clean snapshot is taken from the same synced engine, once it is written.
         markAsClean();
         statusBar.setText(Msg.get("ui.projectSaved") + " " + projectFile.getAbsolutePath());
      } catch (Exception ex) {
         Debug.showErrorDialog(this, ex);
         statusBar.setText(ex.getMessage());
         return false;
      } finally {
         IO.close(fos);
      }
      return true;
   }

   /**
    * The project's name is the name of the folder holding the project file, or null when no
    * project file is selected.
    */
   public String getProjectName() {
      File projectFile = projectChooser.getSelectedFile();
      return projectFile != null ? projectFile.getParentFile().getName() : null;
   }

   /**
    * Null when no project file is selected.
    */
   public File getProjectDir() {
      File projectFile = projectChooser.getSelectedFile();
      return projectFile != null ? projectFile.getParentFile() : null;
   }

   /**
    * Engine properties with the userVariables and skinVariables map entries replaced by flat
    * prefixed keys, so the result can be stored in a property file and compared key by key.
    */
   private Properties getProjectSettings() throws Exception {
      Properties props = BeanBinder.getProperties(engine);

      props.remove("userVariables");
      props.remove("skinVariables");

      addUserVariables(props);
      addSkinVariables(props);

      return props;
   }

   /**
    * Each table entry becomes a user.-prefixed key holding the value's text, so the variable
    * title=Trip is stored as user.title=Trip.
    */
   private void addUserVariables(Properties props) {
      for (Iterator it = settingsWindow.userVariablesTable.getMap().
         entrySet().iterator(); it.hasNext();) {
         Map.Entry item = (Map.Entry) it.next();
         props.setProperty("user." + item.getKey(),
            item.getValue().toString());
      }
   }

   /**
    * Adds the settings of the current skin UI to the given properties,
    * each key prefixed with "skin.".
    */
   private void addSkinVariables(Properties props) {
      // Without a skin UI no skin keys are added.
      if (settingsWindow.skinUI != null) {
         for (Iterator it = PropertyBinder.getProperties(settingsWindow.skinUI).entrySet().iterator(); it.hasNext();) {
            Map.Entry item = (Map.Entry) it.next();
            props.setProperty("skin." + item.getKey(),
               item.getValue().toString());
         }
      }
   }

   /**
    * Synchronizes the UI with the engine.
    */
   public void engine2UI() {
      engine2UI(false);
   }

   /**
    * With quick set, the skin combo's selection listener is detached during binding, so updating
    * the combo from the engine does not run that listener; the build thread uses this when syncing
    * after a build.
    */
   void engine2UI(boolean quick) {
      try {

         if (quick) { // Detach the skin listener during a quick sync
            mainSettingsPanel.skin.removeActionListener(mainSettingsPanel.skinSelectedActionListener);
         }
         // This call makes sure that album directories are set as well
         Object[] uis = new Object[]{this, settingsWindow, mainSettingsPanel};
         BeanBinder.getProperties(engine, uis);
         if (quick) {
            mainSettingsPanel.skin.addActionListener(mainSettingsPanel.skinSelectedActionListener);
         }
         // The table is cleared and refilled in key order through a TreeMap.
         settingsWindow.userVariablesTable.clear();
         Map vars = new TreeMap(engine.getUserVariables());
         settingsWindow.userVariablesTable.putAll(vars);
         settingsWindow.userVariablesTable.updateUI();

         // User variables are pushed into the skin UI first and skin variables second, so a skin
         // variable wins over a user variable of the same name.
         if (settingsWindow.skinUI != null) {
            PropertyBinder.syncUI(vars, settingsWindow.skinUI);
            PropertyBinder.syncUI(engine.getSkinVariables(), settingsWindow.skinUI);
         }

         // Explorer view and enabled actions are refreshed because the directories may have
         // changed.
         initView();
         fixUIdisabling();
         repaint();
      } catch (Exception ex) {
         Debug.showErrorDialog(this, ex);
         statusBar.setText(ex.getMessage());
      }
   }

   public void ui2Engine() throws BeanBinderException {
      ui2Engine(engine);
   }

   /**
    * Binds the frame, the settings window and the main panel into the given engine, then takes
    * skin variables from the skin UI when one exists and user variables from the table. Any engine
    * can be passed.
    */
   public void ui2Engine(AlbumBean engine) throws BeanBinderException {
      Object[] uis = new Object[]{this, settingsWindow, mainSettingsPanel};
      BeanBinder.setProperties(engine, uis);
      if (settingsWindow.skinUI != null) {
         engine.setSkinVariables(PropertyBinder.getProperties(settingsWindow.skinUI));
      }
      engine.setUserVariables(settingsWindow.userVariablesTable.getMap());

      // Must be last
      BeanBinder.setProperties(engine, preferencesWindow);
   }

   /**
    * Save is enabled only while a project file is selected; directory-dependent actions are
    * updated as well.
    */
   public void fixUIdisabling() {
      frameMenus.fileMenuSaveItem.setEnabled(projectChooser.getSelectedFile() != null);
      directorySelected();
   }



   /**
    * Build, share, info, embed and slideshow actions need both directory fields non-empty; preview
    * and publish also need the output folder to contain uploadable files.
    */
   void directorySelected() {
      boolean selected = settingsWindow.getDirectory().length() > 0 && settingsWindow.getOutputDirectory().length()
            > 0;
      shareWindow.setShareCurrentEnabled(selected);

      albumExplorer.albumManager.infoAction.setEnabled(selected);
      actions.makeAction.setEnabled(selected);
      actions.makeAllAction.setEnabled(selected);
      actions.makeChangesAction.setEnabled(selected);
      actions.embedAlbumAction.setEnabled(selected);
      actions.slideShowAction.setEnabled(selected);

      boolean hasFiles = albumDirHasFiles();
      actions.viewAlbumAction.setEnabled(selected && hasFiles);
      actions.publishAction.setEnabled(selected && hasFiles);
   }

   /**
    * A relative output folder is resolved against the image folder: image folder /data/Trip with
    * output album checks /data/Trip/album. A missing folder counts as empty.
    */
   private boolean albumDirHasFiles() {
      File dir = new File(settingsWindow.getOutputDirectory());
      if (!dir.isAbsolute()) {
         dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
      }
      if (dir.exists()) {
         File[] files = dir.listFiles(new UploadBean.UploadFileFilter());
         return files.length > 0;
      } else {
         return false;
      }
   }

   /**
    * The explorer is rebuilt only when the directory field names a different folder than last
    * time, so repeated syncs do not reload the tree.
    */
   public void initView() {
      File f = new File(settingsWindow.directory.getText());

      if (editDirectory == null || !editDirectory.equals(f)) {
         editDirectory = f;

         // Thumbnail caching follows the configuration
         AlbumObjectFactory factory = new AlbumObjectFactory(engine) {
               public boolean isCacheThumbnails() {
                  return Config.getConfig().isCacheThumbnails();
               }
            };

         // The new factory is registered in the shared context before the root folder is created
         // from it.
         context.setAlbumObjectfactory(factory);
         AlbumObject root = factory.createInstance(f);
         albumExplorer.setRootFolder(root);
         albumExplorer.viewFolder(root);
      }
   }

   /**
    * Runs on a daemon thread so startup and exit are not held up. A newer version on the site
    * offers the upgrade page and then exit; otherwise the result is reported only when the user
    * asked from the menu.
    */
   void checkForUpdates(final boolean onStartup) {
      updateCheckerThread = new Thread("UpdateChecker") {
            public void run() {
               try {
                  // The check's message is pushed onto the status label and popped in finally, so
                  // it disappears however the check ends.
                  statusBar.pushText(Msg.get("ui.updateCheckInfo"));
                  String padVersion = JAlbumSite.getTrueInstance().getClientVersion();
                  // Versions are compared as VersionNumber objects rather than as text; only a
                  // strictly newer site version triggers the offer.
                  if (new VersionNumber(padVersion).compareTo(
                        new VersionNumber(AlbumBean.getInternalVersion())) > 0) {
                     String msg = Msg.get("ui.newUpdateAvailable", padVersion);
                     int answer = JOptionPane.showConfirmDialog(
                        JAlbumFrame.this,
                        msg,
                        Msg.get("ui.checkForUpdatesTitle"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE);
                     if (answer == JOptionPane.YES_OPTION) {
                        BrowserLauncher.openURL(JAlbumSite.getTrueInstance().getUpgradeUrl());
                        // Exiting after opening the upgrade page still goes through doExit's save,
                        // sharing and plugin checks.
                        doExit();
                     }
                     return;
                  }
                  // On startup both an up-to-date result and a failure stay silent; from the menu
                  // both are reported in a dialog.
                  if (!onStartup) {
                     String msg = Msg.get("ui.versionIsCurrentInfo");
                     JOptionPane.showMessageDialog(
                        JAlbumFrame.this,
                        msg,
                        Msg.get("ui.checkForUpdates"),
                        JOptionPane.INFORMATION_MESSAGE);
                  }
               } catch (Exception ex) {
                  if (!onStartup) {
                     JOptionPane.showMessageDialog(
                        JAlbumFrame.this,
                        ex.toString(),
                        Msg.get("ui.checkForUpdatesTitle"),
                        JOptionPane.ERROR_MESSAGE);
                  }
               } finally {
                  statusBar.popText(Msg.get("ui.updateCheckInfo"));
               }
            }
         };
      updateCheckerThread.setDaemon(true);
      updateCheckerThread.start();
   }


   /**
    * Packs and relocates a window.
    */
   void prepareWindow(Window win) {
      if (win.isShowing()) {
         win.toFront();
         return;
      }
      win.pack();
      Dimension windowPreferedSize = win.getPreferredSize();
      Dimension assignedSize = min(windowPreferedSize, Toolkit.getDefaultToolkit().getScreenSize());
      Rectangle appBounds = getBounds();
      win.setSize(assignedSize);
      int xpos = (appBounds.width - assignedSize.width) / 2 + appBounds.x;
      int ypos = (appBounds.height - assignedSize.height) / 2 + appBounds.y;
      win.setLocation(xpos, ypos);
   }

   /**
    * Packs and centres the window, or just raises it when already showing, then makes it visible.
    */
   public void show(Window win) {
      prepareWindow(win);
      win.setVisible(true);
   }


   /**
    * The reference must be showing on screen, since getLocationOnScreen requires it.
    */
   public static void centerRelativeTo(Component comp, Component ref) {
      Point refLoc = ref.getLocationOnScreen();
      Dimension refSize = ref.getSize();
      Dimension compSize = comp.getSize();
      int xpos = (refSize.width - compSize.width) / 2 + refLoc.x;
      int ypos = (refSize.height - compSize.height) / 2 + refLoc.y;
      comp.setLocation(xpos, ypos);
   }

   /**
    * Takes the smaller width and the smaller height separately, so 1200x600 against 1024x768 gives
    * 1024x600.
    */
   private Dimension min(Dimension d1, Dimension d2) {
      int minWidth = d1.width < d2.width ? d1.width : d2.width;
      int minHeight = d1.height < d2.height ? d1.height : d2.height;
      return new Dimension(minWidth, minHeight);
   }

   public AlbumBean getEngine() {
      return engine;
   }

   /**
    * Null when there is no settings window or no skin UI installed.
    */
   public ControlPanel getSkinUI() {
      return settingsWindow != null ? settingsWindow.skinUI : null;
   }

   public boolean isExitOnClose() {
      return exitOnClose;
   }

   /**
    * When false, closing the frame does nothing at all: doExit returns at once.
    */
   public void setExitOnClose(boolean exitOnClose) {
      this.exitOnClose = exitOnClose;
   }

   /**
    * Hands the files to the explorer's add handling, which addAction also uses after a chooser
    * selection.
    */
   public void addFiles(List<File> files) {
      albumExplorer.explorer.handleFileAdd(files);
   }

   /**
    * Forwards isSelected and setSelected to the wrapped check box; DummyCheckBox below behaves the
    * same way.
    */
   public class CheckBoxProxy {
      private JCheckBox cb;
      public CheckBoxProxy(JCheckBox cb) {
         this.cb = cb;
      }
      public boolean isSelected() {
         return cb.isSelected();
      }
      public void setSelected(boolean selected) {
         cb.setSelected(selected);
      }
   }

   public class DummyCheckBox {
      JCheckBox cb;
      public DummyCheckBox(JCheckBox cb) {
         this.cb = cb;
      }
      public boolean isSelected() {
         return cb.isSelected();
      }
      public void setSelected(boolean selected) {
         cb.setSelected(selected);
      }
   }

   /**
    * Inner class so its listeners can call the frame's project methods directly. Its field
    * initializers use the frame's actions and explorer, which is why frameMenus is declared after
    * them.
    */
   class JAlbumFrameMenus {

      final JMenuBar mainMenuBar = new JMenuBar();

      final JMenu fileMenu = new JMenu();
      final JMenuItem fileMenuNewItem = new JMenuItem();
      final JMenuItem fileMenuOpenItem = new JMenuItem();
      /**
       * Backed by the recent project list; init lists the same files in the album manager.
       */
      final JFileListMenu fileMenuRecentFilesMenu = new JFileListMenu(
         RecentProjectFiles.getInstance());
      final JMenu importMenu = new JMenu();
      final JMenuItem importMenuImportPublishedAlbumItem = new JMenuItem(actions.importPublishedAlbum);
      final JMenuItem importMenuImportSettingsItem = new JMenuItem();
      final JMenuItem fileMenuCloseItem = new JMenuItem(actions.closeProjectAction);
      final JMenuItem fileMenuSaveItem = new JMenuItem();
      final JMenuItem fileMenuSaveAsItem = new JMenuItem();
      final JMenuItem fileMenuSaveAsDefaultItem = new JMenuItem();
      final JMenuItem fileMenuExitItem = new JMenuItem();

      final JMenu editMenu = new JMenu();

      final JMenu viewMenu = new JMenu();
      final JMenuItem viewMenuFilterBarItem = new JCheckBoxMenuItem(albumExplorer.filterBarAction);
      final JMenuItem viewMenuLargeThumbnailsItem = new JCheckBoxMenuItem(albumExplorer.largeThumbnailsAction);
      final JMenuItem viewMenuHideExcludedItem = new JCheckBoxMenuItem(albumExplorer.hideExcludedAction);
      final JMenu viewMenuLabelTypeSubMenu = new JMenu();
      final JMenu viewMenuOrderBySubMenu = new JMenu();
      final JMenu viewMenuOrderFoldersBySubMenu = new JMenu();
      final JMenuItem viewMenuRefreshItem = new JMenuItem(actions.refreshAction);

      final JMenu albumMenu = new JMenu();
      final JMenuItem albumMenuMakeAlbumItem = new JMenuItem(actions.makeAction);
      final JMenuItem albumMenuMakeAllItem = new JMenuItem(actions.makeAllAction);
      final JMenuItem albumMenuMakeChangesItem = new JMenuItem(actions.makeChangesAction);
      final JMenuItem albumMenuViewAlbumItem = new JMenuItem(actions.viewAlbumAction);
      final JMenuItem albumMenuEmbedAlbumItem = new JMenuItem(actions.embedAlbumAction);
      final JMenuItem albumMenuSettingsItem = new JMenuItem(actions.settingsAction);

      final JMenu toolsMenu = new JMenu();
      final JMenuItem toolsMenuRunSlideshowItem = new JMenuItem(actions.slideShowAction);
      final JMenuItem toolsMenuShareMenuItem = new JMenuItem(actions.showShareWindowAction);
      final JMenuItem toolsMenuPublishMenuItem = new JMenuItem(actions.showPublishWindowAction);
      final JMenuItem toolsMenuPhotobookMenuItem = new JMenuItem(albumExplorer.photobookAction);
      final JMenu openDirectoriesMenu = new JMenu();
      final JMenuItem openSkinDirectoryMenuItem = new JMenuItem();
      final JMenuItem openProgramDirectoryMenuItem = new JMenuItem();
      final JMenuItem openConfigDirectoryMenuItem = new JMenuItem();
      final JMenuItem openImageDirectoryMenuItem = new JMenuItem();
      final JMenuItem openOutputDirectoryMenuItem = new JMenuItem();
      final JMenu toolsMenuExternalToolsSubMenu = new JExternalToolsMenu(JAlbumFrame.this);
      final JMenuItem toolsMenuPreferencesMenuItem = new JMenuItem(actions.showPreferencesWindowAction);

      final JMenu helpMenu = new JMenu();
      final JMenuItem helpMenuCheckForUpdates = new JMenuItem();
      final JMenuItem helpMenuTopicsItem = new JMenuItem();
      final JMenuItem helpMenuWebItem = new JMenuItem();
      final JMenuItem helpMenuLicenseInformation = new JMenuItem();
      final JMenuItem helpMenuSupportingItem = new JMenuItem();
      final JMenuItem helpMenuAboutItem = new JMenuItem();

      /**
       * When signed in, returns a query fragment carrying an account id derived from the stored
       * user name and password, for appending to site URLs; otherwise an empty string, so the URL
       * still works.
       */
      private String attemptSignIn() {
         SignInManager mgr = SignInManager.getInstance();
         if (mgr.isSignedIn()) {
            return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
         } else {
            return "";
         }
      }

      /**
       * Wires every menu item to its handler and then assembles the menus; items built from
       * actions get their behaviour from those actions instead.
       */
      JAlbumFrameMenus() {
         fileMenuExitItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  doExit();
               }
            });

         albumMenuViewAlbumItem.setIcon(null);

         helpMenuTopicsItem
            .setAccelerator(KeyStroke.getKeyStroke(
               KeyEvent.VK_F1, 0, false));
         // The local help page is preferred and the online help is the fallback; opening errors
         // are shown in a message box.
         helpMenuTopicsItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     File localHelp = new File(cfg.progDir, "help/index.html");
                     if (localHelp.exists()) {
                        BrowserLauncher.openLocal(localHelp);
                     } else {
                        BrowserLauncher.openURL(JAlbumSite.getInstance().getHelpUrl() +
                           "?referrer=jalbumHelpMenu");
                     }

                  } catch (IOException ex) {
                     messageBox(ex.getMessage(), ERROR);
                  }
               }
            });

         helpMenuWebItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     BrowserLauncher.openURL("http://www.gallery-app.example");
                  } catch (IOException ex) {
                     messageBox(ex.getMessage(), ERROR);
                  }
               }
            });

         helpMenuLicenseInformation.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     BrowserLauncher.openURL(
                        JAlbumSite.getInstance().getJAlbumLicenseUrl() + "/?referrer=jalbumHelpMenu"
                           + attemptSignIn());
                  } catch (IOException ex) {
                     Debug.showErrorDialog(JAlbumFrame.this, ex);
                  }
               }
            });

         helpMenuSupportingItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {

                  try {
                     BrowserLauncher.openURL(JAlbumSite.getInstance().getSupportingUrl() + "/?referrer=jalbumHelpMenu"
                        + attemptSignIn());
                  } catch (IOException ex) {
                     Debug.showErrorDialog(JAlbumFrame.this, ex);
                  }
               }
            });
         helpMenuAboutItem.addActionListener(new ActionListener() {

               public void actionPerformed(ActionEvent e) {
                  showAboutBox();
               }
            });

         fileMenuNewItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_N,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
         // Resets to defaults first; the new project dialog opens only when the user did not
         // cancel the save prompt.
         fileMenuNewItem.addActionListener(new ActionListener() {

               public void actionPerformed(ActionEvent e) {
                  if (!newProject(defaultProjectFile.exists() ? defaultProjectFile : null)) {
                     return;
                  }
                  JNewProjectDialog newProjectDialog = new JNewProjectDialog(JAlbumFrame.this);
                  show(newProjectDialog);
               }
            });

         importMenuImportSettingsItem.addActionListener(new java.awt.event.ActionListener() {
               public void actionPerformed(java.awt.event.ActionEvent evt) {
                  JFileChooser projectChooser = new JFileChooser();
                  File myAlbums = new File(cfg.getMyAlbumsLocation());
                  if (myAlbums.exists()) {
                     projectChooser.setCurrentDirectory(myAlbums);
                  }

                  projectChooser.setDialogTitle(
                     Msg.get("ui.importSettingsTitle"));
                  projectChooser.setFileFilter(albumProjectFileFilter);
                  int returnVal = projectChooser.showOpenDialog(JAlbumFrame.this);
                  if (returnVal == JFileChooser.APPROVE_OPTION) {
                     try {
                        File f = projectChooser.getSelectedFile();
                        Properties props = IO.readPropertyFile(f);
                        // Folder, account and remote location are dropped, so importing settings
                        // keeps the current project's locations and account.
                        props.remove("directory");
                        props.remove("outputDirectory");
                        props.remove("accountProfileName");
                        props.remove("remoteDirectory");
                        BeanBinder.setProperties(engine, props);
                        engine.setSkinVariables(
                           JAlbumUtilities.getSkinVariables(props));

                        engine.setUserVariables(
                           JAlbumUtilities.getUserVariables(props));
                        // The imported values are applied again after the skin combo changes, so
                        // they are what remains in the engine once the new skin is selected.
                        mainSettingsPanel.skin.setSelectedItem(engine.getSkin());
                        BeanBinder.setProperties(engine, props);
                        engine.setSkinVariables(
                           JAlbumUtilities.getSkinVariables(props));

                        engine.setUserVariables(
                           JAlbumUtilities.getUserVariables(props));

                        engine2UI();
                        statusBar.setText(
                           Msg.get("ui.importSettingsDone", f.getAbsolutePath()));
                     } catch (IOException ex) {
                        Debug.showFriendlyErrorDialog(JAlbumFrame.this, ex);
                     }
                  }
               }
            });
         // Import settings uses the menu shortcut plus Shift with O, next to plain O for Open.
         importMenuImportSettingsItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_O,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
            | InputEvent.SHIFT_MASK));

         fileMenuOpenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));

         // The save prompt comes first; doLoadProject is then called directly, skipping the second
         // prompt that loadProject would show.
         fileMenuOpenItem.addActionListener(new ActionListener() {

               public void actionPerformed(ActionEvent e) {
                  if (!askProjectSave(Msg.get("ui.openProjectMenu"))) {
                     return;
                  }

                  int returnVal = projectChooser.showOpenDialog(JAlbumFrame.this);
                  if (returnVal == JFileChooser.APPROVE_OPTION) {
                     doLoadProject(projectChooser.getSelectedFile());
                  }
               }
            });
         fileMenuSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
         // Without a selected project file the item does nothing; fixUIdisabling also disables it
         // in that case.
         fileMenuSaveItem.addActionListener(new ActionListener() {

               public void actionPerformed(ActionEvent e) {
                  if (projectChooser.getSelectedFile() != null) {
                     saveProject(projectChooser.getSelectedFile());
                  }
               }
            });
         fileMenuSaveAsItem.addActionListener(new ActionListener() {

               public void actionPerformed(ActionEvent e) {
                  int returnVal = projectChooser.showSaveDialog(JAlbumFrame.this);
                  if (returnVal == JFileChooser.APPROVE_OPTION) {
                     saveProject(projectChooser.getSelectedFile());
                  }
               }
            });
         // Stores the current settings, together with preferences, as the starting point for new
         // projects.
         fileMenuSaveAsDefaultItem.addActionListener(new ActionListener() {

               public void actionPerformed(ActionEvent e) {
                  saveProject(defaultProjectFile);
               }
            });

         openConfigDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.
            getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK, false));

         openConfigDirectoryMenuItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     BrowserLauncher.openLocal(MiniConfig.getMiniConfig().configDir);
                  } catch (IOException ex) {
                  }
               }
            });

         openSkinDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().
            getMenuShortcutKeyMask() | InputEvent.ALT_MASK, false));
         openSkinDirectoryMenuItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
                     BrowserLauncher.openLocal(skinDir);
                  } catch (IOException ex) {
                  }
               }
            });

         openProgramDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().
            getMenuShortcutKeyMask() | InputEvent.ALT_MASK, false));
         openProgramDirectoryMenuItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     BrowserLauncher.openLocal(cfg.progDir);
                  } catch (IOException ex) {
                  }
               }
            });

         openImageDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().
            getMenuShortcutKeyMask() | InputEvent.ALT_MASK, false));
         openImageDirectoryMenuItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     // The UI is synced first, so a folder typed but not yet applied is the one
                     // that opens.
                     ui2Engine();
                     BrowserLauncher.openLocal(new File(engine.getDirectory()));
                  } catch (IOException ex) {
                  }
               }
            });

         openOutputDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask() | InputEvent.ALT_MASK, false));
         openOutputDirectoryMenuItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     ui2Engine();
                     BrowserLauncher.openLocal(engine.getInterpretedOutputDirectory());
                  } catch (IOException ex) {
                  }
               }
            });

         // Recent projects open through loadProject, so the save prompt and the wait cursor apply.
         fileMenuRecentFilesMenu.addFileListMenuListener(new FileListMenuListener() {

               public void fileSelected(ActionEvent e) {
                  JFileMenuItem item = (JFileMenuItem) e.getSource();
                  loadProject(item.getFullPath());
               }
            });

         helpMenuCheckForUpdates.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  checkForUpdates(false);
               }
            });

         buildMenu();
      }

      /**
       * Fixed order of menus and items; Exit, Preferences and About are left out on macOS.
       */
      private void buildMenu() {
         fileMenu.add(fileMenuNewItem);
         fileMenu.addSeparator();
         fileMenu.add(fileMenuOpenItem);
         fileMenu.add(fileMenuRecentFilesMenu);
         fileMenu.add(importMenu);
         importMenu.add(importMenuImportPublishedAlbumItem);
         importMenu.add(importMenuImportSettingsItem);
         fileMenu.add(fileMenuCloseItem);
         fileMenu.addSeparator();
         fileMenu.add(fileMenuSaveItem);
         fileMenu.add(fileMenuSaveAsItem);
         fileMenu.addSeparator();
         fileMenu.add(fileMenuSaveAsDefaultItem);
         if (!Platform.isMac()) { // Already included in MAC OS X
            fileMenu.addSeparator();
            fileMenu.add(fileMenuExitItem);
         }

         editMenu.add(albumExplorer.pasteAction);
         editMenu.addSeparator();
         editMenu.add(albumExplorer.selectAllAction);
         editMenu.add(albumExplorer.invertSelectionAction);

         viewMenu.add(viewMenuFilterBarItem);
         // The view menu and the explorer share one button model per toggle, so both show the same
         // checked state.
         viewMenuLargeThumbnailsItem.setModel(albumExplorer.largeThumbnailsMenuItem.getModel()); // share the same model
         viewMenu.add(viewMenuLargeThumbnailsItem);
         viewMenu.add(viewMenuLabelTypeSubMenu);
         viewMenuHideExcludedItem.setModel(albumExplorer.hideExcludedMenuItem.getModel()); // share the same model
         viewMenu.add(viewMenuHideExcludedItem);
         albumExplorer.populateLabelTypeSubMenu(viewMenuLabelTypeSubMenu);
         viewMenu.addSeparator();
         viewMenu.add(viewMenuOrderBySubMenu);
         albumExplorer.populateOrderingSubMenu(viewMenuOrderBySubMenu);
         viewMenu.add(viewMenuOrderFoldersBySubMenu);
         albumExplorer.populateFolderOrderingSubMenu(viewMenuOrderFoldersBySubMenu);
         viewMenu.addSeparator();
         viewMenu.add(viewMenuRefreshItem);

         albumMenu.add(albumMenuMakeAlbumItem);
         albumMenu.add(albumMenuMakeAllItem);
         albumMenu.add(albumMenuMakeChangesItem);
         albumMenu.add(albumMenuViewAlbumItem);
         albumMenu.add(albumMenuEmbedAlbumItem);
         albumMenu.addSeparator();
         albumMenu.add(albumExplorer.albumManager.infoAction);
         albumMenu.add(albumMenuSettingsItem);

         toolsMenu.add(toolsMenuRunSlideshowItem);
         toolsMenu.add(toolsMenuShareMenuItem);
         toolsMenu.add(toolsMenuPublishMenuItem);
         // The photobook item appears only when the site offers an uploader code URL; the toolbar
         // checks the same condition.
         if (JAlbumSite.getInstance().getUploaderCodeUrl() != null) {
            toolsMenu.add(toolsMenuPhotobookMenuItem);
         }
         toolsMenu.addSeparator();
         toolsMenu.add(openDirectoriesMenu);
         openDirectoriesMenu.add(openImageDirectoryMenuItem);
         openDirectoriesMenu.add(openOutputDirectoryMenuItem);
         openDirectoriesMenu.add(openSkinDirectoryMenuItem);
         openDirectoriesMenu.add(openProgramDirectoryMenuItem);
         openDirectoriesMenu.add(openConfigDirectoryMenuItem);
         toolsMenu.add(toolsMenuExternalToolsSubMenu);
         toolsMenu.addSeparator();
         toolsMenu.add(actions.showConsoleWindowAction);
         if (!Platform.isMac()) { // Already included in MAC OS X
            toolsMenu.addSeparator();
            toolsMenu.add(toolsMenuPreferencesMenuItem);
         }

         helpMenu.add(helpMenuTopicsItem);
         helpMenu.addSeparator();
         helpMenu.add(helpMenuCheckForUpdates);
         helpMenu.addSeparator();
         helpMenu.add(helpMenuWebItem);
         helpMenu.add(helpMenuSupportingItem);
         helpMenu.add(helpMenuLicenseInformation);
         if (!Platform.isMac()) { // Already included in MAC OS X
            helpMenu.addSeparator();
            helpMenu.add(helpMenuAboutItem);
         }

         mainMenuBar.add(fileMenu);

         mainMenuBar.add(editMenu);

         mainMenuBar.add(viewMenu);
         mainMenuBar.add(albumMenu);
         mainMenuBar.add(toolsMenu);
         mainMenuBar.add(helpMenu);
      }

      /**
       * Sets menu labels and the names of several shared actions; button texts are set in the
       * toolbar class.
       */
      void setTexts() {
         // Buttons are set elsewhere

         // Menus
         fileMenu.setText(Msg.get("ui.fileMenu"));
         fileMenuOpenItem.setText(Msg.get("ui.openProjectMenu"));
         fileMenuNewItem.setText(Msg.get("ui.newProjectMenu") + "...");
         importMenu.setText(Msg.get("ui.import"));
         importMenuImportSettingsItem.setText(
            Msg.get("ui.importSettingsMenu"));
         fileMenuSaveItem.setText(Msg.get("ui.saveProjectMenu"));
         fileMenuSaveAsItem.setText(Msg.get("ui.saveProjectAsMenu"));
         fileMenuSaveAsDefaultItem.setText(Msg.get("ui.saveAsDefaultMenu"));
         fileMenuRecentFilesMenu.setText(Msg.get("ui.recentProjectsMenu"));
         fileMenuExitItem.setText(Msg.get("ui.exitMenu"));
         helpMenu.setText(Msg.get("ui.helpMenu"));
         helpMenuTopicsItem.setText(Msg.get("ui.helpTopicsMenu"));
         helpMenuWebItem.setText(Msg.get("ui.jalbumOnTheWebMenu"));
         helpMenuLicenseInformation.setText(Msg.get("ui.licenseInfo"));
         helpMenuSupportingItem.setText(Msg.get("ui.supportingJAlbumMenu"));
         helpMenuAboutItem.setText(Msg.get("ui.aboutMenu"));
         helpMenuCheckForUpdates.setText(Msg.get("ui.checkForUpdatesMenu"));
         toolsMenu.setText(Msg.get("ui.toolsMenu"));
         toolsMenuShareMenuItem.setText(Msg.get("ui.sharePanel") + "...");
         toolsMenuPublishMenuItem.setText(Msg.get("ui.publishPanel") + "...");
         openDirectoriesMenu.setText(Msg.get("ui.openDirectoriesMenu"));
         openSkinDirectoryMenuItem.setText(Msg.get("ui.skinDirectoryMenu"));
         openProgramDirectoryMenuItem.setText(Msg.get("ui.programDirectoryMenu"));
         openConfigDirectoryMenuItem.setText(Msg.get("ui.configDirectoryMenu"));
         openImageDirectoryMenuItem.setText(Msg.get("ui.imageDirectoryLabel"));
         openOutputDirectoryMenuItem.setText(Msg.get("ui.outputDirectory"));
         toolsMenuExternalToolsSubMenu.setText(Msg.get("ui.externalToolsMenu"));
         actions.showConsoleWindowAction.putValue(Action.NAME, Msg.get("ui.consoleMenu"));
         toolsMenuPreferencesMenuItem.setText(
            Msg.get("ui.prefsPanel") + "...");
         albumMenu.setText(Msg.get("ui.albumMenu"));

         actions.signInAction.putValue(Action.NAME, Msg.get("ui.signIn"));
         // The sign-out label embeds the user name known at the time texts are set.
         actions.signOutAction.putValue(Action.NAME,
            Msg.get("ui.signOutUser", SignInManager.getInstance().getUserName()));

         // Status bar
         actions.helpAction.putValue(Action.NAME, Msg.get("ui.helpMenu"));

         // Toolbar
         actions.makeAction.putValue(Action.NAME, Msg.get("ui.makeAlbum"));
         actions.makeChangesAction.putValue(Action.NAME, Msg.get("ui.makeChanges"));
         actions.makeChangesAction.putValue(Action.SHORT_DESCRIPTION,
            Msg.get("ui.makeAlbumToolTip"));
         actions.makeAllAction.putValue(Action.NAME,
            Msg.get("ui.makeAll"));
         actions.makeAllAction.putValue(Action.SHORT_DESCRIPTION,
            Msg.get("ui.rebuildAllToolTip"));
         albumMenuViewAlbumItem.setText(Msg.get("ui.preview"));

         editMenu.setText(Msg.get("ui.edit"));
         viewMenu.setText(Msg.get("ui.view"));
         viewMenuLabelTypeSubMenu.setText(Msg.get("ui.labelType"));
         viewMenuOrderBySubMenu.setText(Msg.get("edit.orderBy"));
         viewMenuOrderFoldersBySubMenu.setText(Msg.get("edit.orderFoldersBy"));
      }
   }

   /**
    * Walks up the parent chain to the nearest dialog, or null when the component is not inside
    * one; the publish option buttons use it to close their dialog.
    */
   private static Window getDialogAncestor(Component c) {
      for (Container p = c.getParent(); p != null; p = p.getParent()) {
         if (p instanceof Dialog) {
            return (Dialog) p;
         }
      }
      return null;
   }

   /**
    * Builds the toolbars: the main one with file, rotate and mode buttons, and the left one
    * holding the sign-in button.
    */
   public class JAlbumFrameButtons {

      /**
       * Toolbar height, a little taller on macOS; enforced with vertical struts in init.
       */
      public final int HEIGHT = Platform.isMac() ? 32 : 28;

      public static final int MARGIN = 4;
      private final JToolBar mainToolBar = new JToolBar();
      /**
       * The left toolbar reports the main toolbar's height as its own, so both bars line up across
       * the split.
       */
      private JToolBar leftToolBar = new JToolBar() {

            public Dimension getPreferredSize() {
               Dimension ps = super.getPreferredSize();
               return new Dimension(ps.width, mainToolBar.getPreferredSize().height);
            }
         };
      private JButton addButton = new JToolBarButton(actions.addAction);
      private JButton parentFolderButton = new JToolBarButton(albumExplorer.parentFolderAction, false);
      private JButton newFolderButton = new JToolBarButton(albumExplorer.newFolderAction, false);
      private JButton rotateLeftButton = new JToolBarButton(albumExplorer.rotateLeftAction, false);
      private JButton rotateRightButton = new JToolBarButton(albumExplorer.rotateRightAction, false);
      public JButton excludeButton = new JToolBarButton(albumExplorer.excludeSelectedAction, false);
      public JButton filterBarButton = new JToolBarButton(albumExplorer.toggleFilterBarAction, false);
      private JButton photobookButton = new JToolBarButton(albumExplorer.photobookAliasAction, true);

      private JButton editButton = new JToolBarButton(albumExplorer.propertiesAction);
      private JToggleButton editModeButton = new JSmartToggleButton(albumExplorer.editModeAction, false);
      private JToggleButton explorerButton = new JSmartToggleButton(albumExplorer.explorerAction, false);
      private JButton slideShowButton = new JToolBarButton(actions.slideShowAction, false);
      public JButton signInOutButton = new JToolBarButton(actions.signInAction);

      /**
       * Sizing the left toolbar here still depends on the preferred-size override, since neither
       * bar has been laid out yet.
       */
      JAlbumFrameButtons() {
         init();
         leftToolBar.setSize(leftToolBar.getWidth(), mainToolBar.getHeight());
      }

      public JComponent getLeftToolBar() {
         return leftToolBar;
      }

      public JComponent getMainToolBar() {
         return mainToolBar;
      }

      private void init() {
         leftToolBar.setFloatable(false);
         mainToolBar.setFloatable(false);

         Color c = new Color(165, 165, 165);
         leftToolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, c));
         mainToolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, c));

         // Explorer and edit mode buttons form one group, so exactly one of the two stays
         // selected.
         ButtonGroup viewModeGroup = new ButtonGroup();
         viewModeGroup.add(editModeButton);
         viewModeGroup.add(explorerButton);

         slideShowButton.setBorderPainted(false);

         // The macOS look and feel reads this client property to draw buttons as joined segments:
         // explorer, edit mode and slideshow form one group, the two rotate buttons another.
         explorerButton.putClientProperty("JButton.segmentPosition", "first");
         editModeButton.putClientProperty("JButton.segmentPosition", "middle");
         slideShowButton.putClientProperty("JButton.segmentPosition", "last");

         explorerButton.setSelected(true);
         // Each mode action carries its toggle button under the key toggleButton.
         albumExplorer.explorerAction.putValue("toggleButton", explorerButton);
         albumExplorer.editModeAction.putValue("toggleButton", editModeButton);
         addButton.setIcon(Icons.getIcon("toolbar.addImages"));
         newFolderButton.setIcon(Icons.getIcon("toolbar.folder-new"));

         rotateLeftButton.setIcon(Icons.getIcon("toolbar.rotate-left"));
         rotateLeftButton.putClientProperty("JButton.segmentPosition", "first");

         rotateRightButton.setIcon(Icons.getIcon("toolbar.rotate-right"));
         rotateRightButton.putClientProperty("JButton.segmentPosition", "last");

         excludeButton.setIcon(Icons.getIcon("toolbar.exclude"));

         editButton.setIcon(Icons.getIcon("small.edit"));
         explorerButton.setIcon(Icons.getIcon("toolbar.explorermode"));
         editModeButton.setIcon(Icons.getIcon("toolbar.editmode"));
         slideShowButton.setIcon(Icons.getIcon("toolbar.slideshow"));

         mainToolBar.add(addButton);
         mainToolBar.add(newFolderButton);
         mainToolBar.add(parentFolderButton);
         mainToolBar.add(rotateLeftButton);
         mainToolBar.add(rotateRightButton);
         mainToolBar.add(excludeButton);
         mainToolBar.add(filterBarButton);
         if (JAlbumSite.getInstance().getUploaderCodeUrl() != null) {
            mainToolBar.add(photobookButton);
         }
         // Glue pushes the mode buttons to the right edge, and the vertical strut fixes the
         // toolbar's minimum height.
         mainToolBar.add(Box.createHorizontalGlue());
         mainToolBar.add(Box.createVerticalStrut(HEIGHT));
         mainToolBar.add(explorerButton);
         mainToolBar.add(editModeButton);
         mainToolBar.add(slideShowButton);
         mainToolBar.add(Box.createHorizontalStrut(MARGIN));

         leftToolBar.add(Box.createHorizontalStrut(MARGIN));
         leftToolBar.add(signInOutButton);
         leftToolBar.add(Box.createVerticalStrut(HEIGHT));
      }



      /**
       * Add, refresh and slideshow get their texts here; the slideshow button shows no text, only
       * its icon and tooltip.
       */
      void setTexts() {
         actions.addAction.putValue(Action.NAME, Msg.get("add"));
         actions.addAction.putValue(Action.SHORT_DESCRIPTION,
            Msg.get("ui.addImagesTooltip"));

         actions.refreshAction.putValue(Action.NAME, Msg.get("edit.update"));

         actions.slideShowAction.putValue(Action.NAME, Msg.get("edit.runSlideshow"));
         slideShowButton.setText("");
         slideShowButton.setToolTipText(Msg.get("edit.runSlideshowToolTip"));
      }
   }

   public class JAlbumFrameActions {

      public JAlbumFrameActions() {
         Msg.maintainTranslated(this);
      }

      /**
       * Opens a multi-select chooser for files and folders; approved selections go to addFiles and
       * a cancel is ignored.
       */
      public Action addAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
               Tracer.getInstance().trace("add button clicked");

               // Built once: Windows gets JXFileChooser, other platforms the Swing chooser.
               if (addFileChooser == null) {

                  addFileChooser
                     = Platform.isWindows()
                     ? new JXFileChooser()
                     : new JSwingFileChooser();

                  // Starts in the folder given by the my.pictures.path system property when it is
                  // set.
                  String myPicturesPath = System.getProperty("my.pictures.path");
                  if (myPicturesPath != null) {
                     File myPicturesDir = new File(myPicturesPath);
                     addFileChooser.setCurrentDirectory(myPicturesDir);
                  }

                  addFileChooser.setDialogTitle(Msg.get("ui.addImagesTooltip"));
                  addFileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
                  addFileChooser.setMultiSelectionEnabled(true);
                  addFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                  // Handle submission
                  addFileChooser.addActionListener(new ActionListener() {

                        // Registered once, together with the chooser, so each approval adds files
                        // only once.
                        public void actionPerformed(ActionEvent e) {
                           // A cancel is ignored.
                           if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
                              File[] selectedFiles = addFileChooser.getSelectedFiles();
                              if (selectedFiles != null && selectedFiles.length > 0) {

                                 addFiles(Arrays.asList(selectedFiles));
                              }
                           }
                        }
                     });
               }

               // Show thumbnails in the chooser if preferred
               addFileChooser.setFileView(
                  preferencesWindow.thumbnailsInFileChooser.isSelected()
                  ? new ThumbnailFileView()
                  : null);

               // Shown as a custom dialog whose approve button reads as Add.
               addFileChooser.showDialog(JAlbumFrame.this, Msg.get("add"));

            }
         };

      /**
       * F5 forwards to the explorer's refresh.
       */
      Action refreshAction = new AbstractAction() {

            {
               putValue(Action.ACCELERATOR_KEY, KeyStroke.
                  getKeyStroke(KeyEvent.VK_F5, 0));
            }

            public void actionPerformed(ActionEvent e) {
               albumExplorer.refreshAction.actionPerformed(e);
            }
         };

      /**
       * F11 forwards to the explorer's slideshow; directorySelected enables it only once both
       * folders are set.
       */
      Action slideShowAction = new AbstractAction() {

            {
               putValue(Action.ACCELERATOR_KEY, KeyStroke.
                  getKeyStroke(KeyEvent.VK_F11, 0));
            }

            public void actionPerformed(ActionEvent e) {
               albumExplorer.slideShowAction.actionPerformed(e);
            }
         };

      /**
       * Only shows the sign-in dialog; the toolbar button is switched back to this action on
       * sign-out.
       */
      Action signInAction = new AbstractAction() {
            {
               putValue(Action.SMALL_ICON, Icons.getIcon("small.signIn"));
            }

            public void actionPerformed(ActionEvent e) {
               SignInManager.getInstance().showDialog();
            }
         };

      /**
       * The button is switched back to the sign-in action before signing out.
       */
      Action signOutAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
               toolBars.signInOutButton.setAction(signInAction);
               SignInManager.getInstance().doSignOut();
            }
         };

      /**
       * Same help lookup as the help menu item, differing only in the referrer parameter.
       */
      Action helpAction = new AbstractAction() {
            {
               putValue(Action.SMALL_ICON, Icons.getIcon("big.help-gray"));
            }

            public void actionPerformed(ActionEvent e) {
               try {
                  File localHelp = new File(cfg.progDir, "help/index.html");
                  if (localHelp.exists()) {
                     BrowserLauncher.openLocal(localHelp);
                  } else {
                     BrowserLauncher.openURL(JAlbumSite.getInstance().getHelpUrl()
                        + "?referrer=jalbumHelpButton");
                  }
               } catch (IOException ex) {
                  messageBox(ex.getMessage(), ERROR);
               }
            }
         };

      /**
       * The download wizard is sized and placed, connected to an account and only then made
       * visible.
       */
      @Text(value = "ui.importPublishedAlbum", postfix = "...")
      public Action importPublishedAlbum = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
               Tracer.getInstance().trace("import published album");

               JPublishWizard pw = new JDownloadWizard(JAlbumFrame.this.context);
               prepareWindow(pw);
               pw.accountsStep.connectAction.actionPerformed(null);
               pw.setVisible(true);
            }
         };

      /**
       * Menu shortcut plus W closes the project, going through the save prompt.
       */
      @Text("ui.closeProjectMenu")
      public Action closeProjectAction = new AbstractAction() {

            {
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W,
                  Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
            }

            public void actionPerformed(ActionEvent e) {
               closeProject();
            }
         };

      /**
       * F9 runs the smart build; disabled until directorySelected finds both folders set.
       */
      public Action makeAction = new AbstractAction() {
            {
               setEnabled(false);
               putValue(Action.SMALL_ICON, Icons.getIcon("small.dor"));
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
            }

            public void actionPerformed(ActionEvent e) {
               doMakeAlbum(null);
            }
         };

      /**
       * Alt+F9 builds with appendImages true, Shift+F9 below with false.
       */
      Action makeChangesAction = new AbstractAction() {
            {
               setEnabled(false);
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.
                  ALT_MASK));
            }

            public void actionPerformed(ActionEvent e) {
               doMakeAlbum(new Boolean(true));
            }
         };

      Action makeAllAction = new AbstractAction() {
            {
               setEnabled(false);
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.
                  SHIFT_MASK));
            }

            public void actionPerformed(ActionEvent e) {
               doMakeAlbum(new Boolean(false));
            }
         };

      /**
       * Forwards to viewAlbumAction.
       */
      @Text("ui.sneakPeek")
      Action sneakPeekAction = new AbstractAction() {
            {
               putValue(Action.SMALL_ICON, Icons.getIcon("big.sneakpeek"));
            }

            public void actionPerformed(ActionEvent e) {
               viewAlbumAction.actionPerformed(e);
            }
         };

      /**
       * F4 opens the settings window, centred over the frame.
       */
      @Text(value = "ui.settings", postfix = "...")
      public Action settingsAction = new AbstractAction() {
            {
               putValue(Action.SMALL_ICON, Icons.getIcon("small.settings"));
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
            }

            public void actionPerformed(ActionEvent e) {
               Tracer.getInstance().trace("show settings");
               show(settingsWindow);
            }
         };

      /**
       * Opens the settings window on the skin settings page; it does nothing when no skin UI is
       * installed.
       */
      public Action skinSettingsAction = new MultilingualAction() {
            {
               putValue(Action.SMALL_ICON, Icons.getIcon("small.skinSettings"));
               setEnabled(false);
            }

            public void actionPerformed(ActionEvent e) {
               if (getSkinUI() != null) {
                  if (!settingsWindow.isShowing()) {
                     settingsWindow.pack();
                     settingsWindow.setVisible(true);
                  }
                  Tracer.getInstance().trace("show skin settings");
                  settingsWindow.buttonBarPane.show(settingsWindow.skinSettingsPanel);
               }
            }

            // Because the name is refreshed on every enable change, the label follows the current
            // skin as skin settings appear and disappear.
            public void setEnabled(boolean enabled) { // This is called before constructor has finished
               super.setEnabled(enabled);
               languageUpdated();
            }

            public void languageUpdated() {
               putValue(Action.NAME, getSkinUI() != null ? Msg.get("ui.skinSettings", engine.getSkin())
                  + "..." : Msg.get("ui.noSkinSettings"));
            }
         };

      /**
       * F12 previews the built album, disabled until the output folder has uploadable files.
       */
      @Text("ui.preview")
      @ToolTipText("ui.viewAlbumToolTip")
      public Action viewAlbumAction = new AbstractAction() {
            {
               putValue(Action.SMALL_ICON, Icons.getIcon("big.preview"));
               setEnabled(false);
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
            }

            // The index file is the index page name plus the page extension in the output folder,
            // resolved against the image folder when relative; index and .html give index.html.
            public void actionPerformed(ActionEvent e) {
               Tracer.getInstance().trace("preview album");
               try {
                  File dir = new File(settingsWindow.getOutputDirectory());
                  if (!dir.isAbsolute()) {
                     dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
                  }
                  File indexFile = new File(dir, settingsWindow.indexPageName.getText() +
                     settingsWindow.pageExtension.getText());

                  // A missing index offers to build changes first; the preview then continues
                  // either way.
                  if (!indexFile.exists()) {
                     int answer = JOptionPane.showConfirmDialog(
                        JAlbumFrame.this,
                        Msg.get("ui.albumNotFoundInfo"),
                        Msg.get("ui.preview"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE);
                     if (answer == JOptionPane.YES_OPTION) {
                        makeChangesAction.actionPerformed(e);
                     } else {
                        return;
                     }
                  }

                  // With the info bar preference on, the album opens inside a generated page; any
                  // failure there falls back to opening the index file directly.
                  if (cfg.isShowInfoBarInPreview()) {
                     try {
                        BrowserLauncher.openLocal(createIframeFor(indexFile));
                     } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                        BrowserLauncher.openLocal(indexFile);
                     }
                  } else {
                     BrowserLauncher.openLocal(indexFile);
                  }

               } catch (IOException ex) {
                  System.err.println(ex);
                  statusBar.setText(ex.getMessage());
               }
            }

            // Writes a frame page plus top and bottom pages into a preview folder under the system
            // temp folder, named after the image folder, and returns the frame page.
            private File createIframeFor(File indexFile) throws IOException, ElementException {
               File tmpDir = new File(System.getProperty("java.io.tmpdir"));
               File previewDir = new File(tmpDir, Msg.get("preview.previewFolder"));
               previewDir.mkdir();

               File projectDir = new File(settingsWindow.directory.getText());
               File iframeTemplate = new File(cfg.progDir, "system/preview.htt");
               File iframeTopTemplate = new File(cfg.progDir, "system/preview-top.htt");
               File iframeBottomTemplate = new File(cfg.progDir, "system/preview-bottom.htt");
               File iframeFile = new File(previewDir, projectDir.getName() + ".html");
               File iframeTopFile = new File(previewDir, projectDir.getName() + "-top" + ".html");
               File iframeBottomFile = new File(previewDir, projectDir.getName() + "-bottom" + ".html");

               Map vars = new HashMap();
               String path = indexFile.toURL().toExternalForm();
               String content = IO.readTextFile(indexFile);
               // The bottom message mentions widgets only when the index page contains the text
               // _jaUserName.
               boolean widgetsOk = content.contains("_jaUserName");
               vars.put("textEncoding", engine.isWriteUTF8() ? "UTF-8" : engine.getTextEncoding());
               vars.put("indexPagePath", path);
               vars.put("title", Msg.get("preview.title", projectDir.getName()));
               vars.put("projectName", projectDir.getName());
               vars.put("closeInfoBar", Msg.get("preview.closeInfoBar"));
               vars.put("topMessage", Msg.get("preview.topMessage"));
               vars.put("noIframeSupport", Msg.get("preview.noIframeSupport", path));

               String widgetsUrl = JAlbumSite.getInstance().getWidgetsUrl();
               vars.put("bottomMessage", widgetsOk ? Msg.get("preview.bottomMessage", widgetsUrl)
                  : Msg.get("preview.bottomMessageNoWidgets", widgetsUrl));

               // A separate engine processes the preview templates
               AlbumBean tmpEngine = new AlbumBean();
               // A separate engine processes the preview templates so the project's engine is not
               // changed; its init failures are wrapped in a RuntimeException.
               try {
                  tmpEngine.init();
               } catch (Exception ex) {
                  throw new RuntimeException(ex);
               }

               tmpEngine.processTemplateFile(iframeTemplate, iframeFile, vars);
               tmpEngine.processTemplateFile(iframeTopTemplate, iframeTopFile, vars);
               tmpEngine.processTemplateFile(iframeBottomTemplate, iframeBottomFile, vars);
               // The close and information images are copied next to the generated pages.
               IO.copyFile(new File(cfg.progDir, "res/close.png"), previewDir);
               IO.copyFile(new File(cfg.progDir, "res/information.gif"), previewDir);

               return iframeFile;
            }
         };

      /**
       * Shows the share window centred over the frame, or raises it when already showing.
       */
      Action showShareWindowAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
               show(shareWindow);
            }
         };

      @Text(value = "ui.publishPanel", postfix = "...")
      Action showPublishWindowAction = new AbstractAction() {
            {
               putValue(ACCELERATOR_KEY,
                  KeyStroke.getKeyStroke(KeyEvent.VK_M,
                  Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }

            // Holding Shift always opens a new wizard; otherwise an open one is raised.
            public void actionPerformed(ActionEvent e) {
               // If a publish wizard is showing, bring it to front unless shift is held
               if (publishWizard != null && publishWizard.isShowing() && (e.getModifiers() & ActionEvent.SHIFT_MASK)
                     == 0) {
                  publishWizard.toFront();
                  return;
               }

               publishWizard = new JPublishWizard(JAlbumFrame.this.context);
               show(publishWizard);
            }
         };

      /**
       * Publishes the album: with accounts it uploads at once or opens the wizard, and without
       * accounts it asks where to publish.
       */
      @Text("ui.upload")
      @ToolTipText
      public Action publishAction = new AbstractAction() {
            {
               putValue(Action.SMALL_ICON, Icons.getIcon("small.upload"));
            }

            public void actionPerformed(ActionEvent e) {
               AccountManager manager = AccountManager.getInstance();
               AccountProfile currentAccount = manager.findCurrentAccount(engine);
               boolean externalAccount = currentAccount != null && !currentAccount.isMyjalbum();
               boolean altDown = (e.getModifiers() & ActionEvent.ALT_MASK) != 0;
               boolean shiftDown = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;

               // With accounts and Shift held, the full publish wizard opens instead of the quick
               // path.
               if (manager.hasAccounts() && shiftDown) {
                  showPublishWindowAction.actionPerformed(e);
               } else if (manager.hasAccounts()) {
                  ui2Engine();
                  File dir = engine.getInterpretedOutputDirectory();
                  // Stops with a message when the output folder is not a directory, before any
                  // wizard is created.
                  if (!dir.isDirectory()) {
                     JOptionPane.showMessageDialog(JAlbumFrame.this,
                        Msg.get("publish.invalidOutputDirectoryError"),
                        Msg.get("publish.publishAlbumTitle"),
                        JOptionPane.INFORMATION_MESSAGE);
                     return;
                  }
                  Tracer.getInstance().trace("open quick publish window");
                  final JPublishWizard pw = new JPublishWizard(JAlbumFrame.this.context);
                  prepareWindow(pw);
                  // Without an account of its own the project lets the user choose one
                  if (currentAccount != null) {
                     pw.accountsStep.connectAction.actionPerformed(null);
                  }

                  // Upload directly unless exactly one of alt-down and external account applies
                  if (!(altDown ^ externalAccount)) {
                     // Plain click with a non-external account, or alt-click with an external one,
                     // uploads at once; the other two combinations show the wizard.
                     pw.publishStep.smartUploadAction.actionPerformed(null);
                  } else {
                     show(pw);
                  }
               } else {
                  // No accounts set up


                  JButton toJalbum = new JButton(Msg.get("upload.toJalbumNet"), Icons.getIcon("big.frog"));
                  // Closes the question dialog, asks whether the user has an account, opens the
                  // signup page when not, then shows sign-in; a successful sign-in reruns this
                  // action with the original event.
                  toJalbum.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e2) {
                           getDialogAncestor((JButton) e2.getSource()).setVisible(false);
                           getDialogAncestor((JButton) e2.getSource()).dispose();
                           final int secondAnswer = JOptionPane.showConfirmDialog(
                              JAlbumFrame.this,
                              Msg.get("upload.haveAccountQuestion"),
                              Msg.get("ui.upload"),
                              JOptionPane.YES_NO_OPTION);

                           // Closed?
                           if (secondAnswer == JOptionPane.CLOSED_OPTION) {
                              // Closing the question drops the publish.
                              return;
                           }

                           // Do they have an account?
                           if (secondAnswer == JOptionPane.NO_OPTION) {
                              try {
                                 BrowserLauncher.openURL(JAlbumSite.getInstance().getSignupUrl());
                              } catch (IOException ex) {
                                 // Nothing to do
                              }
                           }

                           // Show login again:
                           SignInManager sm = SignInManager.getInstance();
                           // After a confirmed sign-in the publish starts over, now taking the
                           // branch for existing accounts.
                           sm.setOnConfirmedSignIn(new Runnable() {
                                 public void run() {
                                    actions.publishAction.actionPerformed(e);
                                 }
                              });

                           SignInManager.getInstance().showDialog();

                        }
                     });
                  JButton toOwnSite = new JButton(Msg.get("upload.toOwnWebSite"), Icons.getIcon("big.earth"));
                  // Closes the question dialog, opens a new publish wizard and adds an empty
                  // account profile to its accounts step.
                  toOwnSite.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e2) {
                           getDialogAncestor((JButton) e2.getSource()).setVisible(false);
                           getDialogAncestor((JButton) e2.getSource()).dispose();
                           // And now we launch the publish wizard with just a twist:
                           showPublishWindowAction.actionPerformed(e);
                           publishWizard.accountsStep.addAccount(
                              new AccountProfile(Msg.get("publish.NewAccount"))
                           );
                        }
                     });
                  // The options are buttons that close the dialog themselves, so the returned
                  // choice is not read.
                  JOptionPane.showOptionDialog(
                     JAlbumFrame.this,
                     Msg.get("upload.destinationQuestion"),
                     Msg.get("ui.upload"),
                     JOptionPane.YES_NO_OPTION,
                     JOptionPane.QUESTION_MESSAGE,
                     null,
                     new Object[]{toJalbum, toOwnSite},
                     toJalbum
                     );

               }
            }
         };

      /**
       * Opens the embed dialog owned by this frame.
       */
      @Text("ui.embedAlbum")
      @ToolTipText
      public Action embedAlbumAction = new AbstractAction() {
            {
               putValue(Action.SMALL_ICON, Icons.getIcon("small.embed"));
            }

            public void actionPerformed(ActionEvent e) {
               JEmbedDialog ed = new JEmbedDialog(JAlbumFrame.this);
               ed.setVisible(true);
            }
         };

      /**
       * Menu shortcut plus comma opens the preferences window.
       */
      Action showPreferencesWindowAction = new AbstractAction() {
            {
               putValue(Action.ACCELERATOR_KEY,
                  KeyStroke.getKeyStroke(
                  KeyEvent.VK_COMMA,
                  Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
                  );
            }

            public void actionPerformed(ActionEvent e) {
               Tracer.getInstance().trace("show preferences");
               show(preferencesWindow);
            }
         };

      /**
       * F7 shows the console, which has held all redirected output since startup.
       */
      Action showConsoleWindowAction = new AbstractAction() {
            {
               putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
            }

            public void actionPerformed(ActionEvent e) {
               console.setVisible(true);
            }
         };
   }

}
