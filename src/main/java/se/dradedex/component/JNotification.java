package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.jalbum.Icons;
import se.dradedex.jalbum.JHtmlBox;

/**
 * A Non-modal notification panel is rendered with a small label
 * associated with an amount info text. The label is on a colored background
 * and with an 'abort' button which by default hides the component but can
 * be overridden to e.g. dispose it.
 */
public class JNotification extends JPanel {

	/**
	 * The type influences the colors and appearance of the notification panel
	 */
	public enum Type {
		/**
		 * Each constant calls Icons.getIcon once, when the enum is first used, and keeps the
		 * result. Only JALBUM paints a gradient, and PLAIN has no icon.
		 */
		JALBUM(new Color(100, 230, 100), true, Icons.getIcon("large.frog")),
		SKIN(new Color(228, 183, 105), false, Icons.getIcon("large.skin")),
		TIP(new Color(255, 255, 205), false, Icons.getIcon("big.lightbulb")),
		PLAIN(Color.orange, false, null);

		public final Color color;
		public final boolean gradientBackground;
		public final Icon icon;

		Type(Color color, boolean gradientBackground, Icon icon) {
			this.color = color;
			this.gradientBackground = gradientBackground;
			this.icon = icon;
		}
	}

	private JComponent content = new JPanel();
	private JLabel iconLabel = null;
	protected JPlainButton abortButton = new JPlainButton(Icons.getIcon("tiny.close"), Icons.getIcon("tiny.close1"));
	/**
	 * Vertical shift applied in paint(). At 0 the panel shows in place, and at its height the
	 * content is drawn one full height lower.
	 */
	private int yOffset = 0;
	private int expiration = 0;
	private boolean backgroundGradient = false;
	private Thread expirationThread;

	private Preferences prefs;
	/**
	 * Child preference nodes. Inside each node, a notification's record is keyed by its content's
	 * hashCode() as a decimal string.
	 */
	private static final String LAST_DISMISSED_KEY = "lastDismissedNotification";
	private static final String LAST_SHOWN_KEY = "lastShownNotification";
	private boolean rememberDismissed = false;
	private boolean rememberShown = false;

	/**
	 * Construct with a content component
	 */
	public JNotification(JComponent content) {
		super(new BorderLayout());
		init(content);
	}

	/**
	 * Construct with content and type
	 */
	public JNotification(JComponent content, Type type) {
		super(new BorderLayout());
		init(content);
		setType(type);
	}

	/**
	 * Construct with html text
	 */
	public JNotification(String htmlText) {
		super(new BorderLayout());
		init(new JHtmlBox(htmlText));
	}

	/**
	 * Construct with html text and type
	 */
	public JNotification(String htmlText, Type type) {
		super(new BorderLayout());
		init(new JHtmlBox(htmlText));
		setType(type);
	}

	/**
	 * Construct without content
	 */
	public JNotification() {
		super(new BorderLayout());
		init(new JPanel());
	}

	/**
	 * Remove all record of dismissal
	 */
	public static void forgetAllDismissed() throws BackingStoreException {
		// Removes the whole dismissal node, which clears the records of every notification at
		// once.
		Preferences node = Preferences.userNodeForPackage(JNotification.class)
				.node(LAST_DISMISSED_KEY);
		node.removeNode();
	}

	/**
	 * Remove all record of being shown
	 */
	public static void forgetAllShown() throws BackingStoreException {
		Preferences node = Preferences.userNodeForPackage(JNotification.class).node(LAST_SHOWN_KEY);
		node.removeNode();
	}

	/**
	 * Set the background and icon depending on the notification Type
	 */
	public void setType(Type type) {
		setBackground(type.color);
		setBackgroundGradient(type.gradientBackground);
		setIcon(type.icon);
	}

	/**
	 * Get the expiration time in seconds after which the notification is hidden
	 *
	 * @return Expiration time in seconds. If 0 the notification does not expire
	 */
	public int getExpiration() {
		return expiration;
	}

	/**
	 * Set the expiration time in seconds. When the expiration time
	 * passes the notification renders itself not visible
	 *
	 * @param secs Expiration time in seconds. If 0 the notification never expires
	 */
	public void setExpiration(int secs) {
		this.expiration = secs;
	}

	/**
	 * Check if the background of the panel is a top to bottom gradient
	 */
	public boolean isBackgroundGradient() {
		return backgroundGradient;
	}

	/**
	 * @param gradientBackground If the background of the panel should be a top to
	 *                           bottom gradient
	 */
	public void setBackgroundGradient(boolean gradientBackground) {
		this.backgroundGradient = gradientBackground;
	}

	/**
	 * Set whether to record when the nofitication is dismissed.
	 * Recorded data is used to indicate if a notification has been
	 * dismissed before.<br>
	 * <br>
	 * Note: For this to work the content component needs to implement hashCode()
	 * which is specific to its content (same content shares the same hash code).
	 *
	 * @param rememberDismissed <code>true</code> if a record is to be kept
	 */
	public void setRememberDismissed(boolean rememberDismissed) {
		this.rememberDismissed = rememberDismissed;
	}

	public boolean isRememberDismissed() {
		return rememberDismissed;
	}

	public void setRememberShown(boolean rememberShown) {
		this.rememberShown = rememberShown;
	}

	public boolean isRememberShown() {
		return rememberShown;
	}

	public long getLastShown() {
		Preferences p = getPreferences().node(LAST_SHOWN_KEY);
		// Returns 0 when there is no record. Two contents with equal hash codes share one record.
		return p.getLong(String.valueOf(content.hashCode()), 0);
	}

	public boolean isShownBefore() {
		return getLastShown() > 0;
	}

	public boolean isDismissedBefore() {
		return getLastDismissed() > 0;
	}

	/**
	 * A time of 0 or less deletes the record, so isShownBefore() becomes false again. The flush
	 * writes it at once, and a store failure is rethrown unchecked.
	 */
	public void setLastShown(long time) {
		Preferences p = getPreferences().node(LAST_SHOWN_KEY);
		String key = String.valueOf(content.hashCode());
		if (time > 0) {
			p.putLong(key, time);
		} else {
			p.remove(key);
		}
		try {
			p.flush();
		} catch (BackingStoreException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same rules as setLastShown, applied to the dismissal node.
	 */
	public void setLastDismissed(long time) {
		Preferences p = getPreferences().node(LAST_DISMISSED_KEY);
		String key = String.valueOf(content.hashCode());
		if (time > 0) {
			p.putLong(key, time);
		} else {
			p.remove(key);
		}
		try {
			p.flush();
		} catch (BackingStoreException ex) {
			throw new RuntimeException(ex);
		}
	}

	public long getLastDismissed() {
		Preferences p = getPreferences().node(LAST_DISMISSED_KEY);
		return p.getLong(String.valueOf(content.hashCode()), 0);
	}

	/**
	 * Fetched and synced once per instance, on first use. The node comes from getClass(), so a
	 * subclass in another package reads and writes its own node, not the one the forgetAll methods
	 * clear.
	 */
	private Preferences getPreferences() {
		if (prefs == null) {
			prefs = Preferences.userNodeForPackage(getClass());
			try {
				prefs.sync();
			} catch (BackingStoreException ex) {
				throw new RuntimeException(ex);
			}
		}
		return prefs;
	}

	/**
	 * setContent runs twice. The second call removes and re-adds the same component, so it follows
	 * the east panel in the child order.
	 */
	private void init(JComponent content) {
		setContent(content);
		// Default colour for constructors without a Type. setType replaces it afterwards.
		setBackground(new Color(240, 155, 44));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		abortButton.setRealBorder(BorderFactory.createEmptyBorder(0, 1, 1, 0));
		abortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides first, then stores the dismissal time if that is enabled. Subclasses can
				// reach the protected abortButton to add other behaviour.
				setVisible(false);
				if (rememberDismissed) {
					setLastDismissed(System.currentTimeMillis());
				}
			}
		});
		JPanel eastPanel = new JPanel(new BorderLayout());
		eastPanel.setOpaque(false);
		eastPanel.add(abortButton, BorderLayout.NORTH);
		add(eastPanel, BorderLayout.EAST);

		setContent(content);
	}

	/**
	 * Before the first layout the height is 0, so the preferred height stands in.
	 */
	private int getIntendedHeight() {
		int height = getHeight();
		if (height == 0) {
			height = getPreferredSize().height;
		}
		return height;
	}

	/**
	 * Jump to hidden (below) position
	 */
	public void jumpDown() {
		// Pushes the content out of view without animating. rollUp() then slides it back.
		yOffset = getIntendedHeight();
		repaint();
	}

	/**
	 * Roll up the notification
	 */
	public void rollUp() {
		// Sleeps on the calling thread for 20 ms per 5 px step. On the event dispatch thread the
		// steps would not show until it returns. An interrupt leaves the offset where it stopped.
		try {
			for (int y = getIntendedHeight(); y >= 0; y -= 5) {
				yOffset = (y >= 0) ? y : 0;
				repaint();
				Thread.sleep(20);
			}
			// The loop can stop short of 0. For example, a height of 42 steps 42, 37, ..., 2, so
			// the exact end value is set here.
			yOffset = 0;
			repaint();
		} catch (InterruptedException ex) {
			// ok
		}
	}

	/**
	 * Roll down the notification
	 */
	public void rollDown() {
		try {
			int height = getIntendedHeight();
			for (int y = 0; y <= height; y += 5) {
				yOffset = (y <= height) ? y : height;
				repaint();
				Thread.sleep(20);
			}
			// With a height of 42 the loop ends at 40, so the full height is set explicitly.
			yOffset = height;
			repaint();
		} catch (InterruptedException ex) {
			// Kept for the caller, so an expiration thread that a new show interrupted stops here
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Get the content component
	 */
	public JComponent getContent() {
		return content;
	}

	/**
	 * Set the notification content component (not including the icon)
	 *
	 * @param content a component to be added at the center
	 */
	public void setContent(JComponent content) {
		// A null content is allowed and leaves the centre empty. Content is made transparent so
		// the panel's colour or gradient shows through.
		if (this.content != null) {
			remove(this.content);
		}
		this.content = content;
		if (content != null) {
			content.setOpaque(false);
			add(content, BorderLayout.CENTER);
		}
	}

	/**
	 * Set the icon or remove it
	 *
	 * @param icon an icon or <code>null</code> to remove the icon
	 */
	public void setIcon(Icon icon) {
		// At most one icon label exists. The 3 px right border separates it from the content.
		if (iconLabel != null) {
			remove(iconLabel);
			iconLabel = null;
		}
		if (icon != null) {
			iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
			add(iconLabel, BorderLayout.WEST);
		}
	}

	public void setCloseButtonToolTipText(String toolTip) {
		abortButton.setToolTipText(toolTip);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);

		// Every call with true records the time, even if the panel was already visible.
		if (visible && rememberShown) {
			setLastShown(System.currentTimeMillis());
		}

		// Each show restarts the timer by interrupting the previous thread. setVisible(false) does
		// not stop a pending timer. The wait is expiration * 1000 ms, e.g. 5 gives 5000.
		if (visible && expiration > 0) {
			if (expirationThread != null) {
				expirationThread.interrupt();
			}
			expirationThread = new Thread("Notification expiration thread") {
				@Override
				public void run() {
					try {
						sleep(expiration * 1000);
						rollDown();
						if (isInterrupted()) return;
						setVisible(false);
						expirationThread = null;
					} catch (InterruptedException ex) {
						// This is ok
					}
				}
			};
			expirationThread.start();
		}
	}

	@Override
	public void paint(Graphics g) {
		// Works on a copy, so the translate below does not carry over to the caller's Graphics.
		Graphics g2 = g.create();

		/* We (painfully) paint over any underlying components first. However,
		 * this will not solve any overlapping painting (will only capture the top
		 * component receiving the painting calls, not any components underneath it,
		 * event though they too will be painted over). This is unfortunate since
		 * for example changes in the blend background shines through in the gradient
		 * and the effect is not what one expects (when resizing the notification
		 * panel).
		 */
		if (getParent() != null) {
			g2.setColor(getParent().getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
		}

		// Shifts the background and all children together by yOffset.
		g2.translate(0, yOffset);
		super.paint(g2);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!backgroundGradient) {
			super.paintComponent(g);
			return;
		}

		Graphics2D g2 = (Graphics2D) g;

		// skip insets
		Insets in = new Insets(0, 0, 0, 0);
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		// Runs from a brighter shade at the top to the plain background at the bottom.
		Color topColor = getBackground().brighter();
		Color bottomColor = getBackground();
		GradientPaint gradient = new GradientPaint(in.left, in.top, topColor, in.left,
				h, bottomColor, false);
		// Want no cyclic constant color, specify false

		g2.setPaint(gradient);
		g2.fillRect(in.left, in.top, w, h);
	}
}
