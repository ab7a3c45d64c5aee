package se.dradedex.jalbum;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import se.dradedex.util.Platform;

/**
 * Entry point that lets plugins add menu items and read the album explorer state.
 */
public class PluginContext {
	
	private JAlbumContext context;
	
	private int addedToolsMenuItems = 0;
	private int addedContextMenuItems = 0;
	
	PluginContext(JAlbumContext context) {
		this.context = context;
	}
	
	/**
	 * Add a menu item to the tools menu
	 * 
	 * @param item
	 */
	public void addToolsMenuItem(JMenuItem item) {
		// The tools menu is read as the fifth menu on the menu bar (index 4).
		JMenu toolsMenu = context.getFrame().getJMenuBar().getMenu(4);
		// Outside the Mac, plugin items go above the menu's last two entries. On the Mac they are
		// appended.
		int macAdjust = Platform.isMac() ? 0 : 2;
		// The post-increment tests the old count, so only the first item gets a separator.
		if(addedToolsMenuItems++ == 0)
			toolsMenu.add(new JSeparator(), toolsMenu.getItemCount() - macAdjust);
		toolsMenu.add(item, toolsMenu.getItemCount() - macAdjust);
	}
	/**
	 * Add a menu item to the context menu
	 * 
	 * @param item
	 */
	public void addContextMenuItem(JMenuItem item) {
		JPopupMenu componentPopup = context.getExplorer().getComponentPopupMenu();
		if(addedContextMenuItems++ == 0)
			componentPopup.add(new JSeparator(), null, 4);
		// After the increment, the first item lands at 5, just below the separator at 4, and the
		// second at 6. Items therefore keep the order in which they were added.
		componentPopup.add(item, null, 4 + addedContextMenuItems);

	}
	/**
	 * Add menu item to the "Import from" menu.
	 * 
	 * @param item
	 */
	public void addImportMenuItem(JMenuItem item) {
		JMenu importMenu = context.getFrame().frameMenus.importMenu;
		importMenu.add(item, importMenu.getItemCount());
	}
	/**
	 * Get a reference to the {@link EditPanel}.
	 * 
	 * @return
	 */
	public EditPanel getEditPanel() {
		return getJAlbumContext().getExplorer().editor;
	}

	/**
	 * Get the currently selected album objects.
	 * 
	 * @return
	 */
	public AlbumObject[] getSelectedAlbumObjects() {
		return context.getExplorer().explorer.getSelectedAlbumObjects();
	}

	/**
	 * Get the root AlbumObject for the current project.
	 * 
	 * @return
	 */
	public AlbumObject getRootFolder() {
		return context.getExplorer().getRootFolder();
	}

	/**
	 * Get current folder.
	 * 
	 * @return
	 */
	public AlbumObject getCurrentFolder() {
		return context.getExplorer().getCurrentFolder();
	}

	/**
	 * Get a reference to the JAlbum context. 
	 * 
	 * @return the instance
	 */
	public JAlbumContext getJAlbumContext() {
		return context;
	}
}
