/*
 * Fills each row of the blocked-call list from the cursor, one view at a time, following the
 * column-to-view order set up by BlockCallListActivity. It handles the number, name, delete and
 * icon views and returns true for them; for any other view it returns false, so the adapter uses
 * its default binding. The icon shows the contact's photo when one can be decoded. Otherwise it
 * shows a contacts placeholder tinted with a colour computed from the contact's name. The delete
 * button gets a listener that removes the row's number from the activity's list.
 */
package org.welmetra.android.setting;

import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.welmetra.android.launcher.R;
import org.welmetra.android.launcher.BitmapIconDrawable;

/**
 * A custom {@link SimpleCursorAdapter.ViewBinder} that fills the rows of
 * {@link BlockCallListActivity}'s list: the contact photo, the number, the
 * name and the delete button.
 */
class CallListViewBinder implements SimpleCursorAdapter.ViewBinder {
    
	/**
	 * Used for the content resolver and resources, and by DeleteClickListener to reach the
	 * activity's blockedNumbers.
	 */
	final BlockCallListActivity activity;
	
	CallListViewBinder(BlockCallListActivity activity) {
		this.activity = activity;
	}

    @Override 
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (view.getId()) {
        case R.id.number:
        	String number = cursor.getString(columnIndex);
        	((TextView) view).setText(number);
        	break;
        case R.id.name:
        	String name = cursor.getString(columnIndex);
        	((TextView) view).setText(name);
        	break;
        case R.id.delete:
        	String value = cursor.getString(columnIndex);
        	((ImageButton) view).setOnClickListener(new DeleteClickListener(this, value));
        	break;
        case R.id.icon:
            // For the icon view, columnIndex points at CONTACT_ID, which builds the contact URI
            // for the photo lookup.
            final Uri contactUri = ContentUris.withAppendedId(
            		Contacts.CONTENT_URI, cursor.getLong(columnIndex));
            Bitmap bitmap = BitmapFactory.decodeStream(
            		Contacts.openContactPhotoInputStream(activity.getContentResolver(), contactUri));

            if (bitmap == null) {
        		// The tint key is the display name, falling back to the number when the name is
        		// null.
        		String s = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        		if (s == null) s = cursor.getString(cursor.getColumnIndex(Data.DATA1));
        		Resources resources = activity.getResources();
                BitmapIconDrawable drawable = 
                    new BitmapIconDrawable(resources.getDrawable(
                            R.drawable.ic_contacts));
				// Tint the placeholder icon with a colour derived from the name
				int color;
				if (s == null) {
					color = 0x60000000;
		        } else {
		        	// For the name "A" the hash is 65, so 65 % 0xFFFFFF is 0x41; OR-ing in
		        	// 0x60000000 gives 0x60000041, a partly transparent blue. The same name always
		        	// yields the same tint.
		        	color = Math.abs(s.hashCode()) % 0xFFFFFF;
		        	color |= 0x60000000;
		        }				
				Paint paint = new Paint();
	            PorterDuffColorFilter filter = 
                    new PorterDuffColorFilter(color, 
    					PorterDuff.Mode.SRC_ATOP);
		        paint.setColorFilter(filter);
		        drawable.setPaint(paint);
                ((ImageView) view).setImageDrawable(drawable);
            } else {
            	((ImageView) view).setImageBitmap(bitmap);
            }
            
            break;
        default:
            return false;
        }
        // Tells the adapter this view has been bound here.
        return true;
    }

}
