/*
 * Runs the Kodminne app under Robolectric the way a user meets it: first start, creating the code
 * store, then logging in. On first start Kodminne copies its table files into a folder on external
 * storage and starts InitKodminne with that folder's path. create hands InitKodminne's result back
 * to Kodminne by hand. login starts the ListKodminne that Kodminne launches, and shown reads the
 * rows that list draws. Each helper builds a fresh activity, so the only state that passes between
 * them is the kmain and klist tables under dataDir. The tests open those tables directly with
 * vTable.
 */
package se.mivetia.Android.Kodminne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.mivetia.Android.Viking.tb.vTable;

/** Starts the launcher activity Kodminne as its host would: first start, create, log in. */
@RunWith(RobolectricTestRunner.class)
public class KodminneTest {

	/**
	 * The folder Kodminne writes to; the sDataPath extra names the same folder with a trailing
	 * separator added.
	 */
	static File dataDir() {
		return new File(Environment.getExternalStorageDirectory(), "se.v-data.kodminne");
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** First start through InitKodminne with the phrase and password given twice. */
	static Kodminne create(String phrase, String password) {
		Kodminne main = Robolectric.buildActivity(Kodminne.class).setup().get();
		// On first start Kodminne launches InitKodminne, and this is the intent it used; the same
		// intent is passed to receiveResult below so the result matches that request.
		Intent init = shadowOf(main).getNextStartedActivity();
		InitKodminne ik = Robolectric.buildActivity(InitKodminne.class, init).setup().get();
		type(ik, R.id.edTextPhrase, phrase);
		type(ik, R.id.edPassword1, password);
		type(ik, R.id.edPassword2, password);
		ik.findViewById(R.id.pbCreate).performClick();
		// The two activities are built separately, so InitKodminne's result code and intent are
		// delivered to Kodminne here, as a real launch would do.
		shadowOf(main).receiveResult(init, shadowOf(ik).getResultCode(), shadowOf(ik).getResultIntent());
		return main;
	}

	/** Types the password on a new login screen and opens the list it leads to. */
	static ListKodminne login(String password) {
		// The tables are already created at this point, so this start shows the login screen
		// instead of launching InitKodminne.
		Kodminne main = Robolectric.buildActivity(Kodminne.class).setup().get();
		type(main, R.id.edPassword, password);
		main.findViewById(R.id.pbLogin).performClick();
		// Pressing login launches ListKodminne; building it from that intent gives the list
		// whatever extras Kodminne put in it.
		Intent list = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ListKodminne.class, list).setup().get();
	}

	/** Each group's text followed by its child's text, as the list shows them. */
	static List<String> shown(ListKodminne list) {
		ExpandableListView lv = list.getExpandableListView();
		// With every group expanded, each entry's child row directly follows its group row, so the
		// texts alternate description, code.
		for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++)
			lv.expandGroup(i);
		// Lets the expanded rows be laid out before getChildAt reads them.
		ShadowLooper.idleMainLooper();
		List<String> texts = new ArrayList<String>();
		// Reads only the rows the view has laid out, which is every row for the few entries these
		// tests make.
		for (int i = 0; i < lv.getChildCount(); i++)
			texts.add(((TextView) lv.getChildAt(i)).getText().toString());
		return texts;
	}

	static String dialogTitle() {
		// Tests compare the title of the most recent dialog, which must be an AlertDialog.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void firstStartCopiesTablesAndOpensInit() {
		Kodminne main = Robolectric.buildActivity(Kodminne.class).setup().get();
		// The ForResult form also proves InitKodminne was started for a result.
		Intent init = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(InitKodminne.class.getName(), init.getComponent().getClassName());
		assertEquals(dataDir().getPath() + File.separator, init.getStringExtra("se.mivetia.Kodminne.sDataPath"));
		// All four table files (description .t and data .tab for kmain and klist) must be copied
		// on the very first start.
		for (String name : new String[] { "kmain.t", "kmain.tab", "klist.t", "klist.tab" })
			assertTrue(name, new File(dataDir(), name).isFile());
	}

	@Test
	public void firstStartShowsErrorWhenFolderCannotBeMade() throws Exception {
		// A plain file sitting at the folder's path makes the folder impossible to create, so
		// Kodminne starts nothing and shows the mkdir error dialog.
		assertTrue(new File(dataDir().getPath()).createNewFile());
		Kodminne main = Robolectric.buildActivity(Kodminne.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.main_err_mkdir_title), dialogTitle());
	}

	@Test
	public void differingPasswordsShowDialogAndWriteNothing() {
		Kodminne main = Robolectric.buildActivity(Kodminne.class).setup().get();
		Intent init = shadowOf(main).getNextStartedActivityForResult().intent;
		InitKodminne ik = Robolectric.buildActivity(InitKodminne.class, init).setup().get();
		type(ik, R.id.edTextPhrase, "phrase");
		type(ik, R.id.edPassword1, "one");
		type(ik, R.id.edPassword2, "two");
		ik.findViewById(R.id.pbCreate).performClick();
		assertEquals(ik.getString(R.string.init_password_diff_title), dialogTitle());
		// The window stays open after the mismatch, so the user can try again.
		assertFalse(ik.isFinishing());
		// open returning 0 shows the copied table exists; INIT still 0 and an empty klist show
		// that a mismatch writes nothing.
		vTable kmain = new vTable(dataDir().getPath() + "/", "kmain", 0);
		assertEquals(0, kmain.open());
		kmain.first();
		assertEquals(0, kmain.getFieldInt("INIT"));
		vTable klist = new vTable(dataDir().getPath() + "/", "klist", 0);
		klist.open();
		assertEquals(0, klist.getRecordsUsed());
	}

	@Test
	public void createStoresFirstEntryAndNextStartStaysOnLogin() {
		Kodminne main = create("my secret phrase", "pw1");
		assertFalse(main.isFinishing());
		vTable kmain = new vTable(dataDir().getPath() + "/", "kmain", 0);
		kmain.open();
		kmain.first();
		// INIT becomes 1, and klist holds a single entry whose DESCR is the init_phrase text and
		// whose CODE is the phrase, both readable only through the password.
		assertEquals(1, kmain.getFieldInt("INIT"));
		vTable klist = new vTable(dataDir().getPath() + "/", "klist", 0);
		klist.open();
		assertEquals(1, klist.getRecordsUsed());
		klist.first();
		assertEquals(main.getString(R.string.init_phrase), klist.getFieldDecrypt("DESCR", "pw1"));
		assertEquals("my secret phrase", klist.getFieldDecrypt("CODE", "pw1"));

		// With INIT at 1, a second start launches nothing and shows the password field.
		Kodminne again = Robolectric.buildActivity(Kodminne.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertNotNull(again.findViewById(R.id.edPassword));
	}

	@Test
	public void loginWithRightPasswordListsTheEntry() {
		create("my secret phrase", "pw1");
		ListKodminne list = login("pw1");
		List<String> texts = shown(list);
		// One entry gives two rows: its description, then its code.
		assertEquals(2, texts.size());
		assertEquals(list.getString(R.string.init_phrase), texts.get(0));
		assertEquals("my secret phrase", texts.get(1));
	}

	@Test
	public void loginWithWrongPasswordShowsNeither() {
		create("my secret phrase", "pw1");
		// A wrong password still opens the list, but neither stored text decrypts to its plain
		// form.
		ListKodminne list = login("pw2");
		List<String> texts = shown(list);
		assertFalse(texts.contains(list.getString(R.string.init_phrase)));
		assertFalse(texts.contains("my secret phrase"));
	}
}
