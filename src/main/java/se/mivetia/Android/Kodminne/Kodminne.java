/*
 * Entry screen that locates the code store on external storage, builds it from bundled assets when
 * it is absent, and passes a transformed password on to the list screen. onCreate builds the two
 * path fields and checks the INIT flag in kmain. If the flag is unset, it runs makeInit, which
 * copies the asset files, and then launches InitKodminne for a result. onActivityResult re-checks
 * INIT and closes the activity if setup did not take. The error codes returned by makeInit double
 * as dialog ids, so each maps to a case in onCreateDialog.
 */
package se.mivetia.Android.Kodminne;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import se.mivetia.Android.Viking.misc.vCrypt;
import se.mivetia.Android.Viking.tb.vTable;

public class Kodminne extends Activity {
	
	public File m_sdDir = null;
	public String m_sDataPathNFS = null;
	public String m_sDataPath = null;
	/**
	 * ISO-8859-1 maps every byte to exactly one char, so the transformed password bytes survive
	 * the conversion to a String unchanged.
	 */
	public String m_CharsetEncrypt = "iso-8859-1";
	/**
	 * Non-zero statuses from makeInit; each is also a dialog id for onCreateDialog, and 0 means
	 * success.
	 */
	private static final int
		E_MKDIR = 1
		,E_NODIR = 2
		,E_NOSD = 3
		,E_NOCOPY = 4
		,E_INIT = 5
		,E_LAUNCH = 6
	;
	private static final int INIT_OK = 1;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Where do we store the db?
		m_sdDir = new File(Environment.getExternalStorageDirectory().getPath());
		m_sDataPathNFS = new StringBuilder(m_sdDir.getAbsolutePath())
				.append(System.getProperty("file.separator"))
			    .append("se.v-data.kodminne")
			    .toString();
		// Same directory with a trailing separator, so file names such as kmain.t can be appended
		// directly.
		m_sDataPath = new String(
				new StringBuilder(m_sDataPathNFS)
					.append(System.getProperty("file.separator"))
					.toString()
		);
 
		// Check init
		boolean bIsInitialized = checkInit();
		
		// Get buttons
		Button pbLogin = (Button)findViewById(R.id.pbLogin);
		pbLogin.setOnClickListener(mGoListener);
		
		// Initialize if necessary
		if(!bIsInitialized) {
			int iStat;
			
			// makeInit returns 0 or one of the E_ codes, and that code is shown directly as a
			// dialog.
			if((iStat = makeInit()) == 0) {
				
		    	Intent intent = new Intent(this, InitKodminne.class);
		    	intent.putExtra("se.mivetia.Kodminne.sDataPath", m_sDataPath);
		    	startActivityForResult(intent, 0);	
		    	
			} else {
				MessageBox(iStat);
			}
		}
    }

    // Handle button clicks
	private View.OnClickListener mGoListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			String password;
			// Get password
			EditText edPassw = (EditText)findViewById(R.id.edPassword);
			password = edPassw.getText().toString();
			try {
				// The password bytes are transformed in place by encrypt255 and then carried as an
				// ISO-8859-1 string to ListKodminne.
				byte[] yPassw = password.getBytes();
				vCrypt objCrypt = new vCrypt();
				objCrypt.encrypt255("viking", yPassw);
				password = new String(yPassw, m_CharsetEncrypt);
			} catch(UnsupportedEncodingException e) {
				MessageBox(E_LAUNCH);
				finish();
			}
			
			try {
				Intent intent = new Intent(v.getContext(), ListKodminne.class);
				intent.putExtra("se.mivetia.Kodminne.sDataPath", m_sDataPath);
				intent.putExtra("se.mivetia.Kodminne.sPassword", password); 
				startActivity(intent);		
				finish();
			} catch(Exception e) {
				MessageBox(E_LAUNCH);
			}
			
		}
	};

	/**
	 * Get result from init (returned from InitKodminne)
	 * @param requestCode (0 for init)
	 * @param resultCode (ok or error)
	 * @param data
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == 0) {
			// On success the login screen stays open only if INIT is now set in kmain; otherwise
			// the error is shown and the activity ends.
			if(resultCode == RESULT_OK) {
				if(!checkInit()) {
					MessageBox(E_INIT);
					finish();
				}
			} else {
				// Any other result, including a non-zero table status from InitKodminne, ends the
				// activity; the dialog is requested only when INIT is still unset.
				if(!checkInit())
					MessageBox(E_INIT);
				
				finish();
			}
		}
	}

	/*
	 * Check if exists a database on sdCard
	 */
	private boolean checkInit() {
		
		// Returns true only when the directory exists, kmain.t is a file, and the first kmain
		// record holds INIT equal to 1.
		boolean bOk = false;
		File 
			mainDir = new File(m_sDataPathNFS),
			dbMainKodminne;
		if(mainDir.isDirectory()) {
			dbMainKodminne = new File(new StringBuilder(m_sDataPath)
			.append("kmain.t")
			.toString());
			if(dbMainKodminne.isFile()) {
				// Check INIT field
				vTable table = new vTable(m_sDataPath, "kmain", 0);
				if(table.open() == 0) {
					if(table.first() == 0)
						if(table.getFieldInt("INIT") == INIT_OK)
							bOk = true;
					
					table.close();
				}
			}
		}
		return bOk;
	}

	private int makeInit() {
		
		File mainDir = new File(m_sDataPathNFS);
		
		// Check if we have a SD card
		if(!m_sdDir.exists() || !m_sdDir.canWrite())
			return E_NOSD;			
		
		// Create directory to store DB in if it doesn't exist
		if(!mainDir.isDirectory())
			if(!mainDir.mkdir())
				return E_MKDIR;
		
		if(mainDir.isDirectory()) {
			if(copyAssets2SdCard()) {
				File dbMainKodminne = new File(new StringBuilder(m_sDataPath)
				.append("kmain.t")
				.toString());
				if(dbMainKodminne.isFile()) {
					return 0;
				}
			}
			return E_NOCOPY;
		}
		return E_NODIR;
	}

	/*
	 * Create database on sdCard
	 */
	private boolean copyAssets2SdCard() {
		
	    AssetManager assetManager = getAssets();
	    boolean
	    	bSuccess = true
	    	,bEof = false;
		try {
			String[] files = assetManager.list("data");
			InputStream in = null;
			OutputStream out = null;
			
		    for (int i = 0; i < files.length; i++) {
				
		    	// Once a file fails, the remaining entries are skipped, but the loop still runs to
		    	// the end.
		    	if(bSuccess) {
					in = assetManager.open(
						new StringBuilder("data")
						.append("/")
						.append(files[i]).toString()
					);
					out = new FileOutputStream(
						new StringBuilder(m_sDataPath)
						.append(files[i])
						.toString()
					);

					// Write to file
					bEof = false;
					try {
						byte 
							buffer[] = new byte[1],
							nread = 0;
						while(!bEof) {
							// read fills the one-byte buffer and returns 1, or -1 at end of
							// stream; -1 stays -1 after the byte cast and ends the loop.
							nread = (byte)in.read(buffer);
							if(nread > 0) {
								out.write(buffer);
							} else
								bEof = true;
						}
						out.flush();
						out.close();
				        in.close();
				        
					} catch (IOException e) {
						bSuccess = false;
					}
		    	}		        
		        out = null;
        	}
		    
		} catch (IOException e) {
			// A failure to list the asset folder also reports false, so makeInit returns E_NOCOPY.
			bSuccess = false;
		}
		return bSuccess;
	}
	
	@Override
	/**
	 * Handle Eventchecking
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case E_MKDIR:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.main_err_mkdir_title)
				.setMessage(R.string.main_err_mkdir_message)
				.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create();
				break;
			case E_NODIR:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.main_err_nodir_title)
				.setMessage(R.string.main_err_nodir_message)
				.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create();
				break;
			case E_NOSD:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.main_err_nosd_title)
				.setMessage(R.string.main_err_nosd_message)
				.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create();
				break;
			case E_NOCOPY:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.main_err_nocopy_title)
				.setMessage(R.string.main_err_nocopy_message)
				.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create();
				break;
			case E_INIT:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.main_err_init_title)
				.setMessage(R.string.main_err_init_message)
				.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create();
				break;
			case E_LAUNCH:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.main_err_launch_title)
				.setMessage(R.string.main_err_launch_message)
				.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create();
				break;
		}
		return dialog;
	}

	/**
	 * Shows a dialog by id; the platform builds it through onCreateDialog on first use and reuses
	 * it afterwards.
	 */
	private void MessageBox(int id) {
		showDialog(id);
	}

}
