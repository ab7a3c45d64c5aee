package se.dradedex.jalbum;

import info.cqs.remotefs.RemoteFSException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import se.dradedex.component.RiverLayout;
import se.dradedex.jalbum.event.ProgressEvent;
import se.dradedex.jalbum.event.TransferListener;
import se.dradedex.tags.ElementException;

/**
 * The publish wizard. The accounts step picks, adds, edits or removes an FTP/SFTP account and
 * connects to it; the next step uploads the album (its changes or all of it) or deletes it from
 * the server. A transfer runs on its own thread and shows its progress at the bottom of the
 * wizard. Closing the wizard aborts a transfer and disconnects.
 */
public class JPublishWizard extends JDialog {
    private static final String ACCOUNTS = "accounts";
    private static final String TASK = "task";

    protected final JAlbumContext context;
    protected final UploadBean uploadBean = new UploadBean();
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    final JLabel status = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 1000);
    private volatile boolean abortRequested;
    private Thread worker;
    /** The account and remote folder the project was last published to, for the album notices */
    private String publishedAccount = JAlbumContext.getInstance().getEngine().getAccountProfileName();
    private String publishedDirectory = JAlbumContext.getInstance().getEngine().getRemoteDirectory();

    private final Action abortAction = new AbstractAction(Msg.getString("abort")) {
        {
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            abortRequested = true;
        }
    };

    public final AccountsStep accountsStep;
    public final PublishStep publishStep;

    /**
     * A piece of work run by runTransfer.
     */
    protected interface Transfer {
        void run() throws Exception;
    }

    public JPublishWizard(JAlbumContext context) {
        super(context.getFrame(), Msg.getString("ui.publishPanel"), false);
        this.context = context;
        accountsStep = new AccountsStep();
        publishStep = new PublishStep();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        cards.add(accountsStep, ACCOUNTS);
        cards.add(publishStep, TASK);
        JPanel progressPanel = new JPanel(new RiverLayout());
        progressPanel.add("hfill", status);
        progressPanel.add("br hfill", progressBar);
        progressPanel.add(new JButton(abortAction));
        JComponent c = (JComponent) getContentPane();
        c.setBorder(new EmptyBorder(10, 10, 10, 10));
        c.add(cards, BorderLayout.CENTER);
        c.add(progressPanel, BorderLayout.SOUTH);

        uploadBean.addTransferListener(new TransferListener() {
            public void fileProcessingStarted(ProgressEvent e) {
                showProgress(e);
            }

            public void fileProcessingProgress(ProgressEvent e) {
                showProgress(e);
            }

            public void fileProcessingFinished(ProgressEvent e) {
                showProgress(e);
            }

            public void errorOccured(Exception ex, File file) {
                ex.printStackTrace(System.err);
            }
        });
        // The connection is closed once a running transfer has stopped. Without any account the
        // wizard starts by adding one, on a new account that Connect names after its server.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (accountsStep.accounts.getItemCount() == 0) {
                    accountsStep.addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
                    accountsStep.addAccountAction.actionPerformed(null);
                }
            }

            public void windowClosed(WindowEvent e) {
                abortRequested = true;
                final Thread running = worker;
                new Thread("Disconnect") {
                    public void run() {
                        try {
                            if (running != null) {
                                running.join();
                            }
                        } catch (InterruptedException ex) {
                            // Disconnect anyway
                        }
                        uploadBean.disconnect();
                    }
                }.start();
            }
        });
    }

    /**
     * Called on the transferring thread. An abort request is passed on through the event.
     */
    private void showProgress(ProgressEvent e) {
        if (abortRequested) {
            e.abortProcessing();
        }
        final String text = (e.directory == null || e.directory.isEmpty() ? "" : e.directory + ": ") + e.msg;
        final int value = e.total > 0 ? (int) (1000 * Math.min(e.processed, e.total) / e.total) : 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                status.setText(text);
                progressBar.setValue(value);
            }
        });
    }

    /**
     * Shows the step that follows a connection in place of the publish step.
     */
    protected void setTaskStep(Component step) {
        cards.remove(publishStep);
        cards.add(step, TASK);
    }

    /**
     * Takes over the directories found after connecting.
     */
    protected void connected(UploadBean.PathFinder paths) {
        publishStep.remoteDirectory.setText(paths.getResolvedRemoteDirectory());
    }

    /**
     * Runs the transfer on its own thread unless one is running. The outcome is shown when it
     * ends: doneText, got then, or the failure.
     */
    protected void runTransfer(final Transfer transfer, final Supplier<String> doneText) {
        if (worker != null && worker.isAlive()) {
            return;
        }
        abortRequested = false;
        setBusy(true);
        worker = new Thread("Transfer") {
            public void run() {
                Exception failure = null;
                try {
                    transfer.run();
                } catch (Exception ex) {
                    failure = ex;
                }
                final Exception ex = failure;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setBusy(false);
                        if (ex == null) {
                            progressBar.setValue(progressBar.getMaximum());
                            status.setText(doneText.get());
                        } else if (ex instanceof OperationAbortedException) {
                            status.setText(Msg.get("ui.operationAborted"));
                        } else if (isDisplayable()) {
                            status.setText(" ");
                            if (ex instanceof RemoteFSException) {
                                UploadBean.showErrorDialog(JPublishWizard.this, (RemoteFSException) ex, null, getTitle());
                            } else {
                                ex.printStackTrace(System.err);
                                JOptionPane.showMessageDialog(JPublishWizard.this, ex.toString(), getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                });
            }
        };
        worker.start();
    }

    /**
     * Tells the account service of a finished publish: the album moved when the same account got
     * another remote folder than before, else an album added. No notice goes when the service
     * cannot be read.
     */
    private void notifyPublished() {
        AlbumBean engine = context.getEngine();
        try {
            AccountProfile account = AccountManager.getInstance().findCurrentAccount(engine);
            String url = uploadBean.getPathFinder(account, engine).getResolvedAlbumURL();
            String oldUrl = uploadBean.getAbsoluteURL();
            uploadBean.setAbsoluteURL(url);
            Notifier notifier = new Notifier(context);
            if (account.getName().equals(publishedAccount) && publishedDirectory.length() > 0
                    && !publishedDirectory.equals(engine.getRemoteDirectory())) {
                notifier.albumMovedBg(account, oldUrl, url);
            } else {
                notifier.albumAddedBg(account, url);
            }
        } catch (Exception ex) {
            if (Config.getConfig().isDebugMode()) {
                ex.printStackTrace();
            }
        }
        publishedAccount = engine.getAccountProfileName();
        publishedDirectory = engine.getRemoteDirectory();
    }

    private void setBusy(boolean busy) {
        abortAction.setEnabled(busy);
        accountsStep.connectAction.setEnabled(!busy);
        publishStep.smartUploadAction.setEnabled(!busy);
        publishStep.uploadAllAction.setEnabled(!busy);
        publishStep.deleteAlbumAction.setEnabled(!busy);
        if (busy) {
            progressBar.setValue(0);
        }
    }

    /**
     * Picks, adds, edits or removes an account and connects to it. Every saved account is listed;
     * the project's own is chosen, else the first.
     */
    public class AccountsStep extends JPanel {
        public final Icon serverIcon = Icons.getIcon("big.server");
        public final Icon serverConnectionIcon = Icons.getIcon("big.serverConnection");

        public final JComboBox<AccountProfile> accounts = new JComboBox<AccountProfile>();
        private final JTextField ftpServer = new JTextField(24);
        private final JTextField ftpUser = new JTextField(16);
        private final JPasswordField ftpPassword = new JPasswordField(16);
        private final JAdvancedAccountSettingsDialog advanced = new JAdvancedAccountSettingsDialog(JPublishWizard.this, true);

        /**
         * Connects on a background operation that can be aborted, then resolves the album's
         * remote directory and URL. The account is saved once it has connected; a new one is
         * named after its server.
         */
        public final Action connectAction = new AbstractAction(Msg.getString("publish.connect")) {
            public void actionPerformed(ActionEvent e) {
                AccountProfile selected = (AccountProfile) accounts.getSelectedItem();
                if (selected == null) {
                    return;
                }
                if (selected.getName().equals(Msg.get("publish.NewAccount")) && ftpServer.getText().trim().length() > 0) {
                    AccountProfile named = new AccountProfile(ftpServer.getText().trim());
                    uiToAccount(named);
                    accounts.removeItem(selected);
                    addAccount(named);
                    selected = named;
                }
                final AccountProfile account = selected;
                uiToAccount(account);
                uploadBean.disconnect();
                uploadBean.setAccountProperties(account);
                SlowOperation op = new SlowOperation() {
                    public void operation() throws Throwable {
                        uploadBean.connect();
                        setResult(uploadBean.getPathFinder(account, context.getEngine()));
                    }

                    public void abort() {
                        uploadBean.disconnect();
                    }
                };
                try {
                    JLabel label = new JLabel(Msg.getString("publish.communicating") + " " + account.getFtpServer() + "...",
                            serverIcon, JLabel.LEADING);
                    if (!op.launch(JPublishWizard.this, label, serverConnectionIcon, getTitle())) {
                        return;
                    }
                } catch (RemoteFSException ex) {
                    UploadBean.showErrorDialog(JPublishWizard.this, ex, account.getFtpServer(), getTitle());
                    return;
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(JPublishWizard.this, t.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                UploadBean.PathFinder paths = (UploadBean.PathFinder) op.getResult();
                uploadBean.setAbsoluteURL(paths.getResolvedAlbumURL());
                context.getEngine().setAccountProfileName(account.getName());
                connected(paths);
                status.setText(account.getFtpServer());
                cardLayout.show(cards, TASK);
                AccountManager.getInstance().addAccount(account);
            }
        };

        public final Action addAccountAction = new AbstractAction(Msg.getString("publish.addAccount") + "...") {
            public void actionPerformed(ActionEvent e) {
                try {
                    new JAddAccountDialog(JPublishWizard.this, true, false).setVisible(true);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(JPublishWizard.this, ex.toString(), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        /**
         * Removes the chosen account from the list and from the saved accounts.
         */
        public final Action removeAccountAction = new AbstractAction(Msg.getString("publish.removeAccount")) {
            public void actionPerformed(ActionEvent e) {
                AccountProfile selected = (AccountProfile) accounts.getSelectedItem();
                if (selected == null) {
                    return;
                }
                accounts.removeItem(selected);
                try {
                    AccountManager.getInstance().removeAccount(selected);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(JPublishWizard.this, ex.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        AccountsStep() {
            super(new RiverLayout());
            for (AccountProfile account : AccountManager.getInstance().getAccounts()) {
                accounts.addItem(account);
            }
            AccountProfile current = AccountManager.getInstance().findCurrentAccount(context.getEngine());
            if (current != null) {
                accounts.setSelectedItem(current);
            }
            if (accounts.getSelectedItem() != null) {
                accountToUI((AccountProfile) accounts.getSelectedItem());
            }
            accounts.addActionListener(e -> {
                if (accounts.getSelectedItem() != null) {
                    accountToUI((AccountProfile) accounts.getSelectedItem());
                }
            });
            add("hfill", accounts);
            add(new JButton(addAccountAction));
            add(new JButton(removeAccountAction));
            add("p", new JLabel(Msg.getString("publish.server")));
            add("tab hfill", ftpServer);
            add("br", new JLabel(Msg.getString("ui.userName")));
            add("tab", ftpUser);
            add("br", new JLabel(Msg.getString("ui.password")));
            add("tab", ftpPassword);
            add("p", new JButton(new AbstractAction(Msg.getString("ui.advancedPanel") + "...") {
                public void actionPerformed(ActionEvent e) {
                    advanced.setVisible(true);
                }
            }));
            add("p right", new JButton(connectAction));
        }

        /**
         * Adds the account to the choice, in place of one of the same name, and selects it.
         */
        public void addAccount(AccountProfile account) {
            accounts.removeItem(account);
            accounts.addItem(account);
            accounts.setSelectedItem(account);
            accountToUI(account);
            cardLayout.show(cards, ACCOUNTS);
        }

        private void accountToUI(AccountProfile a) {
            ftpServer.setText(a.getFtpServer());
            ftpUser.setText(a.getFtpUser());
            ftpPassword.setText(a.getFtpPassword());
            advanced.ftpPort.setText(String.valueOf(a.getFtpPort()));
            advanced.passiveMode.setSelected(a.isPassiveMode());
            advanced.secureFtp.setSelected(a.isSecureFtp());
            advanced.ftpForceUTF8.setSelected(a.isFtpForceUTF8());
            advanced.showServerRootDirectory.setSelected(a.isShowServerRootDirectory());
        }

        /**
         * A port that is not a number is left as it was.
         */
        private void uiToAccount(AccountProfile a) {
            a.setFtpServer(ftpServer.getText().trim());
            a.setFtpUser(ftpUser.getText().trim());
            a.setFtpPassword(new String(ftpPassword.getPassword()));
            try {
                a.setFtpPort(Integer.parseInt(advanced.ftpPort.getText().trim()));
            } catch (NumberFormatException ex) {
                // Keep the old port
            }
            a.setPassiveMode(advanced.passiveMode.isSelected());
            a.setSecureFtp(advanced.secureFtp.isSelected());
            a.setFtpForceUTF8(advanced.ftpForceUTF8.isSelected());
            a.setShowServerRootDirectory(advanced.showServerRootDirectory.isSelected());
        }
    }

    /**
     * Uploads the album to the remote directory, or deletes it there.
     */
    public class PublishStep extends JPanel {
        private final JTextField remoteDirectory = new JTextField(30);

        /**
         * Uploads what changed since the last upload.
         */
        public final Action smartUploadAction = new AbstractAction(Msg.getString("publish.uploadChanges")) {
            public void actionPerformed(ActionEvent e) {
                upload(false);
            }
        };

        /**
         * Uploads every file of the album again.
         */
        public final Action uploadAllAction = new AbstractAction(Msg.getString("publish.uploadAll")) {
            public void actionPerformed(ActionEvent e) {
                upload(true);
            }
        };

        /**
         * After a confirmation, removes the remote directory with all it holds and tells the
         * site that the album is gone.
         */
        public final Action deleteAlbumAction = new AbstractAction(Msg.getString("publish.deleteAlbum") + "...") {
            public void actionPerformed(ActionEvent e) {
                if (!uploadBean.isConnected()) {
                    cardLayout.show(cards, ACCOUNTS);
                    return;
                }
                final String remote = remoteDirectory.getText().trim();
                if (JOptionPane.showConfirmDialog(JPublishWizard.this, Msg.get("publish.deleteAlbumQuestion", remote),
                        getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                final AccountProfile account = (AccountProfile) accountsStep.accounts.getSelectedItem();
                final String url = uploadBean.getAbsoluteURL();
                runTransfer(new Transfer() {
                    public void run() throws Exception {
                        uploadBean.deleteDirectory(remote);
                        // The album is no longer published, so the next publish adds one
                        publishedDirectory = "";
                        uploadBean.setAbsoluteURL(null);
                        try {
                            new Notifier(context).albumDeletedBg(account, url);
                        } catch (IOException | ElementException ex) {
                            ex.printStackTrace(System.err);
                        }
                    }
                }, () -> Msg.get("publish.albumDeleted", remote));
            }
        };

        /**
         * Uploads the album (what changed since the last upload, or all of it), then the hi-res
         * copies when the album includes them, then the lifeboat. Without a connection the
         * accounts step is shown instead. The wizard is shown, since it carries the progress.
         */
        private void upload(final boolean fullUpdate) {
            if (!JPublishWizard.this.isShowing()) {
                JPublishWizard.this.setVisible(true);
            }
            if (!uploadBean.isConnected()) {
                cardLayout.show(cards, ACCOUNTS);
                return;
            }
            final AlbumBean engine = context.getEngine();
            engine.setRemoteDirectory(remoteDirectory.getText().trim());
            runTransfer(new Transfer() {
                public void run() throws Exception {
                    AlbumManifest manifest = uploadBean.uploadAlbum(context, fullUpdate);
                    AlbumObject root = context.getAlbumObjectfactory().createInstance(new File(engine.getDirectory()));
                    if (engine.isIncludeHiResImages()) {
                        uploadBean.uploadHiresFiles(root, manifest, null);
                    }
                    notifyPublished();
                    uploadBean.uploadLifeboat(context, root);
                }
            }, () -> uploadBean.getAbsoluteURL() != null ? uploadBean.getAbsoluteURL() : Msg.get("publish.done"));
        }

        PublishStep() {
            super(new RiverLayout());
            add(new JLabel(Msg.getString("publish.remoteFolder")));
            add("tab hfill", remoteDirectory);
            add("p right", new JButton(deleteAlbumAction));
            add(new JButton(uploadAllAction));
            add(new JButton(smartUploadAction));
        }
    }
}
