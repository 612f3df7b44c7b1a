/*
 * Lets the user turn call blocking on or off and edit the list of blocked numbers. onCreate copies
 * the enabled flag and the numbers from the application's CallBlocker into blockEnabled and
 * blockedNumbers. The check box, the add picker and the row delete buttons change only these
 * copies. Finish writes them back, saves them and starts or stops listening, while Cancel and Back
 * close without writing. The list shows phone rows from the contacts provider whose number matches
 * a blocked number, and it is rebuilt by loadBlockedContacts after each change.
 */
package org.welmetra.android.setting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

import org.welmetra.android.activity.BaseListActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

public final class BlockCallListActivity extends BaseListActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Phone._ID supplies the "_id" column that SimpleCursorAdapter requires; the other three
	 * columns feed the row views.
	 */
	private static final String[] contactProjection = new String[] { Phone._ID, Phone.CONTACT_ID, Data.DATA1, Phone.DISPLAY_NAME };
	private static final String[] numberProjection = new String[] { Phone._ID, Data.DATA1 };
	/**
	 * Maps in order onto icon, number, name and delete. DATA1 appears twice so the same number
	 * fills the number text and is bound to the delete button, and CONTACT_ID is used for the
	 * photo lookup.
	 */
	private static final String[] adapterColumns = new String[] { Phone.CONTACT_ID, Data.DATA1, Phone.DISPLAY_NAME, Data.DATA1 };
	
	private SmartApplication application;
	private CallBlocker blockSettings;
	private CheckBox blockCheckBox;
	private View listContainer;
	private ImageButton addButton;
	private Button finishButton;
	private Button cancelButton;
	
	private boolean blockEnabled;
	/**
	 * Package-visible so DeleteClickListener can remove entries from it; it is only stored when
	 * Finish is pressed.
	 */
	ArrayList<String> blockedNumbers = new ArrayList<String>();

	/**
	 * Reloads the list of blocked contacts from the contacts provider.
	 */
	final void refreshContacts() {
		// The current cursor is handed over as the old one so it can be unmanaged. If no cursor
		// adapter is set yet, nothing reloads here, and the next onResume loads the list.
		ListAdapter adapter = getListAdapter();
		if (adapter instanceof SimpleCursorAdapter)
			loadBlockedContacts(((SimpleCursorAdapter) adapter).getCursor());
	}
	
	/**
	 * Queries the contacts whose number is in the block list and shows them in the list.
	 *
	 * @param oldCursor  The {@link Cursor} shown so far; it is no longer managed
	 * once the new one has been loaded.
	 */
	private Cursor loadBlockedContacts(Cursor oldCursor) {
		// Builds one "DATA1=?" term per number joined by OR. For three numbers that gives "data1=?
		// OR data1=? OR data1=?" with the three numbers as arguments, and rows come back sorted by
		// display name. A blocked number that matches no phone row is kept in blockedNumbers but
		// shows no row.
		Cursor newCursor = null;
	    ContentResolver resolver = getContentResolver();
	    StringBuilder builder = new StringBuilder();
	    String[] selectionArgs = null;
        int count = blockedNumbers.size();
	    if (count > 0) {
	        builder.append(Data.DATA1);
	    	builder.append("=?");
	        for (int i = 1; i < count; i++) {
	        	builder.append(" OR ");
		        builder.append(Data.DATA1);
		    	builder.append("=?");
	        }
	        selectionArgs = blockedNumbers.toArray(new String[count]);
	    } else {
            // With an empty list, the literal 'none' selection keeps the query from matching every
            // phone row, so the list comes out empty.
            builder.append(Data.DATA1);
            builder.append("='none'");
	    }
	    
	    Cursor contactCursor = resolver.query(Phone.CONTENT_URI,
	            contactProjection, builder.toString(), selectionArgs, Phone.DISPLAY_NAME);
		
		// If the query returns null, the old cursor and adapter stay in place and null is
		// returned.
		if (contactCursor != null) {
			// The old cursor is released from management before the new one is taken over, and a
			// fresh adapter replaces the old one.
			if (oldCursor != null) stopManagingCursor(oldCursor);
			startManagingCursor(newCursor = contactCursor);
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.blockcall_item,
					newCursor, adapterColumns, new int[] { R.id.icon, R.id.number, R.id.name, R.id.delete });
			adapter.setViewBinder(new CallListViewBinder(this));
			setListAdapter(adapter);
		}
		return newCursor;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Matches the request code used by the add button in onClick.
		case 1234:
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (uri == null) break;
				
				// The picker was opened on Phone.CONTENT_URI, so the last segment is used as the
				// phone row _ID to look up its number.
				String lastPath = uri.getLastPathSegment();
				if (lastPath == null) break;

				Cursor cursor = getContentResolver().query(
						Phone.CONTENT_URI, numberProjection,
						Phone._ID + "=?", new String[] { lastPath }, null);
				if (cursor != null && cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex(Data.DATA1));
					cursor.close();
					// Null numbers and duplicates are skipped, so each number appears at most
					// once.
					if (number != null && !blockedNumbers.contains(number)) {
						blockedNumbers.add(number);
						refreshContacts();
					}
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Closes like Cancel, without writing anything back to CallBlocker.
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.block:
			// Only the working flag changes here. The list is made INVISIBLE rather than GONE, so
			// it keeps its space in the layout.
			blockEnabled = isChecked;
			if (isChecked) {
				blockCheckBox.setText(R.string.blockcalls_checkbox_on);
				addButton.setVisibility(View.VISIBLE);
				listContainer.setVisibility(View.VISIBLE);
			} else {
				blockCheckBox.setText(R.string.blockcalls_checkbox_off);
				addButton.setVisibility(View.GONE);
				listContainer.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			// Falls through to finish() below without saving.
			break;
		case R.id.finish:
			// The settings are set and saved before listening is started or stopped to match the
			// new flag.
			blockSettings.setBlockCalls(blockEnabled);
			blockSettings.setPhoneNumbers(blockedNumbers);
			blockSettings.savePreferences();
			if (blockEnabled) {
				blockSettings.startListening();
			} else {
				blockSettings.stopListening();
			}
			break;
		case R.id.add:
			startActivityForResult(new Intent(Intent.ACTION_PICK, 
					Phone.CONTENT_URI), 1234);
			overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
			// Returns so the activity stays open while the picker runs.
			return;
		default:
			return;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        application = (SmartApplication) getApplication();
        blockSettings = application.getCallBlocker();
        
        setContentView(R.layout.blockcall_page);
        
        blockCheckBox = (CheckBox) findViewById(R.id.block);
        listContainer = findViewById(R.id.list);
        addButton = (ImageButton) findViewById(R.id.add);
        finishButton = (Button) findViewById(R.id.finish);
        cancelButton = (Button) findViewById(R.id.cancel);
        blockCheckBox.setOnCheckedChangeListener(this);
        addButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        // Starts the working copies from the stored state; the list is cleared first so it holds
        // exactly the stored numbers.
        blockEnabled = blockSettings.isBlockCalls();
        blockedNumbers.clear();
        blockedNumbers.addAll(blockSettings.getPhoneNumbers());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// setChecked notifies the listener only when the state changes, so the views are also set
		// explicitly for the case where the state already matches.
		blockCheckBox.setChecked(blockEnabled);
		if (blockEnabled) {
			addButton.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.GONE);
			listContainer.setVisibility(View.INVISIBLE);
		}
		
		ListAdapter adapter = getListAdapter();
		Cursor cursor = null;
		if (adapter instanceof SimpleCursorAdapter) {
			cursor = ((SimpleCursorAdapter) adapter).getCursor();
		}
		
		// The first resume builds the list. Later resumes requery the existing cursor so contact
		// changes made elsewhere show up.
		if (cursor == null) loadBlockedContacts(cursor);
		else cursor.requery();
	}
}
