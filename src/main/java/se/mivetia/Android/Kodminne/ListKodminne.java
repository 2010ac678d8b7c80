/*
 * Shows an encrypted list of description and code pairs as an expandable list: each description is
 * a group and its code is that group's single child. The user can add, insert, modify and delete
 * entries, or re-encrypt every entry under a new password. onCreate takes a data path and a
 * password from the launching intent, decrypts the password in place, opens the vTable "klist" and
 * binds the adapter. The adapter reads records on demand and decrypts them with m_sPassword, so
 * that field must always hold the password the stored data is encrypted with. Context-menu picks
 * store a record number through setRecNo before a dialog opens, and the dialog handlers then act
 * on that stored number.
 */
package se.mivetia.Android.Kodminne;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import se.mivetia.Android.Viking.misc.vCrypt;
import se.mivetia.Android.Viking.tb.vTable;

public class ListKodminne extends ExpandableListActivity
{
	String m_sDataPath = null;
	String m_sPassword = null;
	/**
	 * Used only to turn the incoming password string into bytes before it is decrypted.
	 */
	public String m_CharsetEncrypt = "iso-8859-1";

	vTable kList = null;
	/**
	 * Record number last chosen through setRecNo. Insert, modify and delete act on it, and the
	 * adapter's own reads never change it.
	 */
	int kList_CurrentRecNo = 0;

	/**
	 * Rebuilt views come from this adapter; refresh() is called after every saved change so the
	 * list picks up new rows and counts.
	 */
	ExpandableListAdapter mAdapter;

	// Menu ID's
	private static final int MENU_ADD = Menu.FIRST;
	private static final int MENU_SORT = Menu.FIRST + 1;
	private static final int MENU_PASSWORD = Menu.FIRST + 2;

	/**
	 * Context-menu item ids, kept separate from the options-menu ids above.
	 */
	private static final int M_MODIFY = 1;
	private static final int M_DELETE = 2;
	private static final int M_INSERT = 3;
	private static final int M_ADD = 4;
	private static final int M_BACK = 5;

	// Dialog ID's
	private static final int E_INIT = 1;
	/**
	 * Dialog ids passed to showDialog and MessageBox and resolved in onCreateDialog.
	 */
	private static final int D_ADD = 2;
	private static final int D_INSERT = 3;
	private static final int D_MODIFY = 4;
	private static final int D_DELETE = 5;
	private static final int D_SORT = 6;
	private static final int D_PASSWORD = 7;
	private static final int D_PASSWORD_DIFF = 8;
	private static final int D_PASSWORD_FAILED = 9;

	// Mode ID's
	private static final int MODE_APPEND = 1;
	/**
	 * Chooses between kList.append and kList.insert in recAdd.
	 */
	private static final int MODE_INSERT = 2;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent queryIntent = getIntent();
		// Both extras come from the launching activity; the password arrives encrypted and is
		// decrypted just below.
		m_sDataPath = queryIntent.getStringExtra("se.mivetia.Kodminne.sDataPath");
		m_sPassword = queryIntent.getStringExtra("se.mivetia.Kodminne.sPassword");

		// Decrypt the password before opening the files
        try
        {
        	// Convert password to bytes.
			byte[] yPassw = m_sPassword.getBytes(m_CharsetEncrypt);
			// Decrypt using default key.
			vCrypt Crypt = new vCrypt();
			// decrypt255 rewrites yPassw in place, so the same array then holds the plain password
			// bytes.
			Crypt.decrypt255("viking", yPassw);
			m_sPassword = new String(yPassw);
        }
        catch (UnsupportedEncodingException e)
        {
	        // Shows the E_INIT error dialog and ends the activity.
	        MessageBox (E_INIT);
	        finish ();
        }
		
		
		// A non-zero result from open() is treated as failure.
		kList = new vTable (m_sDataPath, "klist", 0);
		if (kList.open() != 0)
		{
	        MessageBox (E_INIT);
	        finish ();
		}
		
		mAdapter = new ExpandableListAdapter();
		setListAdapter(mAdapter);

		// Without this registration a long press on a row would not reach onCreateContextMenu.
		registerForContextMenu(getExpandableListView());
	}
	
    @Override
    protected void onPause()
    {
        super.onPause();
        // Closes the table on every pause and finishes the activity, so coming back to the list
        // takes a fresh launch carrying the password extras.
        if (kList != null)
            kList.close();
        finish();
    }
	
	/**
	 * Remembers iRecNo for the dialog handlers, then positions and reads the table there. It
	 * returns the read status, where 0 means the record was loaded into kList's buffer.
	 */
	private int setRecNo(int iRecNo)
	{
		kList_CurrentRecNo = iRecNo;
		kList.setRecordNumber(iRecNo);
		return kList.read();                               
	}
	
	private int getRecNo ()
	{
		return kList_CurrentRecNo;
	}
	
	/**
	 * Like setRecNo but leaves kList_CurrentRecNo untouched; it only reloads a record into the
	 * buffer.
	 */
	private int recRead (int iRecNo)
	{
		kList.setRecordNumber(iRecNo);
		return kList.read();
	}
	
	/**
	 * Encrypts both strings with m_sPassword into a new record, then appends it at the end or
	 * inserts it at the stored record number. Returns the append or insert status, or the save
	 * status when that step gave 0; -1 means iMode matched neither mode.
	 */
	private int recAdd (int iMode, String sDescr, String sCode)
	{
		int iStat = -1;

		// Clears the buffer, which the adapter's reads leave holding whichever row was drawn last.
		kList.clear ();
		
		byte[] yDescr = sDescr.getBytes();
		kList.putFieldEncrypt("DESCR", yDescr, m_sPassword);
		byte[] yCode = sCode.getBytes();
		kList.putFieldEncrypt("CODE", yCode, m_sPassword);
		if (iMode == MODE_APPEND)
			iStat = kList.append(true);
		else if (iMode == MODE_INSERT)
			iStat = kList.insert(getRecNo(), true);
		
		// Only a successful append or insert is saved and shown.
		if (iStat == 0)
		{
			iStat = kList.save();
			mAdapter.refresh();
			// Collapse the group of the current record.
			getExpandableListView().collapseGroup(getRecNo()-1);
		}
		
		return iStat;
	}
	
	/**
	 * Writes both fields into the buffer, encrypted with m_sPassword, then stores them over the
	 * record chosen through setRecNo.
	 */
	private int recModify (String sDescr, String sCode)
	{
		byte[] yDescr = sDescr.getBytes();
		kList.putFieldEncrypt("DESCR", yDescr, m_sPassword);
		byte[] yCode = sCode.getBytes();
		kList.putFieldEncrypt("CODE", yCode, m_sPassword);
		int iStat = kList.update(getRecNo());
		
		if (iStat == 0)
		{
			iStat = kList.save();
			mAdapter.refresh();
			// Collapse the group of the current record.
			getExpandableListView().collapseGroup(getRecNo()-1);
		}
		
		return iStat;
	}
	
	/**
	 * Deletes the stored record. Only the delete status is returned; the save result is not
	 * checked.
	 */
	private int recDelete ()
	{
		int iStat = kList.delete(getRecNo());
		if (iStat == 0)
		{
			kList.save();
			mAdapter.refresh();
		}
		return iStat;
	}
	
	/**
	 * Walks all records from first() while the status is 0, decrypting each field with the current
	 * password and re-encrypting it with sPassword. update() writes each record in place, and the
	 * loop stops at the first failed update. Only after every update succeeds is the table saved
	 * and m_sPassword switched, so the adapter keeps decrypting with the key that matches the
	 * stored data. On an empty table the loop never runs, iOK stays 0 and only the password
	 * changes.
	 */
	private synchronized int changePasswords(String sPassword)
	{
		int iOK = 0;
		
		int iStat = kList.first();
		while (iStat == 0)
		{
			String sDescr = kList.getFieldDecrypt("DESCR", m_sPassword);
			byte[] yDescr = sDescr.getBytes();
			kList.putFieldEncrypt("DESCR", yDescr, sPassword);
			
			String sCode = kList.getFieldDecrypt("CODE", m_sPassword);
			byte[] yCode = sCode.getBytes();
			kList.putFieldEncrypt("CODE", yCode, sPassword);
			
			iOK = kList.update();
			
			if (iOK != 0)
				break;
			
			iStat = kList.next();
		}
		
		if (iOK == 0)
		{
			kList.save();
			m_sPassword = sPassword;
		}
		else
			// Reopen the table to discard the partial changes
			kList.open();
		
		return iOK;
	}

	/**
	 * Maps table records to groups, where group position p is record p+1. Every getGroup or
	 * getChild call repositions and rereads the shared kList buffer, so code that later relies on
	 * the buffer must reread its own record.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter 
	{
	
		public void refresh() 
		{
			notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			// Record numbers start at 1 here: group 0 reads record 1, and group 2 reads record 3.
			kList.setRecordNumber(groupPosition + 1);
			int iStat = kList.read ();
			// A failed read yields an empty string, so the row still draws.
			if (iStat == 0)
				return kList.getFieldDecrypt("CODE", m_sPassword);
			else
				return "";
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
			return childPosition;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) 
		{
			// Each entry has exactly one child, which shows its code.
			return 1;
		}
		
		/**
		 * Builds a new TextView that fills the width and is 64 pixels high, with text vertically
		 * centred and indented 36 pixels. convertView is never reused, so every row gets a newly
		 * created view.
		 */
		public TextView getGenericView() 
		{
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams
				(ViewGroup.LayoutParams.FILL_PARENT, 64);
			
			TextView textView = new TextView(ListKodminne.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
            textView.setPadding(36,0,0,0);
            return textView;
		}		

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{
			TextView textView = getGenericView();
			textView.setText(getChild(groupPosition, childPosition).toString());
			return textView;
		}

		@Override
		public Object getGroup(int groupPosition) 
		{
			kList.setRecordNumber(groupPosition + 1);
			int iStat = kList.read ();
			if (iStat == 0)
				return kList.getFieldDecrypt("DESCR", m_sPassword);
			else
				return "";
		}
	
		@Override
		public int getGroupCount() 
		{
			// One group per used record in the table.
			return kList.getRecordsUsed();
		}
		
		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
		{
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			return textView;
		}
	
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			// Tapping a code row does nothing; actions come only from the group context menu.
			return false;
		}

		@Override
		public boolean hasStableIds() 
		{
			return true;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info =
				(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		// The target view is one of the TextViews built by getGenericView, so the title is the
		// decrypted description for a group or the code for a child.
		String title = ((TextView) info.targetView).getText().toString();

		menu.setHeaderTitle(title);
		menu.add(0, M_MODIFY, 0, R.string.menu_modify);
		menu.add(0, M_DELETE, 0, R.string.menu_delete);
		menu.add(0, M_INSERT, 0, R.string.menu_insert);
		menu.add(0, M_ADD, 0, R.string.menu_add);
		menu.add(0, M_BACK, 0, R.string.menu_back);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rc = false;
		ExpandableListView.ExpandableListContextMenuInfo info =
				(ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

		// Only group rows are handled. For a child row rc stays false and the menu pick is passed
		// on.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) 
		{
			// For Context Menu
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			if (item.getItemId() == M_MODIFY)
			{
				// Long-pressing the third group (groupPos 2) selects record 3. Each dialog opens
				// only if that record was read with status 0.
				int iStat = setRecNo(groupPos+1);
				if (iStat == 0)
					showDialog (D_MODIFY);
			}
			else if (item.getItemId() == M_DELETE)
			{
				int iStat = setRecNo(groupPos+1);
				if (iStat == 0)
					showDialog (D_DELETE);
			}
			else if (item.getItemId() == M_INSERT)
			{
				int iStat = setRecNo(groupPos+1);
				if (iStat == 0)
					showDialog (D_INSERT);
			}
			else if (item.getItemId() == M_ADD)
			{
				// Add appends at the end, so it needs no record selected.
				showDialog(D_ADD);
			}
			else if (item.getItemId() == M_BACK)
			{

			}
			
			// Back does nothing but still counts as handled.
			rc = true;
		}

		return rc;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// MENU_SORT is never added here, so only add and password changes appear in the options
		// menu.
		menu.add(0, MENU_ADD, 0, R.string.menu_add);
		menu.add(0, MENU_PASSWORD, 0, R.string.menu_password);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_ADD:
			showDialog(D_ADD);
			return true;
		case MENU_SORT:
			return true;
		case MENU_PASSWORD:
			showDialog(D_PASSWORD);
			return true;
		}
		return false;
	}

	/**
	 * Entry dialogs call removeDialog when they close, so the next showDialog builds them again.
	 * This matters for D_MODIFY and D_DELETE, whose contents come from the stored record at build
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		if (id == E_INIT)
			 dialog = new AlertDialog.Builder(this)
	        	.setTitle(R.string.main_err_init_title)  
	        	.setMessage(R.string.main_err_init_message)       
	        	.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
	        	{
	        		public void onClick(DialogInterface dialog, int whichButton) 
	        		{
	        		}
	        	})
	        	.create();

		else if (id == D_ADD)
		{
			// Uses the same listitem layout as insert and modify, with the description and code
			// fields left empty.
			final View textEntryAdd = LayoutInflater.from(this).inflate(R.layout.listitem, null);

			dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.list_add_title)
			.setView(textEntryAdd)
			.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					EditText	edDescr = (EditText) textEntryAdd.findViewById(R.id.edListItemDescr);
					EditText	edCode = (EditText) textEntryAdd.findViewById(R.id.edListItemCode);
					recAdd (MODE_APPEND, edDescr.getText().toString(), edCode.getText().toString());
					removeDialog(D_ADD);
				}
			})
			.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					removeDialog(D_ADD);
				}
			})
			.create();
		}
		else if (id == D_INSERT)
		{
			final View textEntryIns = LayoutInflater.from(this).inflate(R.layout.listitem, null);

			dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.list_add_title)
			.setView(textEntryIns)
			.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					EditText	edDescr = (EditText) textEntryIns.findViewById(R.id.edListItemDescr);
					EditText	edCode = (EditText) textEntryIns.findViewById(R.id.edListItemCode);
					// Inserts at the record number stored when the context menu was used.
					recAdd (MODE_INSERT, edDescr.getText().toString(), edCode.getText().toString());
					removeDialog(D_INSERT);
				}
			})
			.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					removeDialog(D_INSERT);
				}
			})
			.create();
		}
		else if (id == D_MODIFY)
		{
			final View textEntryModify = LayoutInflater.from(this).inflate(R.layout.listitem, null);

			// Reloads the stored record, because adapter reads while the list was drawn may have
			// left another record in the buffer.
			recRead(getRecNo());
			
			EditText	edDescr = (EditText) textEntryModify.findViewById(R.id.edListItemDescr);
			edDescr.setText(kList.getFieldDecrypt("DESCR", m_sPassword));
			EditText	edCode = (EditText) textEntryModify.findViewById(R.id.edListItemCode);
			edCode.setText(kList.getFieldDecrypt("CODE", m_sPassword));

			dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.list_modify_title)
			.setView(textEntryModify)
			.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					EditText	edDescr = (EditText) textEntryModify.findViewById(R.id.edListItemDescr);
					EditText	edCode = (EditText) textEntryModify.findViewById(R.id.edListItemCode);
					// Saves whatever the user edited over the stored record.
					recModify (edDescr.getText().toString(), edCode.getText().toString());
					removeDialog(D_MODIFY);
				}
			})
			.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					removeDialog(D_MODIFY);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				// Cancelling with the back key also removes the dialog, so an old record's text is
				// never shown again.
				public void onCancel(DialogInterface dialog)
				{
					removeDialog(D_MODIFY);
				}
			})
			.create();
		}		
		else if (id == D_DELETE)
		{
			// The buffer still holds the record that setRecNo read just before showDialog, which
			// gives the title its description.
			dialog = new AlertDialog.Builder(this)
        	.setTitle(kList.getFieldDecrypt("DESCR", m_sPassword))
        	.setMessage(R.string.list_delete_message)       
        	.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
        			recDelete();
    				removeDialog(D_DELETE);
        		}
        	})
     		.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{
    				removeDialog(D_DELETE);
    			}
    		})
    		.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			public void onCancel(DialogInterface dialog)
    			{
    				removeDialog(D_DELETE);
    			}
    		})
        	.create();
		}		
		else if (id == D_SORT)
		{
			dialog = null;
		}		
		else if (id == D_PASSWORD)
		{
			final View textEntryPassword = LayoutInflater.from(this).inflate(R.layout.passwords, null);

			dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.change_password_title)
			.setView(textEntryPassword)
			.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					EditText	edPassw1 = (EditText) textEntryPassword.findViewById(R.id.edChangePassword1);
					EditText	edPassw2 = (EditText) textEntryPassword.findViewById(R.id.edChangePassword2);
					String sPassw1 = edPassw1.getText().toString();
					String sPassw2 = edPassw2.getText().toString();
					// If the two entries differ, nothing is changed and the mismatch message is
					// shown instead.
					if (!sPassw1.equals(sPassw2))
					{
						removeDialog(D_PASSWORD);
						MessageBox(D_PASSWORD_DIFF);
					}
					else
					{
						// Re-encrypts every record; a non-zero result means the table was reopened
						// and the old password stays in use.
						int iStat = changePasswords(sPassw1);
						removeDialog(D_PASSWORD);
						if (iStat != 0)
							MessageBox(D_PASSWORD_FAILED);
					}
				}
			})
     		.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{
    				removeDialog(D_PASSWORD);
    			}
    		})
			.create();
		}		
		else if (id == D_PASSWORD_DIFF)
		{
			dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.change_password_title)
        	.setMessage(R.string.init_password_diff_message)       
        	.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
        		}
        	})
        	.create();
		}		
		else if (id == D_PASSWORD_FAILED)
		{
			dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.change_password_failed_title)
        	.setMessage(R.string.change_password_failed_message)       
        	.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
        		}
        	})
        	.create();
		}		

		return dialog;
	}

	/**
	 * Thin wrapper around showDialog; iMode is one of the dialog ids.
	 */
	private void MessageBox (int iMode)
	{
		showDialog (iMode);
	}
}
