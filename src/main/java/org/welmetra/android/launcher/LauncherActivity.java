/*
 * Hosts the launcher's home-screen workspace inside a parent MainActivity. It wires drag and drop
 * between the workspace, the page arrows, the drop zone and the page previews, creates app and
 * folder icons, and turns clicks and long presses into launching, uninstalling, opening, creating
 * and deleting items. LauncherModel loads items and calls back through startBinding, bindAllItems
 * and finishBinding; the loading and active flags decide whether onResume starts a load. Saved
 * instance state is held until finishBinding, so the current screen, open folders, pending dialogs
 * and edit mode are restored once items exist. The locale, mcc and mnc are kept in the static
 * localeConfig and in a private file, and a change marks the model unloaded.
 */
package org.welmetra.android.launcher;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welmetra.android.activity.BasePlainActivity;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.robot.RobotChangeListener;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotManager;
import org.welmetra.android.util.AppearanceSettings;
import org.welmetra.android.util.Hex;

public final class LauncherActivity extends BasePlainActivity implements View.OnClickListener, View.OnLongClickListener, LauncherCallbacks, RobotChangeListener {

	/**
	 * Last known locale, mcc and mnc, shared by all instances. While it is null, checkLocaleChange
	 * starts a LoadItemsTask instead of comparing.
	 */
	static TextRange localeConfig = null;
	
	private DragController dragController;
	private DragLayer dragLayer;
	Workspace workspace;
	private LinearLayout previewLayout;
	
	/**
	 * Starts true, so isBusy treats model callbacks that arrive before the first onResume as
	 * arriving while paused.
	 */
	private boolean paused = true;
	
	/**
	 * Kept from onCreate until finishBinding sets it to null. hasRoomFor and bindAllItems read
	 * keys from it, so those reads only see saved data during the first binding after recreation.
	 */
	private Bundle savedInstanceState;
	/**
	 * Filled by onRestoreInstanceState and passed to the superclass in finishBinding, after items
	 * are bound.
	 */
	private Bundle pendingRestoreState;
	
	private boolean editMode;
	/**
	 * Set by isBusy when a callback arrives while paused; onResume clears it.
	 */
	private boolean pausedByCallback;
	private boolean pendingFolderDialog;
	/**
	 * A value of -1 means no folder is being renamed. onSaveInstanceState stores it only when it
	 * is 0 or more.
	 */
	long renameFolderId = -1;
	CharSequence renameFolderTitle = null;
	/**
	 * One id is shared by the lock, unlock and password dialogs (ids 2, 3 and 4). -1 means none,
	 * and onPrepareDialog resets the password fields only when it is 0 or more.
	 */
	long lockFolderId = -1;
	
	/**
	 * While set, isWorkspaceLocked rejects long presses and onSaveInstanceState keeps pending
	 * dialog ids.
	 */
	boolean inTransition;
	
	private RobotManager robotManager;
	private SmartApplication app;
	
	LauncherModel model;
	
	/**
	 * Set when a load starts and cleared in finishBinding. Together with active, it stops onResume
	 * from starting a second load.
	 */
	boolean loading;
	private boolean active;
	
	private RunActionReceiver shortcutHandler;
	private AppearanceSettings iconSettings;
	Drawable defaultIcon;
	private int iconWidth;
	private int iconHeight;
	
	/**
	 * Hashes the string's bytes in the platform default charset with SHA-1 and hex-encodes them
	 * through Hex.encode. If any exception is thrown, the input string is returned unchanged.
	 */
	String computeSha1(String file){
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] b = digest.digest(file.getBytes());
			file = Hex.encode(b, true);
		} catch (Exception e) {
		}
		return file;
		
	}
	
	/**
	 * Reads only keys that onSaveInstanceState writes. A missing screen key gives -1, which leaves
	 * the current screen alone. Either folder flag sets pendingFolderDialog, and onResume later
	 * clears it.
	 */
	private void restoreState(Bundle savedState){
		
		if(savedState != null){
			
			int currentScreen = savedState.getInt("launcher.current_screen", -1);
			
			if (currentScreen > -1) {
                workspace.setCurrentScreen(currentScreen);
            }
			if (savedState.getBoolean("launcher.rename_folder", false)) {
                renameFolderId = savedState.getLong("launcher.rename_folder_id");
                renameFolderTitle = savedState.getCharSequence("launcher.rename_folder_title");
                pendingFolderDialog = true;
            }
			if(savedState.getBoolean("launcher.lock_folder", false)){
				lockFolderId = savedState.getLong("launcher.lock_folder_id");
				pendingFolderDialog = true;
			}
			
			editMode = savedState.getBoolean("launcher.edit_mode", false);
			
		}
	
	}
	
	/**
	 * On success the chosen cell is written into xy. The given layout info is tried first. If it
	 * has no free span, vacancy is rebuilt from the whole workspace using the occupied-cells array
	 * saved under "launcher.add_occupied_cells", which is null when there is no saved state or the
	 * key is absent.
	 */
	private boolean hasRoomFor(CellLayoutInfo cellLayoutInfo, int[] xy, int spanX, int spanY)
	{
		boolean ret = cellLayoutInfo.findCell(xy, spanX, spanY);
		if (!ret)
		{
			boolean[] occupied = null;
			
			if (this.savedInstanceState != null)
			{
				occupied = this.savedInstanceState.getBooleanArray("launcher.add_occupied_cells");
			}
			
			ret = workspace.findAllVacantCells(occupied).findCell(xy, spanX, spanY);
		}
		return ret;
	}
	
	/**
	 * Looks for a free 1x1 cell. On failure cellX and cellY keep their old values and false is
	 * returned.
	 */
	private boolean assignFreeCell(CellLayoutInfo cellLayoutInfo)
	{
		boolean ret = false;
		
		int[] pos = new int[2];
		
		if (this.hasRoomFor(cellLayoutInfo, pos, 1, 1))
		{
			cellLayoutInfo.cellX = pos[0];
			cellLayoutInfo.cellY = pos[1];
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * The file holds a UTF string followed by two ints, in the same order saveLocale writes them.
	 * Errors are swallowed, so fields read before a failure stay updated. For example, if readUTF
	 * succeeds but the first readInt fails, locale changes while mcc and mnc keep their previous
	 * values.
	 */
	static void loadLocale(Context context, TextRange range)
	{
		DataInputStream in = null;
		
		try
		{
			in = new DataInputStream(context.openFileInput("org.welmetra.android.launcher_preferences_locale"));
			
			range.locale = in.readUTF();
			range.mcc = in.readInt();
			range.mnc = in.readInt();
		}
		catch (FileNotFoundException e1)
		{
			
		}
		catch (IOException e2)
		{
			
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e3)
				{
					
				}
			}
		}
	}
	
	/**
	 * The write order must match the read order in loadLocale.
	 */
	static void saveLocale(Context context, TextRange range)
	{
		DataOutputStream out = null;
		
		try
		{
			try
			{
				// MODE_PRIVATE replaces any earlier file.
				out = new DataOutputStream(context.openFileOutput("org.welmetra.android.launcher_preferences_locale", Context.MODE_PRIVATE));
				
				out.writeUTF(range.locale);
				out.writeInt(range.mcc);
				out.writeInt(range.mnc);
				out.flush();
			}
			catch (FileNotFoundException e1)
			{
				
			}
			catch (IOException e2)
			{
				// A partly written file is removed so it is not read back later
				File file = context.getFileStreamPath("org.welmetra.android.launcher_preferences_locale");
				file.delete();
			}
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e3)
				{
					
				}
			}
		}
	}
	
	/**
	 * If the folder is not marked opened, any open folder is closed first. If it is marked opened,
	 * its existing view is closed and reopened; when that view sat on a page other than the
	 * current one, closeOpenFolder also runs. In both cases a locked folder shows the password
	 * prompt (dialog 4) instead of opening.
	 */
	private void openFolderOrDialog(FolderInfo folderInfo)
	{
		if (!folderInfo.opened)
		{
			closeOpenFolder();
			
			if (folderInfo.locked)
			{
				this.promptFolderPassword(folderInfo);
			}
			else
			{
				this.openFolder(folderInfo);
			}
		}
		else
		{
			Folder folder = workspace.getFolderForTag(folderInfo);
			if (folder != null)
			{
				int pageNumber = workspace.getFolderScreen(folder);
				this.closeFolder(folder);
				
				if (pageNumber != workspace.getCurrentScreen())
				{
					this.closeOpenFolder();
				}
			}
			
			if (folderInfo.locked)
			{
				this.promptFolderPassword(folderInfo);
			}
			else
			{
				this.openFolder(folderInfo);
			}
		}
	}
	
	/**
	 * Inflates a new Folder view on every call and places it at cell 0,0 of the folder's own
	 * screen, spanning FOLDER_SPAN_X by FOLDER_SPAN_Y. Delete mode follows the current edit mode,
	 * and info.opened is set before the view is added.
	 */
	final void openFolder(FolderInfo folderInfo)
	{
		Folder folder = Folder.fromXml(this);
		folder.setListener(this.dragController);
		folder.setLauncher(this);
		folder.bindInfo(folderInfo);
		folder.setDeleteMode(this.editMode);
		
		folderInfo.opened = true;
		
		workspace.addInScreen(folder, folderInfo.screen, 0, 0, Workspace.FOLDER_SPAN_X, Workspace.FOLDER_SPAN_Y);
		folder.prepareForDrag();
	}
	
	/**
	 * Needs setContentView to have run and the parent activity to be a MainActivity, because the
	 * drop zone and preview layout come from it. Listeners and drop targets are cleared before
	 * they are added, so a repeat call does not register them twice. The workspace and arrows are
	 * appended first; buildPreviews appends the previews after them.
	 */
	private void bindViews()
	{
		DragController dragController = this.dragController;
		
		this.dragLayer = (DragLayer)this.findViewById(R.id.drag_layer);
		DragLayer dragLayer = this.dragLayer;
		dragLayer.setDragController(dragController);
		this.workspace = (Workspace)dragLayer.findViewById(R.id.workspace);
		Workspace workspace = this.workspace;
		workspace.setHapticFeedbackEnabled(false);
		
		DropZone dropZone = ((MainActivity)this.getParent()).getDropZone();
		
		this.previewLayout = (LinearLayout)dropZone.findViewById(R.id.preview);
		
		LinearLayout pageIndicator = (LinearLayout)dragLayer.findViewById(R.id.page_indicator);
		PageArrow pageLeft = (PageArrow)dragLayer.findViewById(R.id.page_left);
		pageLeft.setLauncher(this);
		
		PageArrow pageRight = (PageArrow)dragLayer.findViewById(R.id.page_right);
		pageRight.setLauncher(this);
		
		workspace.setOnLongClickListener(this);
		workspace.setDragController(dragController);
		workspace.setLauncher(this);
		
		workspace.setPageControls(pageIndicator, pageLeft, pageRight);
		dropZone.setLauncher(this);
		
		dragController.clearDragListeners();
		dragController.addDragListener(dropZone);
		dragController.addDragListener(pageLeft);
		dragController.addDragListener(pageRight);
		dragController.setMoveTarget(workspace);
		
		dragController.clearDropTargets();
		dragController.appendDropTarget(workspace);
		dragController.appendDropTarget(pageLeft);
		dragController.appendDropTarget(pageRight);
	}
	
	/**
	 * A change in any one of locale, mcc or mnc counts as a change. For example, saved
	 * "en_US"/310/260 against current "en_GB"/310/260 gives changed = true. The model is then
	 * marked unloaded, the static object is updated in place, and a LoaderThread named
	 * "WriteLocaleConfiguration" is started with it.
	 */
	final void checkLocaleChange()
	{
		if (LauncherActivity.localeConfig == null)
		{
			new LoadItemsTask(this).execute();
		}
		else
		{
			boolean changed = false;
			
			Configuration configuration = this.getResources().getConfiguration();
			
			String locale = configuration.locale.toString();
			int mcc = configuration.mcc;
			int mnc = configuration.mnc;
			
			String localePrevious = LauncherActivity.localeConfig.locale;
			int mccPrevious = LauncherActivity.localeConfig.mcc;
			int mncPrevious = LauncherActivity.localeConfig.mnc;
			
			if (!(locale.equals(localePrevious) && (mcc == mccPrevious) && (mnc == mncPrevious)))
			{
				changed = true;
			}
			
			if (changed)
			{
				this.model.setLoaded(false);
				
				LauncherActivity.localeConfig.locale = locale;
				LauncherActivity.localeConfig.mcc = mcc;
				LauncherActivity.localeConfig.mnc = mnc;
				
				TextRange range = LauncherActivity.localeConfig;
				Thread thread = new LoaderThread(this, "WriteLocaleConfiguration", range);
				thread.start();
			}
		}
	}
	
	private void closeOpenFolder()
	{
		Folder folder = workspace.getOpenFolder();
		
		if (folder != null)
		{
			this.closeFolder(folder);
		}
	}
	
	/**
	 * Uses defaultIcon and the current icon size. createAppIconWithDrawable also applies edit
	 * mode.
	 */
	AppIcon createAppIcon(ViewGroup parent, AppInfo info)
	{
		return this.createAppIconWithDrawable(parent, info, this.defaultIcon);
	}
	
	AppIcon createAppIconWithDrawable(ViewGroup parent, AppInfo info, Drawable drawable)
	{
		AppIcon appIcon = AppIcon.create(this, parent, info, drawable, this.iconWidth, this.iconHeight);
		appIcon.setEditMode(this.editMode);
		
		return appIcon;
	}
	
	/**
	 * The icon is always created against the current screen's layout, even when bindAllItems then
	 * adds it to another screen.
	 */
	AppIcon createAppIconOnCurrentScreen(AppInfo info)
	{
		ViewGroup parent = (ViewGroup)workspace.getChildAt(workspace.getCurrentScreen());
		return this.createAppIcon(parent, info);
	}
	
	FolderIcon createFolderIcon(ViewGroup parent, FolderInfo info)
	{
		FolderIcon folderIcon = FolderIcon.create(this, parent, info, this.defaultIcon, this.iconWidth, this.iconHeight);
		folderIcon.setEditMode(this.editMode);
		
		return folderIcon;
	}
	
	/**
	 * Undoes buildPreviews. Each preview is detached from the launcher and the drag controller,
	 * the views are removed, and every bitmap in the layout's tag list is recycled. It must only
	 * run after buildPreviews has set that tag, because the loop reads it without a null check.
	 */
	void clearPreviews(ViewGroup previewLayout)
	{
		
		int childCount = previewLayout.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			Preview preview = (Preview)previewLayout.getChildAt(i);
			preview.setImageDrawable(null);
			preview.setLauncher(null);
			this.dragController.removeDropTarget(preview);
		}
		
		previewLayout.removeAllViews();
		
		for (Bitmap current : (ArrayList<Bitmap>)previewLayout.getTag())
		{
			current.recycle();
		}
		previewLayout.setTag(null);
	}
	
	/**
	 * Draws a scaled copy of every workspace page into its own bitmap. The bitmaps are stored in
	 * page order in the layout's tag, and updatePreview replaces them by index.
	 */
	void buildPreviews(ViewGroup previewLayout, boolean vertical)
	{
		Resources resources = this.getResources();
		
		Workspace workspace = this.workspace;
		
		CellLayout cellLayout = (CellLayout)workspace.getChildAt(0);
		
		int screenCount = workspace.getChildCount();
		int size = 0;
		
		Rect inset = new Rect();
		resources.getDrawable(R.drawable.bg_preview_normal).getPadding(inset);
		
		// Space taken by the drag layer padding and the background insets of all previews
		if (vertical)
		{
			// Example: drag-layer padding of 20 and 4 screens with insets of 5 left and 5 right
			// give size = 20 + 4 * 10 = 60.
			size = (this.dragLayer.getPaddingLeft() + this.dragLayer.getPaddingRight() + (screenCount * (inset.left + inset.right)));
		}
		else
		{
			size = (this.dragLayer.getPaddingTop() + this.dragLayer.getPaddingBottom() + screenCount * (inset.top + inset.bottom));
		}
		
		float scale = 1;
		float width = 0;
		float height = 0;
		
		int cellLayoutWidth = cellLayout.getWidth();
		int cellLayoutHeight = cellLayout.getHeight();
		int cellLayoutClearWidth = cellLayoutWidth - (cellLayout.getPaddingLeft() + cellLayout.getPaddingRight());
		int cellLayoutClearHeight = cellLayoutHeight - (cellLayout.getPaddingTop() + cellLayout.getPaddingBottom());
		
		if (vertical)
		{
			// The vertical layout scales against the first page's width, and the horizontal layout
			// against the drag layer's height. Continuing the example: a page width of 480 with 40
			// padding leaves a clear width of 440, so scale = (480 - 60) / 4 / 440 ≈ 0.239 and
			// each preview is 105 pixels wide.
			scale = ((float)(cellLayout.getWidth() - size) / screenCount) / cellLayoutClearWidth;
		}
		else
		{
			scale = (((float)this.dragLayer.getHeight() - size) / screenCount) / cellLayoutClearHeight;
		}
		
		width = scale * cellLayoutClearWidth;
		height = scale * cellLayoutClearHeight;
		
		ArrayList<Bitmap> previews = new ArrayList<Bitmap>(screenCount);
		
		for (int i = 0; i < screenCount; i++)
		{
			Preview preview = (Preview)View.inflate(this, R.layout.preview, null);
			preview.setPage(i);
			preview.setLauncher(this);
			preview.setListener(this.dragController);
			this.dragController.appendDropTarget(preview);
			
			CellLayout page = (CellLayout)workspace.getChildAt(i);
			
			Bitmap b = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.scale(scale, scale);
			
			// Shifting by the negative padding crops the page padding out of the bitmap.
			c.translate(-page.getPaddingLeft(), -page.getPaddingTop());
			page.dispatchDraw(c);
			
			preview.setImageBitmap(b);
			preview.setFocusable(true);
			if (i == workspace.getCurrentScreen())
			{
				preview.setHighlighted(true);
			}
			previewLayout.addView(preview, -2, -2);
			
			previews.add(b);
		}
		
		previewLayout.setTag(previews);
	}
	
	/**
	 * Open folders saved in the state are reopened before the icons are added, and ids that
	 * LauncherModel.getFolder cannot resolve are skipped. Item types 0 and 1 become AppIcons, type
	 * 2 becomes a FolderIcon, and any other type is skipped. Each item is placed 1x1 at its own
	 * screen and cell.
	 */
	@Override
	public void bindAllItems(List<ItemInfo> appInfoList)
	{
		// Only records a pause; binding goes on either way
		this.isBusy();
		
		if (this.savedInstanceState != null)
        {
			long[] openFolders = this.savedInstanceState.getLongArray("launcher.open_folders");
            if (openFolders != null)
            {
            	for (long itemID : openFolders)
            	{
            		FolderInfo info = LauncherModel.getFolder(itemID);
            		if (info != null)
            		{
	            		this.openFolder(info);
            		}
            	}
            }
        }
		
		Workspace workspace = this.workspace;
		Object current = null;
		int size = appInfoList.size();
		
		for (int i = 0; i < size; i++)
		{
			current = appInfoList.get(i);
			switch (((ItemInfo)current).itemType)
			{
			case 0:
			case 1:
				AppIcon icon = this.createAppIconOnCurrentScreen((AppInfo)current);
				
				workspace.addInScreen(icon, ((ItemInfo)current).screen, ((ItemInfo)current).cellX, ((ItemInfo)current).cellY, 1, 1);
				break;
			case 2:
				FolderIcon folderIcon = this.createFolderIcon((ViewGroup)workspace.getChildAt(workspace.getCurrentScreen()), (FolderInfo)current);
				workspace.addInScreen(folderIcon, ((ItemInfo)current).screen, ((ItemInfo)current).cellX, ((ItemInfo)current).cellY, 1, 1);
				break;
			}
		}
		
		workspace.requestLayout();
	}
	
	@Override
	public void bindItems(List<ItemInfo> list, boolean updateOnly)
	{
		workspace.updateItems(list);
	}
	
	@Override
	public void bindFolders(Map<Long, FolderInfo> map, List<ItemInfo> list)
	{
		this.isBusy();
		
		this.workspace.bindFolders(map, list);
	}
	
	/**
	 * Marks the info closed before the view is removed. The view is removed as a drop target only
	 * if it still had a parent, and finishDrag runs in every case.
	 */
	void closeFolder(Folder folder)
	{
		FolderInfo info = folder.getInfo();
		info.opened = false;
		
		ViewGroup parent = (ViewGroup)folder.getParent();
		if (parent != null)
		{
			parent.removeView(folder);
			if (folder instanceof DropTarget)
			{
				this.dragController.removeDropTarget(folder);
			}
		}
		
		folder.finishDrag();
	}
	
	/**
	 * Nothing happens unless appIcon sits directly in a CellLayout. A new folder takes appIcon's
	 * screen and cell, using container -100L as createFolderAt does. Both items are added and
	 * sorted, then moved into the folder with LauncherModel.moveItem at 0,0,0. The folder icon is
	 * added before appIcon is removed from its layout, and a rename prompt (dialog 1) follows.
	 */
	void combineIntoFolder(AppInfo appInfo, AppIcon appIcon)
	{
		if ((appInfo == null) || (appIcon == null))
		{
			return;
		}
		
		ViewParent viewParent = appIcon.getParent();
		
		if ((viewParent instanceof CellLayout))
		{
			FolderInfo folderInfo = new FolderInfo();
			folderInfo.title = this.getResources().getText(R.string.folder_name_default);
			
			AppInfo tag = (AppInfo)appIcon.getTag();
			LauncherModel.addItem(folderInfo, -100L, tag.screen, tag.cellX, tag.cellY);
			
			FolderIcon folderIcon = this.createFolderIcon((ViewGroup)this.workspace.getChildAt(tag.screen), folderInfo);
			this.workspace.addInScreen(folderIcon, tag.screen, tag.cellX, tag.cellY, 1, 1);
			
			folderInfo.addItem(appInfo);
			folderInfo.addItem(tag);
			folderInfo.sortItems();
			
			LauncherModel.moveItem(appInfo, folderInfo.id, 0, 0, 0);
			LauncherModel.moveItem(tag, folderInfo.id, 0, 0, 0);
			
			folderIcon.updateCount();
			folderIcon.refreshPreview();
			folderIcon.refreshBadge();
			
			CellLayout cellLayout = (CellLayout)viewParent;
			cellLayout.removeView(appIcon);
			
			if ((appIcon instanceof DropTarget))
			{
				this.dragController.removeDropTarget(appIcon);
			}
			
			this.promptRenameFolder(folderInfo);
		}
	}
	
	void createFolderAt(CellLayoutInfo cellInfo)
	{
		if (cellInfo == null)
		{
			return;
		}
		
		// spanCount is overwritten with the current screen index and then passed to addItem as the
		// folder's screen.
		cellInfo.spanCount = this.workspace.getCurrentScreen();
		
		// When hostView is set, the cell already in cellInfo is used. When it is null and no free
		// cell exists, no folder is created.
		if ((cellInfo.hostView == null) && (!this.assignFreeCell(cellInfo)))
		{
			return;
		}
		
		FolderInfo folderInfo = new FolderInfo();
		folderInfo.title = this.getResources().getText(R.string.folder_name_default);
		LauncherModel.addItem(folderInfo, -100L, cellInfo.spanCount, cellInfo.cellX, cellInfo.cellY);
		
		FolderIcon folderIcon = this.createFolderIcon((ViewGroup)this.workspace.getChildAt(workspace.getCurrentScreen()), folderInfo);
		this.workspace.addInCurrentScreen(folderIcon, cellInfo.cellX, cellInfo.cellY, 1, 1);
		
		this.promptRenameFolder(folderInfo);
	}
	
	void promptLockFolder(FolderInfo folderInfo)
	{
		this.lockFolderId = folderInfo.id;
		this.showDialog(2);
	}
	
	@Override
	public void onCurrentRobotChanged(RobotEntry entry)
	{
		// A null entry is ignored. The running load is stopped and the model marked unloaded
		// before the controller is switched, then a fresh load starts. Setting loading makes
		// isWorkspaceLocked reject long presses until finishBinding.
		if(entry != null)
		{
			model.stopLoad();
			model.setLoaded(false);
			loading = true;
			active = false;

			model.setController(entry);
			model.loadItems(this);
		}		
	}
	
	void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
		this.workspace.setEditMode(this.editMode);
	}
	
	/**
	 * While this returns true, onLongClick returns false and ignores the press.
	 */
	public boolean isWorkspaceLocked()
	{
		return (this.loading || this.inTransition);
	}
	
	public void closeAllFolders()
	{
		for (Folder current : workspace.getOpenFolders())
		{
			this.closeFolder(current);
		}
	}
	
	@Override
	public void unbindItems(List<ItemInfo> list)
	{
		this.isBusy();
		
		this.workspace.removeItems(list);
	}
	
	void promptUnlockFolder(FolderInfo folderInfo)
	{
		this.lockFolderId = folderInfo.id;
		this.showDialog(3);
	}
	
	
	
	/**
	 * Returns true only when the system DELETE activity was started. Non-removable apps, a missing
	 * component and failures to start all return false. For example, package com.example.app gives
	 * the uri "package:com.example.app".
	 */
	boolean uninstallApp(AppInfo appInfo)
	{
		boolean ret = false;
		
		if (appInfo.isRemovable() && (appInfo.componentName != null))
		{
			String packageName = appInfo.componentName.getPackageName();
			
			Uri uri = Uri.parse("package:" + packageName);
			Intent intent = new Intent("android.intent.action.DELETE", uri);
			
			try
			{
				this.startActivity(intent);
				ret = true;
			}
			catch (ActivityNotFoundException e)
			{
				
			}
			catch (SecurityException e)
			{
				
			}
		}
		
		return ret;
	}
	
	Workspace getWorkspace()
	{
		return this.workspace;
	}
	
	/**
	 * With no shortcutHandler nothing happens. When launchFromActivity returns false, the parent
	 * activity shows its connect dialog.
	 */
	void launchItem(AppInfo appInfo)
	{
		if((shortcutHandler != null) && !shortcutHandler.launchFromActivity(this, appInfo))
		{		
			MainActivity main = (MainActivity)(this.getParent());
			main.showConnectDialog();
		}
	}
	
	void promptFolderPassword(FolderInfo folderInfo)
	{
		this.lockFolderId = folderInfo.id;
		this.showDialog(4);
	}	
	
	/**
	 * Width and height come from the same iconSettings getters that onCreate uses, and the new
	 * size is passed to the workspace.
	 */
	public void refreshIconSize() {
		iconWidth = iconSettings.getTextColor();
		iconHeight = iconSettings.getTextShadowColor();
		this.workspace.setIconSize(iconWidth, iconHeight);
	}
	
	void promptRenameFolder(FolderInfo folderInfo)
	{
		this.renameFolderId = folderInfo.id;
		this.renameFolderTitle = folderInfo.title;
		
		this.showDialog(1);
	}
	
	public void refreshDefaultIcon()  {
		defaultIcon = iconSettings.getIconBackgroundDrawable();
		this.workspace.setDefaultIcon(defaultIcon);
	}	
	
	/**
	 * Redraws only the current screen's preview. It returns early when the index is outside the
	 * preview count, when the preview is missing, or when the preview does not hold a
	 * BitmapDrawable. The new bitmap is set on the preview before the old one is recycled, and it
	 * replaces the old one at the same index in the tag list.
	 */
	void updatePreview()
	{
		int screenCount = previewLayout.getChildCount();
		int index = workspace.getCurrentScreen();
		
		if ((index < 0) || (index >= screenCount))
		{
			return;
		}
		
		Preview preview = (Preview)previewLayout.getChildAt(index);
		
		if (preview == null)
		{
			return;
		}
		
		CellLayout cellLayout = (CellLayout)workspace.getChildAt(index);
		
		if ((cellLayout == null) || !((preview.getDrawable()) instanceof BitmapDrawable))
		{
			return;
		}
		
		// The sizing below must stay the same as in buildPreviews.
		boolean vertical = ((MainActivity)this.getParent()).getDropZone().getOrientation() == LinearLayout.VERTICAL;
		
		Resources resources = this.getResources();
		
		int size = 0;
		
		Rect inset = new Rect();
		resources.getDrawable(R.drawable.bg_preview_normal).getPadding(inset);
		
		if (vertical)
		{
			size = (this.dragLayer.getPaddingLeft() + this.dragLayer.getPaddingRight() + (screenCount * (inset.left + inset.right)));
		}
		else
		{
			size = (this.dragLayer.getPaddingTop() + this.dragLayer.getPaddingBottom() + screenCount * (inset.top + inset.bottom));
		}
		
		float scale = 1;
		float width = 0;
		float height = 0;
		
		int cellLayoutWidth = cellLayout.getWidth();
		int cellLayoutHeight = cellLayout.getHeight();
		int cellLayoutClearWidth = cellLayoutWidth - (cellLayout.getPaddingLeft() + cellLayout.getPaddingRight());
		int cellLayoutClearHeight = cellLayoutHeight - (cellLayout.getPaddingTop() + cellLayout.getPaddingBottom());
		
		if (vertical)
		{
			scale = (((float)(cellLayout.getWidth() - size)) / screenCount) / cellLayoutClearWidth;
		}
		else
		{
			scale = (((float)dragLayer.getHeight() - size) / screenCount) / cellLayoutClearHeight;
		}
		
		width = scale * cellLayoutClearWidth;
		height = scale * cellLayoutClearHeight;
		
		Bitmap b = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.scale(scale, scale);
		
		c.translate(-cellLayout.getPaddingLeft(), -cellLayout.getPaddingTop());
		cellLayout.dispatchDraw(c);
		
		preview.setImageBitmap(b);
		
		ArrayList<Bitmap> previews = (ArrayList<Bitmap>)previewLayout.getTag();
		Bitmap old = previews.get(index);
		old.recycle();
		previews.set(index, b);
	}
	
	void updatePreviewSelection()
	{
		int childCount = previewLayout.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			Preview preview = (Preview)previewLayout.getChildAt(i);
			preview.setHighlighted(i == workspace.getCurrentScreen());
		}
	}
	
	/**
	 * Returns true and records pausedByCallback only while paused. Callbacks here call it but keep
	 * binding whatever it returns.
	 */
	@Override
	public boolean isBusy()
	{
		boolean ret = false;
		
		if (this.paused)
		{
			this.pausedByCallback = true;
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Empties every page without requesting a layout; bindAllItems requests one after adding
	 * items.
	 */
	@Override
	public void startBinding()
	{
		Workspace workspace = this.workspace;
		
		int screenCount = workspace.getChildCount();
		for (int i = 0; i < screenCount; i++)
		{
			ViewGroup cellLayout = (ViewGroup)workspace.getChildAt(i);
			cellLayout.removeAllViewsInLayout();
		}
	}
	
	/**
	 * Focus restoring runs only when savedInstanceState is set, which is the first binding after
	 * recreation, and it then clears that state. Deferred view state is handed to the superclass
	 * only at this point, after items are bound. Clearing loading unlocks long presses, and
	 * setting active stops onResume from starting another load.
	 */
	@Override
	public void finishBinding()
	{
		this.isBusy();
		
		if (this.savedInstanceState != null)
		{
			if(!this.workspace.hasFocus())
            {
                this.workspace.getChildAt(this.workspace.getCurrentScreen()).requestFocus();
            }
			
			Folder folder = this.workspace.getOpenFolder();
            if (folder != null)
            {
                folder.requestFocus();
            }
            
            this.savedInstanceState = null;
		}
		
		if (this.pendingRestoreState != null)
		{
			super.onRestoreInstanceState(this.pendingRestoreState);
            this.pendingRestoreState = null;
		}
		
		this.loading = false;
		this.active = true;
	}
	
	
	
	/**
	 * Back first leaves edit mode, then closes an open folder, and only then falls through to the
	 * default behaviour.
	 */
	@Override
	public void onBackPressed()
	{
		if (this.editMode)
		{
			this.editMode = false;
			this.workspace.setEditMode(this.editMode);
			
			Folder folder = this.workspace.getOpenFolder();
			if (folder != null)
			{
				folder.setDeleteMode(false);
			}
		}
		else
		{
			Folder folder = this.workspace.getOpenFolder();
			if (folder != null)
			{
				this.closeFolder(folder);
			}
			else
			{
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Clicks are ignored while the workspace reports an open folder. In edit mode an app click
	 * asks to uninstall, and a removable folder is deleted from the model and from the current
	 * screen. Otherwise the app intent gets the view's screen rectangle before launching; for
	 * example, a 72x96 view at (100,200) gives bounds 100,200,172,296.
	 */
	@Override
	public void onClick(View v)
	{
		if (workspace.getOpenFolder() != null)
		{
			return;
		}
		
		Object tag = v.getTag();
		
		if ((tag instanceof AppInfo))
		{
			AppInfo appInfo = (AppInfo)tag;
			
			if (this.editMode)
			{
				this.uninstallApp(appInfo);
			}
			else
			{
				Intent intent = appInfo.intent;
				
				int[] pos = new int[2];
				v.getLocationOnScreen(pos);
				
				Rect bounds = new Rect();
				bounds.left = pos[0];
                bounds.top = pos[1];
				bounds.right = pos[0] + v.getWidth();
				bounds.bottom = pos[1] + v.getHeight();
				
				intent.setSourceBounds(bounds);
				
				this.launchItem((AppInfo)tag);
			}
		}
		else if ((tag instanceof FolderInfo))
		{
			FolderInfo folderInfo = (FolderInfo)tag;
			
			if (this.editMode && folderInfo.isRemovable())
			{			    
			    LauncherModel.removeItem(folderInfo);
			    
			    CellLayout cellLayout = (CellLayout)this.workspace.getChildAt(this.workspace.getCurrentScreen());
	            cellLayout.removeView(v);
	            
	            if ((v instanceof DropTarget))
	            {
	            	dragController.removeDropTarget((DropTarget)v);
	            }
			}
			else
			{
				this.openFolderOrDialog(folderInfo);
			}
		}
	}
	
	/**
	 * The order matters here. The model must be obtained before checkLocaleChange, which uses it.
	 * setContentView must come before bindViews, and restoreState must run after bindViews because
	 * it calls workspace.setCurrentScreen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		app = (SmartApplication) getApplication();
		robotManager = app.getRobotRequestReceiver();
		model = app.addPackageListener(this);
		shortcutHandler = app.getRunReceiver();
		iconSettings = app.getAppearanceSettings();
		this.dragController = new DragController(this);
		MainActivity main = (MainActivity)this.getParent();
		main.setLauncherActivity(this);
		this.robotManager.addRobotChangeListener(this);
		
		this.defaultIcon = iconSettings.getIconBackgroundDrawable();
        this.iconWidth = iconSettings.getTextColor();
        this.iconHeight = iconSettings.getTextShadowColor();
		
		this.checkLocaleChange();
		
		this.setContentView(R.layout.launcher_page);
		
		this.bindViews();
		
		this.savedInstanceState = savedInstanceState;
        this.restoreState(this.savedInstanceState);
	}
	
	/**
	 * Dialog 1 is the folder name dialog, ids 2 to 4 share FolderLockDialog with the id passed
	 * through, and other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case 1:
			LauncherFolderNameDialog folderNameDialog = new LauncherFolderNameDialog(this);
			dialog = folderNameDialog.createDialog();
			break;
		case 2:
		case 3:
		case 4:
			FolderLockDialog folderLockDialog = new FolderLockDialog(this);
			dialog = folderLockDialog.createDialog(id);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Unregisters from robot changes and stops any running load, so no further callbacks start
	 * binding.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		robotManager.removeRobotChangeListener(this);
		active = false;
		
		model.stopLoad();
	}
	
	/**
	 * Returns true for every press it does not reject as locked, which consumes the press. A long
	 * press on an empty, unoccupied cell creates a folder there and disables further long presses.
	 * A long press on an item that is not a Folder enters edit mode and starts dragging it. An
	 * occupied cell with no host view does nothing.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		if (this.isWorkspaceLocked())
		{
			return false;
		}
		
		// Long presses on items report their cell layout, long presses on a cell layout report itself
		View cellView = !(v instanceof CellLayout) ? (View)v.getParent() : v;
		
		CellLayoutInfo cellLayoutInfo = (CellLayoutInfo)cellView.getTag();
		
		if (cellLayoutInfo == null)
		{
			return true;
		}
		
		if (this.workspace.allowLongPress())
		{
			if (cellLayoutInfo.hostView == null)
			{
				if (!cellLayoutInfo.occupied)
				{
					this.workspace.setAllowLongPress(false);
					this.workspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
					this.createFolderAt(cellLayoutInfo);
				}
			}
			else if (!(cellLayoutInfo.hostView instanceof Folder))
			{
				this.workspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
				this.setEditMode(true);
				this.workspace.startDrag(cellLayoutInfo);
			}
		}
		
		return true;
	}	
	
	/**
	 * Cancels any drag in progress, and marks the activity paused so isBusy reports later
	 * callbacks.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
		dragController.cancel();
	}
	
	/**
	 * Dialog 1 is prefilled with the pending title, fully selected. Ids 2 to 4 get their own
	 * title, and their password field and show checkbox are reset whenever a folder id is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case 1:
            if (renameFolderTitle != null)
            {
            	EditText input = (EditText) dialog.findViewById(R.id.name);
            	CharSequence text = renameFolderTitle;
            	if (text != null) {
            		input.setText(text);
            		input.setSelection(0, text.length());
            	}
            }
            
        	break;
        case 2:
        case 3:
        case 4:
        	switch (id)
        	{
        	case 2 :
        		dialog.setTitle(R.string.lock_password_title);
        		break;
        	case 3 :
        		dialog.setTitle(R.string.unlock_password_title);
        		break;
        	case 4 :
        		dialog.setTitle(R.string.folder_password_title);
        		break;
        	}
        	
        	TextView message = (TextView)dialog.findViewById(R.id.message);
        	if (message != null)
        	{
        		message.setText(R.string.lock_password_message);
        	}
        	
        	if (lockFolderId >= 0)
        	{
        		((EditText)dialog.findViewById(R.id.password)).setText("");
        		((CheckBox)dialog.findViewById(R.id.show)).setChecked(false);
        	}
        	
        	break;
        }
	}
	
	/**
	 * The superclass is not called here. The bundle waits until finishBinding, when items exist.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		pendingRestoreState = savedInstanceState;
	}
	
	/**
	 * A load starts only when a robot is current and neither loading nor active is set. Later
	 * robot switches go through onCurrentRobotChanged.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		MainActivity main = (MainActivity)this.getParent();
		main.setTitle(R.string.contents_title);
		
		this.paused = false;
		
		if ((this.pendingFolderDialog) || (this.pausedByCallback))
		{
			this.pendingFolderDialog = false;
			this.pausedByCallback = false;
		}
		
		RobotEntry currentRobot = robotManager.getCurrentRobot();
		
		if((currentRobot != null) && !loading && !active)
		{
			loading = true;

			model.setController(currentRobot);
			model.loadItems(this);
		}
	}
	
	/**
	 * Stops any running load before the activity is recreated for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.model.stopLoad();
		return Boolean.TRUE;
	}
	
	/**
	 * Writes the keys that restoreState and bindAllItems read. Open folder ids are stored only
	 * when at least one folder is open. The rename and lock ids are stored only while inTransition
	 * is set and an id is pending. Edit mode is always stored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("launcher.current_screen", workspace.getCurrentScreen());
		
		List<Folder> folders = this.workspace.getOpenFolders();
		if (folders.size() > 0)
		{
			int count = folders.size();
			long[] ids = new long[count];
			for (int i = 0; i < count; i++)
			{
				FolderInfo info = folders.get(i).getInfo();
				ids[i] = info.id;
			}
			
			outState.putLongArray("launcher.open_folders", ids);
			super.onSaveInstanceState(outState);
		}
		else
		{
			super.onSaveInstanceState(outState);
		}
		
		if ((this.renameFolderId >= 0) && (this.renameFolderTitle != null) && (this.inTransition))
		{
			outState.putBoolean("launcher.rename_folder", true);
			outState.putLong("launcher.rename_folder_id", this.renameFolderId);
			outState.putCharSequence("launcher.rename_folder_title", renameFolderTitle);
		}
		
		if ((this.lockFolderId >= 0) && (this.inTransition))
		{
			outState.putBoolean("launcher.lock_folder", true);
			outState.putLong("launcher.lock_folder_id", this.lockFolderId);
		}
		
		outState.putBoolean("launcher.edit_mode", this.editMode);
	}
}
