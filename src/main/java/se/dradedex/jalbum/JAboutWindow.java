/*
 * Builds a fixed-size About dialog from three stacked parts: a painted header with a heading,
 * slogan and icon, a tabbed centre, and a bottom bar with a close button. The constructor calls
 * init, which asks each create method for its component and places it north, centre or south in a
 * border layout. The centre's three tabs are each built by their own method. Visible text comes
 * from Msg lookups, and the application tab adds the license state and a link whose URL may carry
 * an account id from attemptSignIn.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.MarginIcon;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.buttonbar.PercentLayout;

/**
 * This class defines the About window.
 *  
 */
class JAboutWindow extends JDialog {

	/**
	 * Image shown at the header's right, wrapped with Insets that give it 10 pixels of room on its
	 * right side.
	 */
	private final Icon dorImage = new MarginIcon(new Insets(0, 0, 0, 10),
	        new ImageIcon(JAboutWindow.class.getResource("images/make_64.png")));

	/**
	 * Loaded once per dialog and handed to the team tab as its background image.
	 */
	private final ImageIcon teamImage = new ImageIcon(JAboutWindow.class.getResource("images/team.png"));

	/**
	 * Black at alpha 70 of 255, so the one-pixel line under the header shows as a faint grey.
	 */
	private final Color lineColor = new Color(0, 0, 0, 70);

	/**
	 * Constructor for the object.
	 * 
	 * @param parent
	 *            The frame to add this window to.
	 */
	public JAboutWindow(Frame parent) {
		super(parent, "jAlbum");
		// A failure while building the panels is only printed; the dialog is still packed and
		// shows whatever was added before the failure.
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setResizable(false);
		pack();
	}

	/**
	 * Initiate the user interface by using content from language files.
	 * 
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	private void init() throws Exception {
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(createTopPanel(), BorderLayout.NORTH);
		content.add(createCenterPanel(), BorderLayout.CENTER);
		content.add(createBottomPanel(), BorderLayout.SOUTH);
	}

	/**
	 * Creates the top panel
	 * 
	 * @return The top panel
	 */
	private JComponent createTopPanel() {
		// Four non-breaking spaces indent the slogan under the bold heading; plain spaces would
		// collapse when the label renders HTML.
		final String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		String header = "<b>" + Msg.get("about.aboutJAlbum") + "</b>";
		String slogan = Msg.get("about.slogan");

		JPanel p = new JPanel(new BorderLayout()) {
			public void paintComponent(Graphics graphics) {
				// Fills a horizontal gradient from near-opaque white at x=80 to faint grey at the
				// right edge; the y values are equal, so the colour varies only across the width.
				Graphics2D g = (Graphics2D) graphics;
				Point startPoint = new Point(80, 0);
				Color startColor = new Color(255, 255, 255, 190);
				Point endPoint = new Point(getWidth(), 0);
				Color endColor = new Color(140, 140, 140, 50);
				g.setPaint(new GradientPaint(startPoint, startColor, endPoint, endColor));
				g.fillRect(0, 0, getWidth(), getHeight());
				// The bands overlap in the translucent end colour, so rows painted twice come out
				// darker: row 0 gets two fills and row 1 one, while at the bottom height-3 gets
				// one fill and the last two rows get two.
				g.setColor(endColor);
				g.fillRect(0, 0, getWidth(), 1); // top
				g.fillRect(0, 0, getWidth(), 2);
				g.fillRect(0, getHeight() - 3, getWidth(), getHeight()); // bottom
				g.fillRect(0, getHeight() - 2, getWidth(), getHeight());
			}
		};
		// Fixed preferred size: it sets the header height, and pack makes the window at least 510
		// pixels wide.
		p.setPreferredSize(new Dimension(510, 79));

		// A one-pixel bottom line sits outside padding of 9, 12, 3 and 3 pixels (top, left,
		// bottom, right).
		Border lineSouth = BorderFactory.createMatteBorder(0, 0, 1, 0, lineColor);
		Border insets = BorderFactory.createEmptyBorder(9, 12, 3, 3);
		p.setBorder(BorderFactory.createCompoundBorder(lineSouth, insets));
		p.setBackground(Color.white);

		JPanel left = new JPanel(new BorderLayout());
		// Transparent so that the gradient painted by the outer panel shows through.
		left.setOpaque(false);
		// Heading and slogan share one HTML label, split by a paragraph break; placing it WEST
		// keeps it at its preferred width on the left.
		left.add(html(header + "<p>" + tab + slogan), BorderLayout.WEST);
		p.add(left, BorderLayout.CENTER);
		p.add(new JLabel(dorImage), BorderLayout.EAST);
		return p;
	}

	/**
	 * Creates the center panel
	 * 
	 * @return The center panel
	 */
	private JComponent createCenterPanel() {
		JPanel p = new JPanel(new BorderLayout());

		JTabbedPane tabPane = new JTabbedPane();
		tabPane.setBorder(BorderFactory.createEmptyBorder(9, 9, 0, 9));
		tabPane.addTab(Msg.get("about.application"), createApplicationTab());
		JComponent teamTab = createTeamTab();
		JComponent systemTab = createSystemTab();
		// The system tab takes the team tab's preferred size, so the property table's scroll pane
		// does not set the size of the tab area.
		systemTab.setPreferredSize(teamTab.getPreferredSize());
		tabPane.addTab(Msg.get("about.team"), teamTab);
		tabPane.addTab(Msg.get("about.system"), systemTab);

		p.add(tabPane, BorderLayout.CENTER);
		return p;
	}

	/**
	 * When the user is signed in, returns a query suffix with an account id that AccountManager
	 * derives from the stored user name and password; otherwise it returns an empty string, and
	 * the URL it is appended to is left as it was.
	 */
	private String attemptSignIn() {
		SignInManager mgr = SignInManager.getInstance();
		if (mgr.isSignedIn())
			return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
		return "";
	}

	/**
	 * Creates the application tab
	 * 
	 * @return The application tab
	 */
	private JComponent createApplicationTab() {
		JPanel p = new ControlPanel();
		p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		p.setLayout(new RiverLayout(6, 6));
		// RiverLayout constraints: "br" starts a new line, "p" starts a new paragraph, and "hfill"
		// stretches the component across the width.
		p.add("hfill", html("<b>jAlbum " + AlbumBean.getInternalVersion() + "</b>"));
		p.add("br hfill", text("Copyright 2002-2011 jAlbum AB"));
		p.add("p hfill", text(Msg.get("about.translationInfo")));
		p.add("p", text(Msg.get("about.freeForNonCommercialUse")));
		LicenseManager mgr = JAlbumContext.getInstance().getLicenseManager();
		// Shows the signed-in user's name when the license is valid, and the unlicensed text
		// otherwise.
		p.add("p", text(mgr.isLicenseValid() ? Msg.get("about.licensedTo", SignInManager.getInstance()
		        .getUserName()) : Msg.get("ui.unlicensed")));
		JLinkLabel licenseInfoLink = new JLinkLabel(Msg.get("ui.licenseInfo"));
		// The link goes to the license page with a referrer parameter, followed by the account id
		// suffix when the user is signed in.
		licenseInfoLink.setURL(JAlbumSite.getInstance().getJAlbumLicenseUrl() + "/?referrer=jalbumAboutDialog"
		        + attemptSignIn());
		p.add("br", licenseInfoLink);
		return p;
	}

	/**
	 * Creates the team tab
	 * 
	 * @return The team tab
	 */
	private JComponent createTeamTab() {
		JBackgroundPanel p = new JBackgroundPanel();
		p.setBackground(new Color(194, 254, 100));
		p.setBackgroundImage(teamImage.getImage());
		p.setLayout(new BorderLayout());

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// The link bar is transparent so the panel's colour and image show through behind the
		// link.
		bottomPanel.setOpaque(false);
		bottomPanel.add(new JLinkLabel(JAlbumSite.getInstance().getAboutUsUrl(), Msg.get("about.moreAboutUs")));
		bottomPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		p.add(bottomPanel, BorderLayout.SOUTH);

		return p;
	}

	/**
	 * Creates the system tab
	 * 
	 * @return The system tab
	 */
	private JComponent createSystemTab() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		p.setBorder(BorderFactory.createEmptyBorder(0, 6, 12, 6));
		JMapTable table = new JMapTable("Property", "Value");
		// Fills the two-column table with all JVM system properties, under Property and Value
		// headings.
		table.putAll(System.getProperties());
		// Adds two extra pixels of spacing to each row.
		table.setRowHeight(table.getRowHeight() + 2);
		JScrollPane scrollTable = new JScrollPane(table);
		JPanel insetPanel = new JPanel(new BorderLayout());
		insetPanel.setOpaque(false);
		insetPanel.setBorder(BorderFactory.createEmptyBorder(14, 9, 3, 9));
		insetPanel.add(scrollTable, BorderLayout.CENTER);
		p.add(insetPanel, BorderLayout.CENTER);
		return p;
	}

	/**
	 * Creates the bottom panel
	 * 
	 * @return The bottom panel
	 */
	private JComponent createBottomPanel() {
		JPanel p = new JPanel(new PercentLayout());
		p.setBorder(BorderFactory.createEmptyBorder(3, 12, 9, 12));

		Action closeAction = new AbstractAction(Msg.get("close")) {
			public void actionPerformed(ActionEvent e) {
				// Dispose, not just hide, so the window's resources are released when it closes.
				dispose();
			}
		};
		// Glue with the "*" constraint comes before the button, so the spare width goes to the
		// glue and the button sits at the right.
		p.add(Box.createGlue(), "*");
		p.add(new JButton(closeAction));
		return p;
	}

	private static JLabel text(String text) {
		return new JLabel(text);
	}

	/**
	 * The html wrapper makes JLabel render the text as HTML, which the bold tags and paragraph
	 * break need.
	 */
	private static JLabel html(String text) {
		return new JLabel("<html>" + text + "</html>");
	}
}
