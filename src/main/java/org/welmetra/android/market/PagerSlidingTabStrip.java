/*
 * setViewPager fills the container with one equally weighted, single-line tab per adapter page,
 * then installs TabPageChangeListener on the pager and a TabsLayoutListener on the view tree.
 * onDraw puts a line under the tab at currentPosition, blended towards the next tab by
 * currentPositionOffset. scrollToChild scrolls the strip to a tab's left edge less a fixed margin.
 * The pager must already have its adapter when setViewPager is called, and drawing and scrolling
 * do nothing until it has added tabs.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs, one per page title of a ViewPager, with an indicator line under the current tab
 * that follows the pager as it scrolls. A click on a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	final LinearLayout tabsContainer;
	ViewPager pager;
	ViewPager.OnPageChangeListener delegatePageListener;
	/**
	 * Read by onDraw as the index of the tab under the line and the 0 to 1 fraction of the way to
	 * the next tab.
	 */
	int currentPosition;
	float currentPositionOffset;

	private int tabCount;
	private int lastScrollX;
	private final int scrollOffset;
	private final int indicatorHeight;
	private final Paint indicatorPaint;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the container to the strip's width, so the zero-width, weight 1
		// tabs share that width equally.
		setFillViewport(true);
		// ViewGroups skip onDraw by default; without this the indicator line is never drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, metrics);
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setColor(0xff33b5e5);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// The pager keeps a single listener set this way, so this replaces any earlier one; this
		// class's own setOnPageChangeListener only stores delegatePageListener and does not touch
		// the pager.
		pager.setOnPageChangeListener(new TabPageChangeListener(this));

		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		tabCount = adapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(new TabClickListener(this, i));
			tabsContainer.addView(tab, i, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		}

		getViewTreeObserver().addOnGlobalLayoutListener(new TabsLayoutListener(this));
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	void scrollToChild(int position, int offset) {
		if (tabCount == 0) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// Only the first tab at offset zero scrolls to exactly 0; any other position leaves
		// scrollOffset of margin on the left. For example, tab 2 with its left edge at 400px, with
		// 52dp being 104px at density 2, scrolls to 296.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0) {
			return;
		}

		// The line runs under the current tab and slides towards the next one while the pager
		// scrolls.
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			// With an offset of 0.25, a current tab spanning 0 to 100 and a next tab spanning 100
			// to 200, the line spans 25 to 125.
			left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
		}
		int height = getHeight();
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}

}
