/*
 * Orders items by title text with FolderInfo's shared collator; FolderInfo.sortItems uses it on
 * folder contents.
 */
package org.welmetra.android.launcher;

import java.util.Comparator;

class TitleComparator implements Comparator {

	public final int compareTitles(ItemInfo a, ItemInfo b) {
		return FolderInfo.collator.compare(a.title.toString(), b.title.toString());
	}

	@Override
	public int compare(Object a, Object b) {
		return compareTitles((ItemInfo)a, (ItemInfo)b);
	}
}
