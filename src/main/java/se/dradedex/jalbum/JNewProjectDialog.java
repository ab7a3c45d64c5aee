/*
 * A modal dialog collects an album name, an optional description and a parent folder, then creates
 * the album folder and has the owning JAlbumFrame initialise and save a project in it. The OK
 * action is enabled only while the trimmed name is non-empty, and this is rechecked on each key
 * release and in setAlbumName. Files handed to setFiles before OK is pressed are added once the
 * project is saved. The browse button runs a directory chooser whose choice is written back into
 * the location field.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;

/**
 * This is a dialog for creating a new project.
 */
@SuppressWarnings("serial")
public class JNewProjectDialog extends JSmartDialog {

	private JLabel albumNameLabel = new JLabel(Msg.get("newproject.albumNameLabel"));
	private JTextField albumName = new JSmartTextField(20);
	private JLabel albumDescriptionLabel = new JLabel(Msg.get("edit.albumDescription"));
	private JTextArea albumDescription = new JSmartTextArea(6, 20);
	private JLabel albumLocationLabel = new JLabel(Msg.get("newproject.albumLocationLabel"));
	private JTextField albumLocation = new JTextField(20);
	private JButton browseButton = new JButton();
	private DirectoryChooser albumLocationChooser = ChooserFactory.createDirectoryChooser(this);

	/**
	 * Set by setFiles and passed unchanged to handleFileAdd after saving; a null or empty list
	 * means nothing is added.
	 */
	private List files;
	private int dropAction;

	Action okAction, cancelAction;

	public JNewProjectDialog(Frame parent) {
		super(parent, Msg.get("newproject.title"), true);

		initComponents();

		Tracer.getInstance().trace("new project dialog presented");
	}

	/**
	 * setText fires no key events, so the key listener would not react and the OK state is
	 * refreshed here instead.
	 */
	public void setAlbumName(String albumName) {
		this.albumName.setText(albumName);
		fixUIDisabling();
	}

	public void setFiles(List files, int dropAction) {
		this.files = files;
		this.dropAction = dropAction;
	}

	private File getAlbumDirectory() {
		// Joins the untrimmed location with the trimmed name, e.g. "/home/a/Albums" and " Trip "
		// give "/home/a/Albums/Trip"; a relative location resolves against the working directory.
		return new File(albumLocation.getText() + File.separator + albumName.getText().trim()).getAbsoluteFile();
	}

	private void initComponents() {
		setResizable(false);
		// The chooser and the text field both start at the configured My Albums location.
		File myAlbums = new File(Config.getConfig().getMyAlbumsLocation());
		albumLocationChooser.setSelectedFile(myAlbums);
		albumLocation.setText(myAlbums.getAbsolutePath());

		okAction = new AbstractAction(Msg.get("ok")) {
			public void actionPerformed(ActionEvent e) {
				try {
					File albumDirectory = getAlbumDirectory();
					// The result of mkdirs is not checked; the null test below catches a folder
					// that still does not exist.
					if (!albumDirectory.exists()) {
						albumDirectory.mkdirs();
					} else if (albumDirectory.listFiles() != null && albumDirectory.listFiles().length > 0) {
						// A non-empty folder is rejected and the dialog stays open; an existing
						// empty folder is reused.
						JOptionPane.showMessageDialog(JNewProjectDialog.this,
								Msg.get("newProject.projectAlreadyExistsError", albumName.getText().trim()),
								Msg.get("newproject.title"),
								JOptionPane.ERROR_MESSAGE);
						return;
					}

					// listFiles() returns null if the directory could not be created
					if (albumDirectory.listFiles() == null) {
						// Also thrown when the path names a plain file; the catch below shows it
						// and the dialog stays open.
						throw new IOException("Can't create directory " + albumDirectory.getName());
					}

					// The root folder only exists after initProject, so the description is set
					// after it and before saving, so that it goes into the saved project file.
					setVisible(false);
					dispose();
					((JAlbumFrame) getOwner()).initProject(getAlbumDirectory());
					AlbumObject root = ((JAlbumFrame) getOwner()).albumExplorer.getRootFolder();
					try {
						root.setComment(albumDescription.getText());
					} catch (IOException ex) {
						// A failed comment only prints a trace; the project is still saved.
						ex.printStackTrace(System.err);
					}

					((JAlbumFrame) getOwner()).saveProject(new File(getAlbumDirectory(), JAlbumFrame.PROJECT_FILE_NAME));
					if (files != null && files.size() > 0) {
						// Files are added only after the project file is written.
						JAlbum.mainFrame.albumExplorer.explorer.handleFileAdd(files, dropAction);
					}
				} catch (IOException ex) {
					Debug.showFriendlyErrorDialog(JNewProjectDialog.this, ex);
				}
			}
		};
		cancelAction = new AbstractAction(Msg.get("cancel")) {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		};
		initEventListeners();

		albumName.setDocument(new FileNameDocument());
		albumNameLabel.setLabelFor(albumName);
		albumDescriptionLabel.setLabelFor(albumDescription);
		albumLocationLabel.setLabelFor(albumLocation);
		browseButton.setIcon(JAlbum.mainFrame.icons.openIcon);

		// Null makes the area inherit its parent's traversal keys, so Tab moves focus instead of
		// inserting a tab.
		albumDescription.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		albumDescription.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		albumDescription.setLineWrap(true);
		albumDescription.setWrapStyleWord(true);

		getContentPane().setLayout(new BorderLayout());
		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 6, 4, 6));

		content.add(new JLabel(Icons.getIcon("decorations.dorholdingalbum")), BorderLayout.BEFORE_LINE_BEGINS);
		ControlPanel rightPanel = new ControlPanel();
		rightPanel.add(albumNameLabel);
		rightPanel.add("br", albumName);

		rightPanel.add("p", albumDescriptionLabel);
		rightPanel.add("br hfill", new JScrollPane(albumDescription));

		content.add(rightPanel, BorderLayout.CENTER);

		JCollapsiblePanel cp = new JCollapsiblePanel(Msg.get("ui.more"));
		// The dialog is not resizable, so it is packed again whenever the extra panel expands or
		// collapses.
		cp.addPropertyChangeListener("expanded", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				pack();
			}
		});
		JPanel moreContent = cp.getContentPanel();
		cp.setBackground(Color.yellow);
		moreContent.setLayout(new RiverLayout());
		moreContent.add(albumLocationLabel);
		moreContent.add("br hfill", albumLocation);
		moreContent.add(browseButton);

		content.add(cp, BorderLayout.SOUTH);

		getContentPane().add(content, BorderLayout.CENTER);
		registerActions(okAction, cancelAction);

		// Disables OK at start unless a name is already present.
		fixUIDisabling();
	}

	private void fixUIDisabling() {
		okAction.setEnabled(albumName.getText().trim().length() > 0);
	}

	private void initEventListeners() {
		albumName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				fixUIDisabling();
			}
		});

		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Opens the chooser at the folder currently typed in the location field.
				albumLocationChooser.setCurrentDirectory(new File(albumLocation.getText()));
				if (albumLocationChooser.showOpenDialog(JNewProjectDialog.this) == JFileChooser.APPROVE_OPTION) {
					albumLocation.setText(albumLocationChooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
	}
}
