package org.welmetra.android.widget;

/**
 * Package-private, so only classes in this package can implement it.
 */
interface TabChangeListener {
    /**
     * Called when a tab with the given index is selected.
     *
     * @param selectedIndex The index of the selected tab.
     * @param manual true when the tab selection came from a click on the tab
     */
    void onTabChanged(int selectedIndex, boolean manual);
}
