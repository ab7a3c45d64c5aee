/*
 * Shows a skin's like count in a label next to a toggle button for liking it, and keeps both in
 * step with the server's reply. Construction registers a sign-in listener, lays out the label and
 * button, and starts a background query that sends no like value. Clicking the button starts
 * another query that sends the button's new selected state. Before starting a query,
 * callLikesAPIBg blocks the caller until the previous updater thread ends, so one caller's queries
 * run one after another. Each query posts the skin name, the optional like flag and, when signed
 * in, an account id, then reads likes and likesCount from the XML reply and fires property changes
 * for them.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.dradedex.jalbum.AccountManager;
import se.dradedex.jalbum.Icons;
import se.dradedex.jalbum.JAlbumSite;
import se.dradedex.jalbum.Msg;
import se.dradedex.jalbum.SignInManager;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;

public class JSkinLikesPanel extends JPanel {

	private String skinName;
	private WrappableJLabel label = new WrappableJLabel();
	private boolean likes;
	/**
	 * Stays null until a reply carries a likesCount attribute, and updateVisuals shows "--" in its
	 * place until then.
	 */
	private Integer likesCount;

	private Action likeAction = new AbstractAction(Msg.get("ui.like")) {
		{
			putValue(AbstractAction.SMALL_ICON, Icons.getIcon("tiny.like"));
		}

		// The button's selected state after the click is the requested value, so selecting sends
		// true and deselecting sends false.
		@Override
		public void actionPerformed(ActionEvent e) {
			// Show liking action while posting change
			likeButton.setText(likeButton.isSelected() ?
					Msg.get("ui.liking") :
					Msg.get("ui.like"));
			callLikesAPIBg(likeButton.isSelected());
		}
	};
	private JToggleButton likeButton = new JToggleButton(likeAction);

	private Thread updater;

	public JSkinLikesPanel(String skinName) {
		this.skinName = skinName;
		init();
	}

	public boolean isLikes() {
		return likes;
	}

	public Integer getLikesCount() {
		return likesCount;
	}

	public JToggleButton getLikeButton() {
		return likeButton;
	}

	private void updateVisuals() {
		label.setText(Msg.get("ui.skinLikes", skinName, likesCount != null ? likesCount : "--"));

		boolean signedIn = SignInManager.getInstance().isSignedIn();
		likeButton.setEnabled(signedIn);
		likeButton.setToolTipText(signedIn ? null : Msg.get("ui.notSignedIn"));
		// Resetting the text here also ends the "liking" text that actionPerformed set while a
		// query runs.
		likeButton.setText(Msg.get("ui.like"));

		validate();
	}

	private void init() {
		// Sign-in changes the enabled state and tooltip of the button, so the visuals are rebuilt
		// on each such event.
		SignInManager.getInstance().addPropertyChangeListener("signIn", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateVisuals();
			}
		});

		setLayout(new RiverLayout());
		setOpaque(false);
		updateVisuals();

		add("hfill", label);
		add("br center", likeButton);
		validate();

		// A null like value asks only for the current state and leaves the server's record
		// unchanged.
		callLikesAPIBg(null);
	}

	/**
	 * Blocks the calling thread until the running updater ends, and an interrupt ends the wait
	 * early.
	 */
	public void waitForUpdate() {
		if (updater != null && updater.isAlive()) {
			try {
				updater.join();
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Blocks until the pending query ends, then reports whether any reply has given a count so
	 * far.
	 */
	public boolean foundLikes() {
		waitForUpdate();
		return likesCount != null;
	}

	public void callLikesAPIBg(Boolean like) {
		waitForUpdate();

		updater = new Thread("Skin likes updater") {
			@Override
			public void run() {
				try {
					// Whatever the outcome, the finally block resets the button's enabled state
					// from the sign-in status. An IOException leaves the previous values in place
					// and sets the toggle back to them.
					likeAction.setEnabled(false);
					callLikesAPI(like);
					updateVisuals();
				} catch (IOException ex) {
					likeButton.setSelected(likes);
				} finally {
					updateVisuals();
				}
			}
		};

		updater.start();
	}

	/**
	 * A status other than 200 becomes an IOException, which the updater answers by restoring the
	 * toggle. Parse and XPath errors are rethrown as RuntimeException, and the updater's finally
	 * block still runs updateVisuals.
	 */
	private void callLikesAPI(Boolean like) throws IOException, IllegalStateException {
		HttpConnection conn = new HttpConnection(JAlbumSite.getInstance().getSkinLikesUrl());
		Map<String, String> data = new HashMap<>();
		data.put("skin", skinName);
		if (like != null) {
			data.put("like", like.toString());
		}
		SignInManager mgr = SignInManager.getInstance();
		if (mgr.isSignedIn()) {
			// The account id comes from AccountManager.getCid for the stored user name and
			// password.
			String cid = AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
			data.put("cid", cid);
		}
		HttpResponse resp = conn.Post(data);
		if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
			try {
				boolean oldLikes = likes;
				InputSource input = new InputSource(resp.getInputStream());
				// Parse with DTDs disallowed so no external entities are resolved
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = dbf.newDocumentBuilder().parse(input);
				XPath xpath = XPathFactory.newInstance().newXPath();
				Node result = (Node) xpath.evaluate("/reply/result", doc, XPathConstants.NODE);
				// Only a result text of exactly "ok" updates likes and likesCount, and any other
				// text leaves both as they were.
				if ("ok".equals(result.getTextContent())) {
					// Any attribute value other than "true", a missing attribute included, counts
					// as not liked.
					likes = "true".equals(xpath.evaluate("@likes", result, XPathConstants.STRING));
					// A missing attribute evaluates to NaN, and then the count is kept.
					Double lc = (Double) xpath.evaluate("@likesCount", result, XPathConstants.NUMBER);
					if (!lc.isNaN()) {
						// The event fires before the field is assigned, so listeners see the old
						// value in the event. A count going from null to 5 fires, and 5 to 5 does
						// not.
						if (likesCount == null || lc.intValue() != likesCount) {
							firePropertyChange("likesCount", likesCount, Integer.valueOf(lc.intValue()));
						}
						likesCount = lc.intValue();
					}
				}
				// This also runs when the result is not "ok", so the toggle goes back to the last
				// known likes value.
				likeButton.setSelected(likes);
				updateVisuals();
				if (likes != oldLikes) {
					firePropertyChange("likes", oldLikes, likes);
				}
			} catch (XPathExpressionException | ParserConfigurationException | SAXException ex) {
				throw new RuntimeException(ex);
			}
		} else {
			throw new IOException("Error posting skin like: " + resp.getStatusCode());
		}
	}
}
