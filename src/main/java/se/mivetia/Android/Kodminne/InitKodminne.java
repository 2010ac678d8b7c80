/*
 * Creates the first records of the code store once the two password fields match. The create
 * button's listener sets INIT to 1 in the first kmain record. It then appends one klist row whose
 * DESCR and CODE fields are encrypted with the entered password, and returns a status to the
 * calling activity. The data path must arrive in the intent extra before the button is pressed,
 * since both tables are opened with it.
 */
package se.mivetia.Android.Kodminne;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import se.mivetia.Android.Viking.tb.vTable;

public class InitKodminne extends Activity {

	/**
	 * Directory taken from the caller's intent extra; it is null if the extra is absent.
	 */
	String m_sDataPath = null;
	private static final int DIALOG_PASSWORD_DIFF = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init);
		
		m_sDataPath = getIntent().getStringExtra("se.mivetia.Kodminne.sDataPath");
		
		// Get buttons
		Button pbCreate = (Button)findViewById(R.id.pbCreate);
		pbCreate.setOnClickListener(mGoListener);
	}

	// Handle button clicks
	private View.OnClickListener mGoListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			String sPassw2;
			
			// Get password
			EditText
				edPassw1 = (EditText)findViewById(R.id.edPassword1),
				edPassw2 = (EditText)findViewById(R.id.edPassword2);
			String sPassw1 = edPassw1.getText().toString();
			sPassw2 = edPassw2.getText().toString();
			
			// Check passwords
			if(!sPassw1.equals(sPassw2)) {
				MessageBox(DIALOG_PASSWORD_DIFF);
			} else {
				// Starts non-zero, so a failed kmain open ends as an error result.
				int iStat = 1;
			
				// Init
				vTable table = new vTable(m_sDataPath, "kmain", 0);
				if(table.open() == 0) {
	
					if((iStat = table.first()) == 0) {
						table.putField("INIT", 1);
						if((iStat = table.update()) == 0)
							iStat = table.save();
					}
					table.close();
			
					// iStat is reassigned here, so the returned status reflects only the klist
					// steps; the caller re-reads INIT to catch a kmain problem.
					table = new vTable(m_sDataPath, "klist", 0);
					if((iStat = table.open()) == 0) {
	
						// DESCR
						byte[] yDescr = getString(R.string.init_phrase).getBytes();
						table.putFieldEncrypt("DESCR", yDescr, sPassw1);
						// CODE
						EditText edPhrase = (EditText)findViewById(R.id.edTextPhrase);
						String sPhrase = edPhrase.getText().toString();
	
						byte[] yCode = sPhrase.getBytes();			
						table.putFieldEncrypt("CODE", yCode, sPassw1);
						if((iStat = table.append(true)) == 0)
							iStat = table.save();
					}
					table.close();
				}

				// Return code
				Intent intent = new Intent();
				// RESULT_OK on success; otherwise the non-zero table status itself becomes the
				// result code, for example 1 when kmain could not be opened.
				setResult(iStat == 0 ? RESULT_OK : iStat, intent);
				finish();
			}
		}
	};


	@Override
	/**
	 * Handle Eventchecking
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_PASSWORD_DIFF:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.init_password_diff_title)
				.setMessage(R.string.init_password_diff_message)
				.setPositiveButton(R.string.init_password_diff_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.create();
		}
		return dialog;
	}

	private void MessageBox(int id) {
		showDialog(id);
	}
}
