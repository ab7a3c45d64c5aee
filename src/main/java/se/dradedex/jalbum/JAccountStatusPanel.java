package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The status bar's view of the signed-in account: its user name and account type, as the account
 * service last reported them.
 */
public class JAccountStatusPanel extends JPanel {

    private final JLabel label = new JLabel();

    /**
     * Asks the account service again for the signed-in user's status, in the background, and
     * shows it. Does nothing when nobody is signed in.
     */
    public final Action updateAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            final SignInManager mgr = SignInManager.getInstance();
            if (!mgr.isSignedIn()) {
                return;
            }
            Thread t = new Thread("Account status updater") {
                public void run() {
                    try {
                        final AccountManager.AccountStatus status =
                            AccountManager.getJalbumAccountStatus(mgr.getUserName(), mgr.getPassword());
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                setStatus(status);
                            }
                        });
                    } catch (IOException | AuthenticationException ex) {
                        if (Config.getConfig().isDebugMode()) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    };

    public JAccountStatusPanel(JAlbumContext context) {
        super(new BorderLayout());
        label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        add(label, BorderLayout.CENTER);
    }

    /**
     * Shows e.g. "alice (free)"; the type is left out when the service gave none.
     */
    public void setStatus(AccountManager.AccountStatus status) {
        String text = status.get("username") != null ? status.get("username") : SignInManager.getInstance().getUserName();
        String type = status.get("accountType");
        label.setText(type != null && type.length() > 0 ? text + " (" + type + ")" : text);
        revalidate();
    }
}
