/*
 * Lets the publish wizard add an account in one of two ways, chosen with radio buttons: a blank
 * profile, or a hosted account activated online with a user name and password. OK either adds a
 * blank AccountProfile to the owner wizard's accounts step or calls activateAccount, which posts
 * the credentials to an activation URL through postPage. postPage runs the HTTP post as a
 * SlowOperation and reads the XML-style reply. It shows the reply's message, may post again with
 * confirmation, and turns a returned account element into a new profile before connecting. The
 * owner must be a JPublishWizard, since the OK action and postPage both cast getOwner to it.
 */
package se.dradedex.jalbum;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;

/**
 * Dialog for adding user account information.
 * 
 */
public class JAddAccountDialog extends JSmartDialog {

	/**
	 * True while the existing-account choice is active; the radio listeners keep it in step with
	 * the panel shown, and OK reads it to choose between a blank profile and online activation.
	 */
	private boolean isExisting = true;
	/**
	 * Selects the alternative activation URL, prints the server reply to the console, and adds a
	 * suffix to the title.
	 */
	private boolean altActivationUrl;
	
	// Icons
	private JAlbumFrameIcons icons = JAlbumFrameIcons.getInstance();

	// Buttons
	private JLabel tipLabel = new JLabel(Msg.getString("ui.signupTipLabel"));

	private JRadioButton addExisting = new JRadioButton(Msg.getString("publish.useExisting"));

	private JRadioButton addMyJAlbum = new JRadioButton(Msg.getString("publish.useMyJAlbum"));

	/**
	 * The instance initializer groups the two radio buttons so only one can be selected, starting
	 * on the existing choice; init later clicks the other.
	 */
	private ButtonGroup addType = new ButtonGroup() {
	{
		add(addExisting);
		add(addMyJAlbum);
		addExisting.setSelected(true);
	}
	};

	ControlPanel myjalbumPanel = new ControlPanel(Msg.getString("publish.myJAlbumAccount"));

	JLabel userNameLabel = new JLabel(Msg.getString("ui.userName"));

	JTextField userName = new JSmartTextField(16);

	JLabel passwordLabel = new JLabel(Msg.getString("ui.password"));

	JPasswordField password = new JPasswordField(16);

	JTextPane moreInfoPane = new JTextPane();

	Action okAction = new AbstractAction(Msg.getString("ok")) {

		public void actionPerformed(ActionEvent e) {
			// With the existing choice, a blank profile is added and the dialog hidden; otherwise
			// activation runs and the dialog stays open unless the reply carries an account.
			if (isExisting) {
				((JPublishWizard) getOwner()).accountsStep.addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
				setVisible(false);
			} else
				activateAccount();
		}
	};

	Action cancelAction = new AbstractAction(Msg.getString("cancel")) {
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};

	public JAddAccountDialog(JPublishWizard parent, boolean modal, boolean altActivationUrl) throws ElementException,
			IOException {
		super(parent, modal);
		this.altActivationUrl = altActivationUrl;
		if (altActivationUrl)
			System.out.println("Using alt signup URL at "+JAlbumSite.getTrueInstance().getMyJAlbumAltActivationUrl());
			
		init(parent);
	}

	/**
	 * Does nothing further when launch reports the slow operation as not done; a completed post is
	 * then checked for status, result, messages and account, in that order.
	 */
	private void postPage(final URL url, final Map data) throws Throwable {
		SlowOperation activateOp = new SlowOperation() {
			HttpConnection conn = null;
			// Runs inside the slow operation; the response is handed back through setResult and
			// read only after launch returns.
			public void operation() throws Throwable {
				conn = new HttpConnection(url);
				HttpResponse resp = conn.Post(data);
				setResult(resp);
			}

			// Abort closes the connection opened in operation.
			public void abort() {
				conn.abortConnection();
			}
		};
		boolean done = activateOp.launch(this, new JLabel(Msg.getString("publish.communicating") + " " + "...",
				((JPublishWizard) getOwner()).accountsStep.serverIcon, JLabel.LEADING),
				((JPublishWizard) getOwner()).accountsStep.serverConnectionIcon, Msg.getString("publish.myJAlbumHosting"));

		if (done) {
			HttpResponse resp = (HttpResponse) activateOp.getResult();

			// Any status other than 200 becomes an IOException, which activateAccount shows in an
			// error box.
			if (resp.getStatusCode() != 200) {
				throw new IOException(Msg.getString("wiz.httpError") + " " + resp.getStatusCode() + ": "
						+ resp.getReasonLine());
			}

			/*
			 * <result> <message>text</message> or <htmlMessage>text</htmlMessage> <account attrs="properties" />
			 * </result>
			 */
			String doc = resp.getContentAsString();
			if (altActivationUrl) {
				System.out.println("Result from server:\n" + doc);
			}
			// The reply must wrap its outcome in a result element; only the contents ok and fail
			// are acted on, and any other value passes silently.
			String result = Elements.contentOfElement("result", doc);

			// Without a result element the reply is not in the expected form, so the whole body
			// goes into the error text.
			if (result == null) {
				throw new Exception("Script error. Please contact hosting@provider.example:\n" + doc);
			}

			String message = Elements.contentOfElement("message", doc);
			String htmlMessage = Elements.contentOfElement("htmlMessage", doc);
			Element account = Elements.getElementByName("account", doc, false);
			String confirmationText = Elements.contentOfElement("requireConfirmation", doc);

			if (result.equals("ok")) {

				if (message != null) {
					JOptionPane.showMessageDialog(this, message, Msg.getString("wiz.signupOkTitle"),
							JOptionPane.INFORMATION_MESSAGE);
				}
				if (htmlMessage != null) {
					JHyperTextDialog dialog = new JHyperTextDialog(this, Msg.getString("publish.myJAlbumHosting"),
							htmlMessage, JOptionPane.PLAIN_MESSAGE, confirmationText);
					dialog.setVisible(true);
					// If the HTML message asks for confirmation and the user presses OK, the same
					// data is posted again with confirmed set to true; that nested postPage call
					// handles its own reply in full before this one continues.
					if (dialog.isOkPressed() && confirmationText != null) {
						data.put("confirmed", "true");
						postPage(url, data);
					}
				}
				// The account element's attributes fill a new profile by bean property name, with
				// ftpServer also used as its name; the profile is added, the dialog hidden, and
				// the wizard's connect action run at once.
				if (account != null) {
					Map attributes = account.getAttributes();
					AccountProfile newProfile = new AccountProfile((String) attributes.get("ftpServer"));
					BeanBinder.setProperties(newProfile, attributes);

					JPublishWizard publishWizard = (JPublishWizard) getOwner();
					publishWizard.accountsStep.addAccount(newProfile);
					setVisible(false);
					publishWizard.accountsStep.connectAction.actionPerformed(null);
				}
			} else if (result.equals("fail")) {
				// A plain message is shown if there is one; otherwise the HTML message goes into
				// an error dialog.
				if (message != null) {
					JOptionPane.showMessageDialog(this, message, Msg.getString("publish.myJAlbumHosting"),
							JOptionPane.ERROR_MESSAGE);
				} else {
					JHyperTextDialog dialog = new JHyperTextDialog(this, Msg.getString("publish.myJAlbumHosting"),
							htmlMessage, JOptionPane.ERROR_MESSAGE);
					dialog.setVisible(true);
				}
			}
		}
	}

	private void activateAccount() {
		try {
			// Which of the two activation URLs is used is fixed at construction.
			URL url = new URL(altActivationUrl ? 
					JAlbumSite.getTrueInstance().getMyJAlbumAltActivationUrl() : 
					JAlbumSite.getTrueInstance().getMyJAlbumActivationUrl());
			Map data = new HashMap();
			data.put("userName", userName.getText());
			data.put("password", new String(password.getPassword()));
			data.put("language", Config.getConfig().getInterpretedLanguage());
			// The first post always goes out unconfirmed; postPage sets this to true only after
			// the user agrees.
			data.put("confirmed", "false");
			postPage(url, data);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this, t.getMessage(), Msg.getString("publish.myJAlbumHosting"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void manageDisabling() {
		// OK needs at least two characters in both fields: user name "ab" with password "x" keeps
		// it disabled, while "ab" with "xy" enables it.
		okAction.setEnabled(userName.getText().length() > 1 && password.getPassword().length > 1);
	}

	private void init(JDialog parent) throws IOException, ElementException {
		setTitle(Msg.getString("publish.addAccount"));
		
		if (altActivationUrl) {
			setTitle(getTitle() + " - Test");
		}
		tipLabel.setIcon(icons.tipIcon);

		addExisting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ignores a repeat click on the choice already active, so the panel is not removed
				// twice.
				if (isExisting)
					return;
				isExisting = true;
				JComponent c = (JComponent) getContentPane();
				c.remove(myjalbumPanel);
				pack();
				// Existing-account mode needs no credentials, so OK is enabled unconditionally
				// here.
				okAction.setEnabled(true);
			}
		});

		addMyJAlbum.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ignores a repeat click, so the credential panel is not added twice.
				if (!isExisting)
					return;
				isExisting = false;
				JComponent c = (JComponent) getContentPane();
				// The panel is added on a new line filling the width, and pack grows the dialog to
				// fit it.
				c.add("br hfill", myjalbumPanel);
				pack();
				userName.requestFocusInWindow();
				manageDisabling();
			}
		});

		// Key release comes after the field text has changed, so the OK rule is checked against
		// the new text.
		userName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				manageDisabling();
			}
		});

		password.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				manageDisabling();
			}
		});
		
		moreInfoPane.setContentType("text/html");
		moreInfoPane.setOpaque(false);
		moreInfoPane.setEditable(false);
		String info = Msg.get("publish.moreInfo", JAlbumSite.getTrueInstance()
                .getMyJAlbumInfoUrl());
		moreInfoPane.setText("<html><body><font face=\"sansserif\" size=3>"+info+"</font></body></html>");
		moreInfoPane.addHyperlinkListener(new HyperlinkListener() {

			public void hyperlinkUpdate(HyperlinkEvent e) {
		        // Only activation opens a browser; hover enter and exit events are ignored.
		        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
		        	try {
						BrowserLauncher.openURL(e.getURL().toExternalForm());
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(JAddAccountDialog.this, ex.getMessage(), Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
					}
		        }
			}
			
		});
		
		JComponent c = (JComponent) getContentPane();
		c.setLayout(new RiverLayout());
		c.add("br", tipLabel);
		c.add("p", addExisting);
		c.add("br", addMyJAlbum);

		myjalbumPanel.add("br", userNameLabel);
		myjalbumPanel.add("tab", userName);
		myjalbumPanel.add("br", passwordLabel);
		myjalbumPanel.add("tab", password);
		myjalbumPanel.add("p", moreInfoPane);

		registerActions(okAction, cancelAction);
		pack();

		// Because isExisting starts true, this click runs the hosted-account listener: the
		// credential panel is added, focus moves to the user name, and OK starts disabled until
		// both fields are long enough.
		addMyJAlbum.doClick();
	}

}
