/*
 * Runs a drag of a view snapshot across registered drop targets. An ACTION_DOWN through
 * onTouchEvent records the touch point and display size. startDrag or startDragFromItem then
 * snapshots the view, and beginDrag notifies listeners and shows a floating DragView. Later events
 * through handleTouch move it and send enter, over and exit calls to targets. On release,
 * dispatchDrop asks the target under the finger to accept and complete the drop, and endDrag
 * restores the dragged view and removes the floating view; the dragging flag, touch-down point,
 * source, drag info and last target are shared across these steps.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Class for initiating a drag within a view or across multiple views.
 */
final class DragController {
	/** Indicates the drag is a move.  */
	static int DRAG_ACTION_MOVE = 0;

	/** Indicates the drag is a copy.  */
	static int DRAG_ACTION_COPY = 1;

	private Context context;
	private View moveTarget;
	/**
	 * View whose snapshot is dragged; endDrag makes it visible again and calls restoreAfterDrag
	 * when it is Draggable.
	 */
	private View draggedView;
	/**
	 * Clamped raw screen position of the last ACTION_DOWN; beginDrag measures the drag offset from
	 * it.
	 */
	private int touchDownX;
	private int touchDownY;
	private int dragOffsetX;
	private int dragOffsetY;
	/**
	 * True between beginDrag and endDrag; it gates drop dispatch, key handling and handleTouch.
	 */
	private boolean dragging;
	private Rect hitRect = new Rect();

	/**
	 * Target hit by the previous ACTION_MOVE, used to choose between onDragOver and an exit/enter
	 * pair.
	 */
	private DropTarget lastDropTarget;
	private IBinder windowToken;
	private DragView dragView;
	private DragSource dragSource;
	private final Vibrator vibrator;
	private InputMethodManager inputMethodManager;

	/**
	 * Keeps val in [min, max - 1], so a raw x equal to a screen width of 1080 becomes 1079, the
	 * last valid pixel column.
	 */
	private static int clamp(int val, int min, int max) {
		if (val < min) {
			return min;
		} else if (val >= max) {
			return max - 1;
		}
		return val;
	}

	/**
	 * Shared output buffer for findDropTarget and getDragLocation; each call overwrites what the
	 * previous one returned.
	 */
	private final int[] location = new int[2];

	/**
	 * Filled only on ACTION_DOWN in onTouchEvent; handleTouch clamps with whatever the last down
	 * left here.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * Order matters: findDropTarget scans from the end, so later entries win where targets
	 * overlap.
	 */
	private ArrayList<DropTarget> dropTargets = new ArrayList();
	private ArrayList<DragListener> dragListeners = new ArrayList();

	private Object dragInfo;

	/**
	 * Constructor
	 */
	DragController(Context context) {
		this.context = context;
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/*
	 * Finds the topmost visible drop target containing the given screen
	 * coordinates and converts dropCoordinates to the target's local coordinates.
	 */
	private DropTarget findDropTarget(int x, int y, int[] dropCoordinates) {
		final Rect r = hitRect;
		final ArrayList<DropTarget> dropTargets = this.dropTargets;
		// Scanning backwards hit-tests the last entry first; targets that are not Views skip the
		// visibility check.
		for (int i = dropTargets.size() - 1; i >= 0; i--) {
			final DropTarget target = dropTargets.get(i);
			if (target instanceof View) {
				if (((View)target).getVisibility() != View.VISIBLE) {
					continue;
				}
			}
			target.getHitRect(r);
			target.getLocationOnScreen(dropCoordinates);
			// The hit rect is in parent coordinates; shifting by screen position minus left/top
			// moves it to screen space, e.g. left 100 with screen x 150 shifts the rect by 50.
			r.offset(dropCoordinates[0] - target.getLeft(),
					dropCoordinates[1] - target.getTop());
			if (r.contains(x, y)) {
				// Turns the buffer into the touch point relative to the target, e.g. touch 200
				// minus target origin 150 gives 50.
				dropCoordinates[0] = x - dropCoordinates[0];
				dropCoordinates[1] = y - dropCoordinates[1];
				return target;
			}
		}
		return null;
	}

	/**
	 * Start the drag
	 */
	private void beginDrag(Bitmap bitmap, int originX, int originY,
			int dragRegionLeft, int dragRegionTop, int dragRegionWidth,
			int dragRegionHeight, DragSource source, Object dragInfo,
			int dragAction) {

		// Fetched lazily on the first drag; the soft keyboard is then hidden for the window set by
		// setWindowToken.
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager)context.
			getSystemService(Context.INPUT_METHOD_SERVICE);
		}

		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);

		for (DragListener listener : dragListeners) {
			listener.onDragStart(source, dragInfo, dragAction);
		}

		// Offset of the touch-down point from the origin, e.g. touch 300 with origin 260 gives 40;
		// it becomes the DragView registration and the offset sent to every target call.
		int registrationX = touchDownX - originX;
		int registrationY = touchDownY - originY;

		dragOffsetX = (touchDownX - originX);
		dragOffsetY = (touchDownY - originY);

		dragging = true;
		dragSource = source;
		this.dragInfo = dragInfo;
		vibrator.vibrate(35L);
		dragView = new DragView(context, bitmap, registrationX, registrationY,
				dragRegionLeft, dragRegionTop, dragRegionWidth, dragRegionHeight);
		// The floating view appears at the touch-down point, not at the origin.
		dragView.show(windowToken, touchDownX, touchDownY);
	}

	/**
	 * Returns true whenever a target lies under (x, y), even if it refuses the drop; the source
	 * gets exactly one onDragFinished in every branch.
	 */
	private boolean dispatchDrop(int x, int y) {
		boolean handled;
		final int[] coordinates = location;
		final DropTarget dropTarget = findDropTarget(x, y, coordinates);
		if (dropTarget == null) {
			dragSource.onDragFinished(null, false);
			handled = false;
		} else {
			// The target gets its exit call before acceptDrop, so it is told the drag left whether
			// or not it accepts.
			dropTarget.onDragExit(dragSource, dropTarget, coordinates[0], coordinates[1], dragOffsetX, dragOffsetY, dragView, dragInfo);
			boolean accepted = dropTarget.acceptDrop(dragSource, coordinates[0], coordinates[1], dragOffsetX, dragOffsetY, dragView, dragInfo);
			if (accepted) {
				dropTarget.onDrop(dragSource, coordinates[0], coordinates[1], dragOffsetX, dragOffsetY, dragView, dragInfo);

				handled = true;
				// The source is told the result of completeDrop, not of acceptDrop.
				boolean success = dropTarget.completeDrop(dragSource, dragInfo);

				dragSource.onDragFinished((View)dropTarget, success);
			} else {
				dragSource.onDragFinished((View)dropTarget, false);
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * A second call does nothing because dragging is cleared first; restoreAfterDrag runs before
	 * listeners hear onDragEnd.
	 */
	private void endDrag() {
		if (dragging) {
			dragging = false;

			if (draggedView != null) {
				if (draggedView instanceof Draggable) {
					((Draggable)draggedView).restoreAfterDrag();
				}

				draggedView.setVisibility(View.VISIBLE); 
			}

			for (DragListener listener : dragListeners) {
				listener.onDragEnd();
			}

			// Removing the window detaches the DragView, which recycles its bitmap.
			if (dragView != null) {
				dragView.hide();
				dragView = null;
			}
		}
	}

	private void updateMetrics() {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
	}

	/**
	 * Stop dragging without dropping.
	 */
	void cancel() {
		// Ends the drag without dispatchDrop, so no target sees a drop and the source gets no
		// onDragFinished.
		endDrag();
	}

	/**
	 * Sets the view that should handle move events.
	 */
	void setMoveTarget(View view) {
		moveTarget = view;
	}

	void setWindowToken(IBinder token) {
		windowToken = token;
	}

	/**
	 * Starts a drag.
	 *
	 * @param v The view that is being dragged
	 * @param originX x coordinate of the mouse down event
	 * @param originY y coordinate of the mouse down event
	 * @param source An object representing where the drag originated
	 * @param dragInfo The data associated with the object that is being dragged
	 * @param dragAction The drag action: either {@link #DRAG_ACTION_MOVE}
	 *        or {@link #DRAG_ACTION_COPY}
	 */
	void startDrag(View v, int originX, int originY, DragSource source, Object dragInfo, int dragAction) {
		// prepareForDrag runs before the snapshot so its changes show in the drag image.
		if (v instanceof Draggable) {
			((Draggable)v).prepareForDrag();
		}

		draggedView = v;
		// If no snapshot can be made no drag begins, though draggedView is already set and
		// prepareForDrag has run.
		Bitmap bitmap = createDragBitmap(v);
		if (bitmap != null) {
			beginDrag(bitmap, originX, originY, 0, 0, bitmap.getWidth(), bitmap.getHeight(), source, dragInfo, dragAction);

			// The DragView keeps its own scaled copy, so this snapshot can be recycled right away.
			bitmap.recycle();
		}
	}

	/**
	 * Add a DragListener
	 *
	 * @param l   The DragListener
	 */
	void addDragListener(DragListener l) {
		// Null and already registered listeners are ignored.
		if (l != null) {
			if (!dragListeners.contains(l)) {
				dragListeners.add(l);
			}
		}
	}

	/**
	 * Add a DropTarget, keeping folders after the other targets
	 *
	 * @param t The DropTarget
	 */
	void addDropTarget(DropTarget t) {
		if (t != null) {
			if (!dropTargets.contains(t)) {
				// A non-Folder goes just after the last non-Folder: [A, B, F1] plus C gives [A, B,
				// C, F1]; when only Folders are present the loop finds none and C goes to the end.
				if (t instanceof Folder) {
					dropTargets.add(t);
				} else {
					int index = dropTargets.size();
					for (int i = index - 1; i >= 0; i--) {
						if (!(dropTargets.get(i) instanceof Folder)) {
							index = i + 1;
							break;
						}
					}
					dropTargets.add(index, t);
				}
			}
		}
	}

	/**
	 * Check the key event
	 */
	boolean onKeyEvent(KeyEvent ev) {
		// Consumes key events while a drag is active.
		return dragging;
	}

	/**
	 * Check the touch event
	 */
	boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// Display size is refreshed only on touch down; both clamps below depend on it.
			updateMetrics();
		}

		final DisplayMetrics metrics = this.metrics;
		final int x = clamp((int)ev.getRawX(), 0, metrics.widthPixels);
		final int y = clamp((int)ev.getRawY(), 0, metrics.heightPixels);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = x;
			touchDownY = y;
			// Forgets the previous target so the first move of a new drag sends onDragEnter.
			lastDropTarget = null;
			break;
		// Unlike handleTouch, a cancel here also attempts a drop before ending the drag.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dispatchDrop(x, y);
			}
			endDrag();
			break;              
		}
		return dragging;
	}

	/**
	 * Handle the move event of source view, and forward the move action to moveTarget
	 */
	boolean forwardUnhandledMove(View v, int dir) {
		// False when no move target is set.
		return moveTarget != null && moveTarget.dispatchUnhandledMove(v, dir);
	}

	/**
	 *  Return the drag location
	 */
	int[] getDragLocation(View view) {
		// Returns the shared buffer, so a caller keeping the result must copy it before the next
		// hit test.
		final int[] loc = location;
		view.getLocationOnScreen(loc);
		return loc;
	}

	/**
	 * Create a bitmap associated v
	 */
	Bitmap createDragBitmap(View v) {
		// Clearing focus and pressed state keeps those highlights out of the snapshot.
		v.clearFocus();
		v.setPressed(false);
		final boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		int color = v.getDrawingCacheBackgroundColor();
		// A transparent cache background leaves no fill behind the view; a cache built with
		// another color is destroyed so it gets rebuilt.
		v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

		if (color != 0) {
			v.destroyDrawingCache();
		}

		v.buildDrawingCache();
		Bitmap bitmap = v.getDrawingCache();
		if (bitmap == null) {
			return null;
		}

		// Copied because destroyDrawingCache below releases the cache bitmap.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		return newBitmap;
	}

	/**
	 * Clear all Drag listener
	 */
	void clearDragListeners() {
		dragListeners.clear();
	}

	/**
	 * Starts a drag of a folder item, stopping its icon animation and
	 * hiding its remove button first.
	 */
	void startDragFromItem(View v, int mOriginX, int mOriginY, DragSource source, Object dragInfo, int dragAction) {
		if (v instanceof Draggable) {
			((Draggable)v).prepareForDrag();
		}

		draggedView = v;
		// The view must contain icon and remove children; stopping the icon animation and hiding
		// the remove button keeps both out of the snapshot.
		ImageView icon = (ImageView)v.findViewById(R.id.icon);
		icon.clearAnimation();
		ImageView remove = (ImageView)v.findViewById(R.id.remove);
		remove.setVisibility(View.GONE);

		Bitmap bitmap = createDragBitmap(v);
		if (bitmap != null) {
			beginDrag(bitmap, mOriginX, mOriginY, 0, 0, bitmap.getWidth(), bitmap.getHeight(), source, dragInfo, dragAction);
			bitmap.recycle();
		}
	}

	/**
	 * Append a DropTarget
	 *
	 * @param t The DropTarget
	 */
	void appendDropTarget(DropTarget t) {
		// Adds at the end without the Folder ordering of addDropTarget, so this target is
		// hit-tested first.
		if (t != null) {
			if (!dropTargets.contains(t)) {
				dropTargets.add(t);
			}
		}
	}

	/**
	 * Handles touch events while a drag is in progress.
	 */
	boolean handleTouch(MotionEvent ev) {
		// While dragging every event is consumed; when idle none is.
		boolean touched = false;
		if (dragging) {
			final int action = ev.getAction();
			final DisplayMetrics metrics = this.metrics;
			final int x = clamp((int)ev.getRawX(), 0, metrics.widthPixels);
			final int y = clamp((int)ev.getRawY(), 0, metrics.heightPixels);

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = x;
				touchDownY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					dispatchDrop(x, y);
				}
				endDrag();
				break;
			// A cancel here ends the drag without any drop.
			case MotionEvent.ACTION_CANCEL:
				cancel();
				break;
			case MotionEvent.ACTION_MOVE:
				// The floating view follows the raw position, while hit testing uses the clamped
				// one.
				dragView.moveTo((int)ev.getRawX(), (int)ev.getRawY());
				final int[] coordinates = location;
				final DropTarget dropTarget = findDropTarget(x, y, coordinates);
				if (dropTarget != null) {
					// Same target as last move gets onDragOver; on a change the old target exits
					// with the new one as its second argument and the new one gets onDragEnter;
					// with no target the old one exits with null.
					if (lastDropTarget == dropTarget) {
						dropTarget.onDragOver(dragSource, coordinates[0], coordinates[1], dragOffsetX, dragOffsetY, dragView, dragInfo);
					} else {
						if (lastDropTarget != null) {
							lastDropTarget.onDragExit(dragSource, dropTarget, coordinates[0], coordinates[1], dragOffsetX, dragOffsetY, dragView, dragInfo);
						}
						dropTarget.onDragEnter(dragSource, coordinates[0], coordinates[1], dragOffsetX, dragOffsetY, dragView, dragInfo);
					}
				} else {
					if (lastDropTarget != null) {
						lastDropTarget.onDragExit(dragSource, dropTarget, coordinates[0], coordinates[1], dragOffsetX, dragOffsetY, dragView, dragInfo);
					}
				}
				// Stored even when null, so coming back to the same target later sends onDragEnter
				// again.
				lastDropTarget = dropTarget;
				break;   
			}
			touched = true;
		}
		return touched;
	}

	void clearDropTargets() {
		dropTargets.clear();
	}

	void removeDropTarget(DropTarget t) {
		// Null is ignored; removing a target that is not registered has no effect.
		if (t != null) {
			dropTargets.remove(t);
		}
	}
}
