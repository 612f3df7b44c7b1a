/*
 * Base record for a launcher item: database id, owning container, screen and cell position, type
 * and title, with -1 meaning not yet assigned; toContentValues writes all of these except id, and
 * a null title is stored as null.
 */
package org.welmetra.android.launcher;

import android.content.ContentValues;

class ItemInfo
{
	long container;
	long id;
	int itemType;
	CharSequence title;
	int cellX;
	int cellY;
	int screen;

	ItemInfo()
	{
		id = -1L;
		container = -1L;
		screen = -1;
		cellX = -1;
		cellY = -1;
	}

	void toContentValues(ContentValues values)
	{
		values.put("_itemType", itemType);
		values.put("_container", container);
		values.put("_screen", screen);
		values.put("_cellX", cellX);
		values.put("_cellY", cellY);
		String sTitle = null;
		if(title != null)
			sTitle = title.toString();
		values.put("_title", sTitle);
	}

	boolean isRemovable()
	{
		return false;
	}

	@Override
	public String toString()
	{
		String sTitle = "";
		if(title != null)
			sTitle = title.toString();
		return sTitle;
	}
}
