/*
 * Manages one user's sign-in, using a modal dialog whose user name and password fields belong to
 * the manager itself. The sign-in action copies the dialog's choices into the frame's preferences
 * window and saves them. doSignIn then marks the user signed in at once and checks the credentials
 * on a daemon thread. That thread stores an expiry time and a license flag in package preferences,
 * which getLicenseCode reads later, and it links or creates a matching account profile, fires a
 * "signIn" property change and runs a one-shot callback. On an authentication failure it restores
 * the sign-in button and reopens the dialog.
 */
package se.dradedex.jalbum;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.Platform;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

public class SignInManager {

    /**
     * Preference key for the donor flag read by isOldDonor; nothing in this class writes it.
     */
    private static final String JALBUM_SUPPORTER = "jAlbumSupporter";
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static SignInManager theInstance;
    protected JAlbumContext context;
    protected JSignInDialog theDialog;
    /**
     * These fields are owned by the manager, not the dialog: the dialog places the same components
     * in its layout, so getUserName and getPassword read whatever was typed there.
     */
    protected JTextField userName = new JSmartTextField(10);
    protected JPasswordField password = new JPasswordField(10);
    /**
     * signedIn turns true as soon as doSignIn starts. confirmedSignedIn turns true only after the
     * background thread gets past the account query without an authentication failure, which
     * includes the case where that query threw an IOException.
     */
    protected boolean signedIn;
    protected boolean confirmedSignedIn;
    private PropertyChangeSupport changeSupport;
    /**
     * One-shot callback, queued on the event thread after a confirmed sign-in and then cleared;
     * declining in the close confirmation also clears it.
     */
    private Runnable onConfirmedSignIn;
    /**
     * Result of the last account query; it stays null until one succeeds and keeps its old value
     * when a later query fails with an IOException.
     */
    protected AccountManager.AccountStatus status;
    /**
     * Per-user node for this class's package; sign-in writes accountExpires and validLicense here
     * for getLicenseCode.
     */
    protected Preferences preferences = Preferences.userNodeForPackage(SignInManager.class);
    /**
     * Hides the dialog, clears "do not show again" in both places and copies remember-me into both
     * rememberSignIn and backgroundSignInOnStart, so a remembered user is signed in through
     * onStart at the next launch. The password is kept in preferences only when remembered;
     * otherwise it is blanked, while the stored user name is left as it was.
     */
    protected Action signInAction = new AbstractAction(Msg.get("ui.signIn"), Icons.getIcon("big.signIn")) {
        public void actionPerformed(ActionEvent e) {
            theDialog.setVisible(false);
            JPreferencesWindow prefs = getWindow().preferencesWindow;
            theDialog.doNotShowAgain.setSelected(false);
            prefs.doNotShowSigninAgain.setSelected(false);
            boolean rememberMe = theDialog.rememberMe.isSelected();
            prefs.rememberSignIn.setSelected(rememberMe);
            prefs.backgroundSignInOnStart.setSelected(rememberMe);
            if (rememberMe) {
                prefs.userName.setText(getUserName());
                prefs.password.setText(getPassword());
            } else {
                prefs.password.setText("");
            }
            // Saved before doSignIn, so these choices persist even if verification fails later.
            prefs.savePreferences();
            doSignIn();
        }
    };

    /**
     * With no frame, the fields start empty; otherwise they are seeded from the preferences
     * window, so a remembered user sees the stored credentials.
     */
    protected SignInManager() {
        this.context = JAlbumContext.getInstance();
        if (getWindow() != null) {
            JPreferencesWindow prefs = getWindow().preferencesWindow;
            userName.setText(prefs.userName.getText());
            password.setText(prefs.password.getText());
        }
    }

    public static SignInManager getInstance() {
        if (theInstance == null) {
            theInstance = new SignInManager();
        }
        return theInstance;
    }

    /**
     * The window argument is ignored; this returns the same shared instance as the no-argument
     * form.
     */
    public static SignInManager getInstance(JAlbumFrame window) {
        return getInstance();
    }

    protected JAlbumFrame getWindow() {
        return context.getFrame();
    }

    /**
     * A stored validLicense flag, when the key exists, takes precedence over the expiry check: a
     * stored false with a future accountExpires still yields no license. Both checks also require
     * isSignedIn unless there is no frame. The result is an MD5 digest of the trimmed user name
     * plus a fixed suffix, or the empty string.
     */
    public String getLicenseCode() {
        boolean ok = false;
        try {
            if (keyExists("validLicense")) {
                ok = (getWindow() == null || isSignedIn()) && preferences.getBoolean("validLicense", false);
            } else {
                // A missing key defaults to 0, the epoch, which is always in the past, so with no
                // stored expiry the check fails.
                Date accountExpires = new Date(preferences.getLong("accountExpires", 0));
                if ((getWindow() == null || isSignedIn()) && new Date().before(accountExpires)) {
                    ok = true;
                }
            }
        } catch (BackingStoreException ex) {
        }
        // If listing the preference keys throws a BackingStoreException, ok stays false and the
        // empty string is returned.
        return ok ? DigestUtil.md5(getUserName() + "part" + "of" + "it") : "";
    }

    /**
     * A linear scan of the node's keys; it tells a stored false apart from an absent key, which
     * getBoolean with a default cannot do.
     */
    private boolean keyExists(String key) throws BackingStoreException {
        for (String k : preferences.keys()) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLicenseValid() {
        // The digest is never empty, so this is true exactly when getLicenseCode's conditions
        // hold.
        return getLicenseCode().length() > 0;
    }

    public boolean isOldDonor() {
        return preferences.getBoolean(JALBUM_SUPPORTER, false);
    }

    public AccountManager.AccountStatus getAccountStatus() {
        return status;
    }

    /**
     * Clears the password in both fields and turns off background sign-in, but keeps the user name
     * and rememberSignIn. A frame must exist. The stored license preferences stay, but
     * getLicenseCode now returns the empty string because isSignedIn is false.
     */
    public void doSignOut() {
        Tracer.getInstance().trace("signout");
        JPreferencesWindow prefs = getWindow().preferencesWindow;
        prefs.backgroundSignInOnStart.setSelected(false);
        prefs.password.setText("");
        password.setText("");
        prefs.savePreferences();
        signedIn = false;
        confirmedSignedIn = false;
        getWindow().accountStatusPanel.setVisible(false);
        getWindow().settingsWindow.excludeBacklinks.setEnabled(false);
        getWindow().setTitle();
        firePropertyChange("signIn", true, false);
    }

    /**
     * Updates state and the toolbar on the calling thread before any network work, so the button
     * shows sign-out while verification is still running.
     */
    private void doSignIn() {
        Tracer.getInstance().trace("signin");
        signedIn = true;
        getWindow().actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));
        getWindow().toolBars.signInOutButton.setAction(getWindow().actions.signOutAction);

        Thread backgroundThread = new Thread("Background authenticator") {
            public void run() {
                try {
                    try {
                        // An AuthenticationException goes to the handler below; an IOException
                        // skips the rest of this block but still reaches the confirmation steps
                        // after it.
                        status = AccountManager.getJalbumAccountStatus(getUserName(), getPassword());
                        // A user name returned by the server replaces the typed one, and the
                        // sign-out label is rebuilt from it.
                        String username = status.get("username");
                        if (username != null) {
                            setUserName(username);
                            getWindow().actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));

                            Date accountExpires = status.getAccountExpires();
                            if (accountExpires == null) {
                                accountExpires = new Date(99999999999999L); // Far future: no expiry
                            }
                            // The expiry is stored only for a paid account that has not yet
                            // expired; otherwise the key is removed, so getLicenseCode's fallback
                            // check fails.
                            if (status.isPaid() && new Date().before(accountExpires)) {
                                preferences.putLong("accountExpires", accountExpires.getTime());
                            } else {
                                preferences.remove("accountExpires");
                            }
                            // Written only when the server sends the value; anything other than
                            // "true" stores false. If the value is absent, an earlier stored flag
                            // stays and still overrides the expiry check.
                            String validLicense = status.get("validLicense");
                            if (validLicense != null) {
                                preferences.putBoolean("validLicense", "true".equals(validLicense));
                            }
                        }
                        getWindow().accountStatusPanel.setStatus(status);
                        getWindow().accountStatusPanel.setVisible(true);

                        // Listeners receive this notification on the background thread, not on the
                        // event thread.
                        firePropertyChange("signIn", false, true);

                    } catch (IOException ex) {
                        if (Config.getConfig().isDebugMode()) {
                            ex.printStackTrace();
                        }
                    }
                    // Runs after both a successful query and an IOException; backlink exclusion is
                    // enabled for a valid license or a donor.
                    getWindow().settingsWindow.excludeBacklinks.setEnabled(isLicenseValid() || isOldDonor());
                    getWindow().setTitle();
                    confirmedSignedIn = true;

                    // When the status names an account type, the matching profile is found by user
                    // name and created through activation if missing. Otherwise its FTP password
                    // is updated to the sign-in password when they differ.
                    if (status != null && status.containsKey("accountType")) {
                        AccountManager mgr = AccountManager.getInstance();
                        AccountProfile existing = mgr.findJAlbumAccountByUserName(getUserName());
                        if (existing == null) {
                            existing = activateJalbumAccount(mgr);
                        } else {
                            if (!existing.getFtpPassword().equals(getPassword())) {
                                existing.setFtpPassword(getPassword());
                                try {
                                    mgr.saveAccounts();
                                } catch (Exception ex) {
                                    ex.printStackTrace(System.err);
                                }
                            }
                        }
                        // The engine is switched to the hosting profile only when no profile was
                        // selected or the selected one is itself a hosting profile, so another
                        // profile the user chose stays selected. The frame is marked clean after
                        // the switch.
                        AccountProfile previouslySelected = mgr.findAccountByName(JAlbumContext.getInstance().getEngine().getAccountProfileName());
                        if (existing != null && !existing.equals(previouslySelected)
                                && (previouslySelected == null || previouslySelected.isMyjalbum())) {
                            getWindow().getEngine().setAccountProfileName(existing.getName());
                            getWindow().markAsClean();
                        }
                    }
                    // Queued on the event thread and then cleared, so it runs at most once for
                    // each setOnConfirmedSignIn call.
                    if (onConfirmedSignIn != null) {
                        SwingUtilities.invokeLater(onConfirmedSignIn);
                        onConfirmedSignIn = null;
                    }
                } catch (AuthenticationException ex) {
                    // On an authentication failure, the signed-in state and toolbar button are
                    // restored. The exception message is turned into a message key under "ui." and
                    // shown. invokeAndWait keeps this thread blocked until the modal dialog
                    // reopened after the message is closed.
                    signedIn = false;
                    getWindow().toolBars.signInOutButton.setAction(getWindow().actions.signInAction);
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(theDialog, Msg.get("ui." + ex.getMessage()), Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
                                showDialog();
                            }
                        });
                    } catch (Exception ex1) {
                        ex1.printStackTrace(System.err);
                    }
                }
            }
        };
        // As a daemon, the thread does not keep the JVM running at exit.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Creates and registers an account profile for the signed-in user's hosting account.
     */
    private AccountProfile activateJalbumAccount(AccountManager manager) {
        // Posts the credentials, interface language and a confirmed flag as form data to the
        // activation URL, then reads the result and account elements from the reply. It returns
        // null on a non-200 status (the IOException is caught without output), when there is no
        // account element, and on module, URL or element errors. A missing result element throws a
        // RuntimeException that reaches the sign-in thread.
        try {
            Map data = new HashMap();
            data.put("userName", getUserName());
            data.put("password", getPassword());
            data.put("language", Config.getConfig().getInterpretedLanguage());
            data.put("confirmed", "true");

            HttpConnection conn = new HttpConnection(JAlbumSite.getTrueInstance().getMyJAlbumActivationUrl());
            HttpResponse resp = conn.Post(data);

            if (Config.getConfig().isDebugMode()) {
                System.out.println("Response from authetication: " + resp.getContentAsString());
            }

            if (resp.getStatusCode() != 200) {
                throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
            }

            String doc = resp.getContentAsString();
            String result = Elements.contentOfElement("result", doc);
            Element account = Elements.getElementByName("account", doc, false);

            if (result == null) {
                throw new RuntimeException("Script error. Please contact hosting@company.example:\n" + doc);
            } else if (account == null) {
                return null;
            }

            // The profile is built with the ftpServer attribute, then every attribute of the
            // account element is copied onto the bean property of the same name before the profile
            // is registered.
            Map attributes = account.getAttributes();

            AccountProfile newProfile = new AccountProfile((String) attributes.get("ftpServer"));
            BeanBinder.setProperties(newProfile, attributes);
            manager.addAccount(newProfile);
            return newProfile;

        } catch (ModuleException ex) {
            ex.printStackTrace(System.err);
        } catch (MalformedURLException ex) {
            ex.printStackTrace(System.err);
        } catch (ElementException ex) {
            ex.printStackTrace(System.err);
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * Called at startup, and it requires a frame. It signs in in the background only when the
     * preference is set, which the sign-in action sets from remember-me.
     */
    public void onStart() {
        JPreferencesWindow prefs = getWindow().preferencesWindow;
        if (prefs.backgroundSignInOnStart.isSelected()) {
            Tracer.getInstance().trace("bg signin");
            doSignIn();
        }
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isConfirmedSignedIn() {
        return confirmedSignedIn;
    }

    public String getUserName() {
        // The user name is trimmed, but the password is returned exactly as typed.
        return userName.getText().trim();
    }

    public void setUserName(String userName) {
        this.userName.setText(userName);
    }

    public String getPassword() {
        return new String(password.getPassword());
    }

    public void setPassword(String password) {
        this.password.setText(password);
    }

    /**
     * Builds the dialog once; synchronized so concurrent callers build a single dialog. The
     * frame's sign-in action is disabled while construction runs.
     */
    private synchronized JSignInDialog getDialog() {
        if (theDialog == null) {
            getWindow().actions.signInAction.setEnabled(false);
            theDialog = new JSignInDialog(getWindow());
            getWindow().actions.signInAction.setEnabled(true);
        }
        return theDialog;
    }

    /**
     * Asks for confirmation with explanatory HTML whose links open in the browser. Any answer but
     * Yes leaves the sign-in dialog open. On Yes, it drops the pending callback, turns off
     * background sign-in and wipes the stored credentials unless remember-me is ticked.
     */
    protected Action closeAction = new AbstractAction(Msg.get("ui.noThanks")) {
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("close signin clicked");

            JTextPane info = new JTextPane();
            info.setEditable(false);
            info.setContentType("text/html");
            String text = Msg.get("ui.whySignInInfo", JAlbumSite.getInstance().getWidgetsUrl());
            info.setText("<html><body><font face=\"sansserif\" size=4>" + text + "</font></body></html>");
            info.setOpaque(false);
            info.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        try {
                            BrowserLauncher.openURL(e.getURL().toExternalForm());
                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(theDialog, ex.getMessage(), Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });

            // The dialog's own layout never includes doNotShowAgain, so this confirmation is the
            // only place it appears; its state is read after a Yes answer. The empty label adds
            // spacing above it.
            Object[] objs = {info, new JLabel(""), theDialog.doNotShowAgain};
            int answer = JOptionPane.showConfirmDialog(theDialog, objs, Msg.get("ui.closeSignInWindow"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }

            signedIn = false;
            theDialog.setVisible(false);
            onConfirmedSignIn = null;
            Tracer.getInstance().trace("close signin confirmed");
            JPreferencesWindow prefs = getWindow().preferencesWindow;
            prefs.doNotShowSigninAgain.setSelected(theDialog.doNotShowAgain.isSelected());
            boolean rememberMe = theDialog.rememberMe.isSelected();
            prefs.rememberSignIn.setSelected(rememberMe);
            prefs.backgroundSignInOnStart.setSelected(false);
            if (!rememberMe) {
                prefs.userName.setText("");
                prefs.password.setText("");
            }
            prefs.savePreferences();
        }
    };

    /**
     * Builds the dialog if needed and positions it before showing it, which matters because the
     * dialog's setVisible captures the screen at its current bounds. The call blocks while the
     * modal dialog is open.
     */
    public void showDialog() {
        Tracer.getInstance().trace("signin presented");

        getDialog();
        // Position the dialog
        if (getWindow().isShowing()) {
            JAlbumFrame.centerRelativeTo(theDialog, getWindow());
        } else {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension screenSize = tk.getScreenSize();
            Dimension frameSize = theDialog.getSize();
            // For example, a 1920x1080 screen and a 600x400 dialog give the location (660, 340).
            theDialog.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        }
        theDialog.setVisible(true);

    }

    public void setOnConfirmedSignIn(Runnable r) {
        this.onConfirmedSignIn = r;
    }

    /**
     * The change support is created on the first registration, and null listeners are ignored;
     * until a listener is added, firePropertyChange does nothing.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * An undecorated modal dialog sized to its background image. Apart from Mac OS X, it fakes
     * transparency by painting a capture of the screen underneath behind the image.
     */
    public class JSignInDialog extends JDialog {

        JSmartBackgroundPanel backgroundPanel = new JSmartBackgroundPanel();
        JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
        JLinkLabel signupLink = new JLinkLabel(JAlbumSite.getInstance().getSignupUrl(), Msg.get("ui.noUserName"));
        JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
        JLinkLabel forgotPasswordLink = new JLinkLabel(JAlbumSite.getInstance().getForgotPasswordUrl(), Msg.get("ui.forgotPassword"), Msg.get("ui.forgotPasswordToolTip"));
        JCheckBox rememberMe = new JCheckBox(Msg.get("ui.rememberMe"), true);
        JButton signInButton = new JButton(signInAction);
        JCheckBox doNotShowAgain = new JCheckBox(Msg.get("ui.doNotShowAgain"));
        JButton noThanksButton = new JButton(closeAction);
        JLinkLabel whySignInLink = new JLinkLabel(JAlbumSite.getInstance().getWhySignInUrl(), Msg.get("ui.whySignIn"));

        public JSignInDialog(JFrame frame) {
            super(frame, true);
            init();
        }

        /**
         * The capture also runs when hiding, and it is taken from the dialog's current bounds, so
         * callers must set the location first, as showDialog does.
         */
        public void setVisible(boolean visible) {
            // In non-OSX, the form is transparent, so we need to capture the screen and make the form background look transparent.
            if (!"Mac OS X".equals(System.getProperty("os.name"))) {
                try {
                    Robot rbt = new Robot();
                    // Ensure the main window is visible before grabbing the background. The event
                    // thread does not wait: only it could show the window.
                    while (!getWindow().isVisible() && !SwingUtilities.isEventDispatchThread()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                        }
                    }
                    backgroundPanel.bg = rbt.createScreenCapture(getBounds());
                } catch (AWTException ex) {
                }
            }
            super.setVisible(visible);
        }

        private void init() {
            getRootPane().putClientProperty("apple.awt.draggableWindowBackground", "false");
            // Must be called before the dialog becomes displayable, which is why it comes first in
            // init.
            setUndecorated(true);

            rememberMe.setOpaque(false);
            doNotShowAgain.setOpaque(false);

            setBackground(new Color(255, 255, 255, 0));
            // The image is loaded relative to this class's package, and its size sets the dialog
            // size before pack.
            ImageIcon icon = new ImageIcon(getClass().getResource("images/signinwindow.png"));
            Dimension iconSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
            setSize(iconSize);

            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // The close spot is a 22x20 rectangle starting 34 px left of the right edge at
                    // y 34; a 500 px wide dialog reacts to clicks at x 466 to 488 and y 34 to 54,
                    // running closeAction with a null event.
                    Rectangle hitArea = new Rectangle(getWidth() - 34, 34, 22, 20);
                    if ((hitArea.contains(e.getPoint()))) {
                        closeAction.actionPerformed(null);
                    }
                }
            });

            // Requires a frame: the checkboxes start from the stored preference states.
            JPreferencesWindow prefs = getWindow().preferencesWindow;
            rememberMe.setSelected(prefs.rememberSignIn.isSelected());
            doNotShowAgain.setSelected(prefs.doNotShowSigninAgain.isSelected());

            backgroundPanel.setBackground(new Color(255, 255, 255, 0));
            backgroundPanel.setBackgroundImage(icon.getImage());
            backgroundPanel.setOpaque(true);

            getContentPane().add(backgroundPanel);

            setLargerFont(userNameLabel);
            setLargerFont(userName);
            setLargerFont(passwordLabel);
            setLargerFont(password);
            if (Platform.isMac()) {
                setSmallerFont(signupLink);
                setSmallerFont(forgotPasswordLink);
            }

            // The layout inside the border has an 80 px high filler at the top, the fields in the
            // centre, a zero-width spacer at the west and remember-me with the sign-in button at
            // the south.
            JPanel c = new JMyPanel();
            c.setLayout(new BorderLayout());
            c.setBorder(BorderFactory.createEmptyBorder(30, 0, 36, 36));
            backgroundPanel.add(c);

            JPanel topContainer = new JMyPanel();
            topContainer.setLayout(new BorderLayout());
            topContainer.setPreferredSize(new Dimension(200, 80));

            JPanel centeredLabelPanel = new JMyPanel();

            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.CENTER;

            gridbag.setConstraints(centeredLabelPanel, constraints);

            centeredLabelPanel.setLayout(gridbag);
            c.add(topContainer, BorderLayout.NORTH);

            JPanel fieldsContainer = new JMyPanel();
            fieldsContainer.setPreferredSize(new Dimension(300, 140));
            if (Platform.isMac()) {
                fieldsContainer.setLayout(new RiverLayout(5, 3));
            } else {
                fieldsContainer.setLayout(new RiverLayout(5, 4));
            }

            // Each label comes before its field, with a help link after it, placed according to
            // the RiverLayout constraint strings.
            fieldsContainer.add("p right", userNameLabel);
            fieldsContainer.add(userName);
            fieldsContainer.add("br", signupLink);
            fieldsContainer.add("p", passwordLabel);
            fieldsContainer.add(password);
            fieldsContainer.add("br", forgotPasswordLink);
            c.add(fieldsContainer, BorderLayout.CENTER);

            JPanel emptyPanel = new JMyPanel();
            emptyPanel.setPreferredSize(new Dimension(0, 140));
            c.add(emptyPanel, BorderLayout.WEST);

            JPanel southContainer = new JMyPanel();
            southContainer.setPreferredSize(new Dimension(260, 55));
            southContainer.setLayout(new RiverLayout(1, 2));
            southContainer.add("p right", rememberMe);
            southContainer.add(new JLabel("    "));
            southContainer.add(signInButton);

            c.add(southContainer, BorderLayout.SOUTH);
            // Enter in either field triggers signInAction through the default button.
            getRootPane().setDefaultButton(signInButton);
            setLargerFont(signInButton);

            pack();
        }
    }

    /**
     * Sets a fixed 15-point size whatever the original was, while setSmallerFont works relative to
     * the current size: 13 becomes 11.
     */
    private static void setLargerFont(JComponent comp) {
        Font f = comp.getFont();
        comp.setFont(f.deriveFont(15f));
    }

    private static void setSmallerFont(JComponent comp) {
        Font f = comp.getFont();
        comp.setFont(f.deriveFont(f.getSize2D() - 2f));
    }

    /**
     * Transparent, so the background panel's capture and image show through.
     */
    class JMyPanel extends JPanel {

        public JMyPanel() {
            setOpaque(false);
            setBackground(new Color(255, 255, 255, 0));
        }
    }

    /**
     * Paints the screen capture at the origin, then the image centred and shrunk by the insets,
     * then the normal component painting.
     */
    static class JSmartBackgroundPanel extends JPanel {

        Image bg;
        Image image;

        public void setBackgroundImage(Image im) {
            image = im;
        }

        public void paintComponent(Graphics g) {
            if (bg != null) {
                g.drawImage(bg, 0, 0, null);
            }
            if (image != null) {
                int iw = image.getWidth(null);
                int ih = image.getHeight(null);
                int cw = getWidth();
                int ch = getHeight();
                // For example, a 500x400 panel with a 460x360 image and no insets draws the image
                // at (20, 20) at full size; with 10 px insets on every side it is drawn at (30,
                // 30) at 440x340.
                int ix = (cw - iw) / 2;
                int iy = (ch - ih) / 2;
                Insets border = getInsets();
                iw -= border.left + border.right;
                ih -= border.top + border.bottom;
                ix += border.left;
                iy += border.top;
                g.drawImage(image, ix, iy, iw, ih, null);
            }
            super.paintComponent(g);
        }

        /**
         * The preferred size is at least the image size, so pack gives the dialog room for the
         * whole background.
         */
        public Dimension getPreferredSize() {
            if (image == null) {
                return super.getPreferredSize();
            } else {
                Dimension sp = super.getPreferredSize();
                int width = image.getWidth(null);
                int height = image.getHeight(null);
                return new Dimension(Math.max(width, sp.width), Math.max(height, sp.height));
            }
        }
    }
}
