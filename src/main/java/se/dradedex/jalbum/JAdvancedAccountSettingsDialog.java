/*
 * Shows advanced FTP connection settings for an account: port, passive mode, forced UTF-8, secure
 * FTP and server-root display. The dialog only holds these controls and hides itself on OK or
 * Escape. Its fields are package-visible, and nothing here reads or stores their values. Selecting
 * secure FTP resets the port and disables passive mode, and that enabling rule is applied again
 * each time the dialog is shown.
 */
package se.dradedex.jalbum;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JAdvancedAccountSettingsDialog extends JDialog implements JComponentHolder {

	JLabel ftpPortLabel = new JLabel();

	JTextField ftpPort = new JSmartTextField(4);

	JCheckBox passiveMode = new JCheckBox();

	JCheckBox secureFtp = new JCheckBox();

	JCheckBox showServerRootDirectory = new JCheckBox();

	JCheckBox ftpForceUTF8 = new JCheckBox();

	JButton okButton = new JButton(Msg.getString("ok"));

	/**
	 * Bound to Escape in jbInit; it hides the dialog and leaves the field values in place.
	 */
	Action closeAction = new AbstractAction("close") {

		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}

	};

	public JAdvancedAccountSettingsDialog(JDialog parent, boolean modal) throws HeadlessException {
		super(parent, modal);
		// Setup errors are only printed, and positioning next to the parent is skipped when jbInit
		// throws.
		try {
			jbInit();
			setLocationRelativeTo(parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		setTitle(Msg.getString("ui.advancedPanel"));
		JComponent pane = getLayeredPane();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Registered on the layered pane with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog
		// whichever control has focus.
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		ftpPortLabel.setText(Msg.getString("ui.portToolTip"));
		secureFtp.setText(Msg.getString("ui.secureFtp"));
		secureFtp.setToolTipText(Msg.getString("ui.secureFtpToolTip"));
		showServerRootDirectory.setText(Msg.getString("ui.showServerRootDirectory"));
		passiveMode.setText(Msg.getString("ui.passiveMode"));
		passiveMode.setToolTipText(Msg.getString("ui.passiveModeToolTip"));
		ftpForceUTF8.setText(Msg.getString("ui.ftpForceUTF8"));
		ftpForceUTF8.setToolTipText(Msg.getString("ui.ftpForceUTF8ToolTip"));

		secureFtp.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Force correct port as well, but don't disallow custom ones
				if (secureFtp.isSelected())
					ftpPort.setText("22");
				else
					ftpPort.setText("21");
				// Toggling overwrites any port typed before, with "22" when checked and "21" when
				// cleared; after that, passive mode's enabled state is updated.
				handleDisabling();
			}
			
		});
		
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
			
		});
		// Enter presses OK, which only hides the dialog.
		getRootPane().setDefaultButton(okButton);
		Container c = getContentPane();
		c.setLayout(new RiverLayout());
		c.add("br", ftpPortLabel);
		c.add("tab", ftpPort);
		c.add("br", passiveMode);
		c.add("br", ftpForceUTF8);
		c.add("br", secureFtp);
		c.add("br", showServerRootDirectory);
		c.add("p center", okButton);
		pack();
	}

	/**
	 * Reapplies the passive-mode rule before showing, because setting the secure box from code
	 * does not fire its action listener.
	 */
	public void setVisible(boolean visible) {
		if (visible)
			handleDisabling();
		super.setVisible(visible);
	}
	
	/**
	 * Only the enabled state changes: a passive-mode tick is kept while the box is disabled.
	 */
	private void handleDisabling() {
		// If secure ssh connection, passive mode is not applicable
		if (secureFtp.isSelected()) {
			passiveMode.setEnabled(false);
		} else {
			passiveMode.setEnabled(true);
		}
	}

}
