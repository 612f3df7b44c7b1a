/*
 * Holds the launcher's item state in static collections and keeps it in step with the launcher
 * table, and turns package broadcasts into update tasks. moveItem, updateItem and removeItem
 * change memory on the caller's thread and post database writes to one background HandlerThread,
 * so those writes run one at a time in post order. addItem inserts directly, because it needs the
 * row id. LauncherLoader runs and package update tasks are queued on that same thread, and the
 * callbacks reference and current loader are guarded by lock.
 */
package org.welmetra.android.launcher;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.util.MainThreadQueue;

public final class LauncherModel extends BroadcastReceiver {
	
	/**
	 * Its label is written into the controller column of every inserted row; while it or its label
	 * is null, addItem stores nothing.
	 */
	static RobotEntry controller;
	/**
	 * Every constructor call replaces it, so the last model created owns the table; the write
	 * tasks check it for null before use.
	 */
	static LauncherTable database;
	
	/**
	 * Started once in the static initializer and shared by all model instances for the life of the
	 * process.
	 */
	private static final HandlerThread workerThread = new HandlerThread("launcher-loader");
    private static final Handler workerHandler;
	
	/**
	 * desktopItems holds items whose container is -100, folders maps folder id to FolderInfo, and
	 * componentMap maps component name to AppInfo; only componentMap accesses are wrapped in
	 * synchronized blocks.
	 */
	final static ArrayList desktopItems;
	final static HashMap folders;
	final static HashMap componentMap;
	
	static{
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        desktopItems = new ArrayList();
        folders = new HashMap();
        componentMap = new HashMap();
	}
	
	final SmartApplication app;
	
	/**
	 * Guards callbacks and loader against concurrent setCallbacks, loadItems and stopLoad calls.
	 */
	final Object lock = new Object();

    boolean loaded;
    
    WeakReference<LauncherCallbacks> callbacks;

    AppInfoResolver resolver;
    AppList finder;
    LauncherLoader loader;
    
    final MainThreadQueue cache = new MainThreadQueue();
    
    /**
     * Builds the resolver, hands it to AppList, and replaces the shared table with one bound to
     * the application context.
     */
    public LauncherModel(SmartApplication app) {
        this.app = app;
        this.resolver = new AppInfoResolver(app);
        this.finder = new AppList(resolver);
        LauncherModel.database = new LauncherTable(app.getApplicationContext());
    }
    
    static FolderInfo getFolder(long fid) {
		return (FolderInfo) folders.get(fid);
	}
    
    /**
     * An unknown id gets a new empty FolderInfo registered under it, so repeated calls with the
     * same id return the same object.
     */
    FolderInfo getOrCreateFolder(long fid) {
		FolderInfo info = (FolderInfo) folders.get(fid);
		if(info == null || !(info instanceof FolderInfo)) {
			info = new FolderInfo();
			folders.put(fid, info);
		}
		return info;
	}
    
    /**
     * The values are captured now, so changes made to the item after this call are not part of the
     * queued write.
     */
    static void updateItem(ItemInfo item) {
    	if(item == null || database == null) return;
    	final ContentValues values = new ContentValues();
        item.toContentValues(values);
        final String where = LauncherDbHelper.Launcher._ID + "='" + item.id +"'";
        workerHandler.post(new ItemValuesWriteTask(values, where));
    }
    
    static void placeItem(ItemInfo item, long container, int screen, int x, int y) {
    	if(item == null) return;
    	// an item without a container has not been stored yet
    	if(item.container == -1L) {
    		// Example: a new item with container -1 placed at container -100, screen 0, cell 2,3
    		// goes through addItem and receives a row id.
    		addItem(item, container, screen, x, y);
    	} else {
    		moveItem(item, container, screen, x, y);
    	}
    }
    
    static boolean containsApp(AppInfo info) {
    	if(info == null) return false;
    	boolean contains = false;
    	synchronized (componentMap) {
    		// Matches by component name only, under the map's lock; a null info gives false.
    		contains = componentMap.containsKey(info.componentName);
		}
    	return contains;
    }
    
	static String getDefaultFolderName(Context context) {
		return context.getResources().getString(R.string.folder_name_default);
	}
    
    /**
     * Removes the item from every in-memory collection at once and then queues the row delete;
     * with no table set, the memory changes still happen.
     */
    static void removeItem(ItemInfo item) {
    	if(item == null) return;
    	desktopItems.remove(item);
    	if(item instanceof AppInfo) {
    		synchronized (componentMap) {
    			componentMap.remove(((AppInfo) item).componentName);
			}
    	}
    	if(item instanceof FolderInfo) {
    		folders.remove(item.id);
    	}
    	if(database == null) return;
    	final String where = LauncherDbHelper.Launcher._ID + "='" + item.id +"'";
    	workerHandler.post(new DeleteItemTask(where));
    }
    
    static void moveItem(ItemInfo item, long container, int screen, int x, int y) {
    	if(item == null) return;
    	// items in container -100 are kept in the desktop list
    	if(item.container == -100L && container != -100L) {
			desktopItems.remove(item);
		} else if (item.container != -100L && container == -100L) {
			desktopItems.add(item);
		}
    	item.container = container;
        item.screen = screen;
        item.cellX = x;
        item.cellY = y;
        if(database == null) return;
        ContentValues values = new ContentValues();
        values.put(LauncherDbHelper.Launcher._CONTAINER, item.container);
        values.put(LauncherDbHelper.Launcher._SCREEN, item.screen);
        values.put(LauncherDbHelper.Launcher._CELL_X, item.cellX);
        values.put(LauncherDbHelper.Launcher._CELL_Y, item.cellY);
        final String where = LauncherDbHelper.Launcher._ID + "='" + item.id +"'";
        workerHandler.post(new ItemValuesTask(values, where));
    }
    
    /**
     * The position fields are set even when the method returns early for a missing table or
     * controller label, and in that case the id stays unchanged.
     */
    static void addItem(ItemInfo item, long container, int screen, int x, int y) {
    	if(item == null) return;
    	item.container = container;
        item.screen = screen;
        item.cellX = x;
        item.cellY = y;
        if(database == null || controller == null || controller.getLabel() == null) return;
    	final ContentValues values = new ContentValues();
        item.toContentValues(values);
    	values.put(LauncherDbHelper.Launcher._CONTROLLER, controller.getLabel());
    	// Runs synchronously on the caller's thread because the new id is needed at once; -1 means
    	// the insert failed, and then the item is not added to any collection.
    	item.id = database.insert(values);
    	if(item.id >= 0) {
    		if(container == -100L) {
    			desktopItems.add(item);
    		}
    		if(item instanceof AppInfo) {
    			synchronized (componentMap) {
    				componentMap.put(((AppInfo) item).componentName, (AppInfo) item);
    			}
            }
            if(item instanceof FolderInfo) {
            	folders.put(item.id, (FolderInfo) item);
            }
    	}
    }
    
    public AppInfo findApp(String packageName) {
    	return finder.findByPackage(packageName);
    }
    
    public AppInfo findAppByPackage(String packageName, String componentName) {
    	return finder.findItem(packageName, componentName);
    }
    
    public void closeDatabase() {
    	if(database != null) {
    		database.close();
    	}
    }
    
    /**
     * Does nothing without a live callbacks object; otherwise it asks any previous loader to stop
     * and then queues a new one.
     */
    void loadItems(Context context) {
    	synchronized (lock) {
            if (callbacks != null && callbacks.get() != null) {
                if (loader != null) {
                    loader.stop();
                }
                loader = new LauncherLoader(this, context);
                workerHandler.post(loader);
            }
        }
    }
    
    /**
     * Wrapped in a WeakReference so that the model does not keep the callbacks object reachable.
     */
    public void setCallbacks(LauncherCallbacks callbacks) {
        synchronized (lock) {
            if(callbacks == null) {
                this.callbacks = null;
            } else {
                this.callbacks = new WeakReference(callbacks);
            }
        }
    }
    
    void postTask(PackageUpdateTask task) {
    	workerHandler.post(task);
    }
    
    void setController(RobotEntry entry) {
        controller = entry;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
    
    void stopLoad() {
        synchronized (lock) {
            if (loader != null) {
                loader.stop();
            }
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	final String action = intent.getAction();
    	
    	// update kinds for PackageUpdateTask: 1 add, 2 update, 3 remove, 4 unavailable
    	if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			final String packageName = intent.getData().getSchemeSpecificPart();
			final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if(packageName == null || packageName.length() == 0) {
				return;
			}
			// Stays 0 for a REMOVED broadcast that is part of a replace, so no task is posted for
			// the removal half of an upgrade.
			int update = 0;
			if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
				update = 2;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (!replacing) {
                	update = 3;
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (!replacing) {
        			update = 1;
                } else {
                	update = 2;
                }
            }
			if(update != 0) {
				postTask(new PackageUpdateTask(this, update, new String[] { packageName }));
			}
    	} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            final String[] packageList = intent.getStringArrayExtra(
                    Intent.EXTRA_CHANGED_PACKAGE_LIST);
            postTask(new PackageUpdateTask(this, 1, packageList));
            // A reload is skipped only when a live callbacks object reports busy; with no
            // callbacks reload is true, but loadItems then does nothing.
            boolean reload = false;
            if (callbacks != null) {
                LauncherCallbacks c = callbacks.get();
                if (c != null && c.isBusy()) {
                    reload = false;
                } else {
                    reload = true;
                }
            } else {
            	reload = true;
            }
            if(reload) {
            	loadItems(app);
            }
    	} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            final String[] packageList = intent.getStringArrayExtra(
                    Intent.EXTRA_CHANGED_PACKAGE_LIST);
            // Kind 4 marks the packages unavailable, and unlike the available case, no reload
            // follows.
            postTask(new PackageUpdateTask(this, 4, packageList));
    	}
    }
}
