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

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.mivetia.Android.Viking.tb.vTable;

/** Starts the launcher activity Kodminne as its host would: first start, create, log in. */
@RunWith(RobolectricTestRunner.class)
public class KodminneTest {

	static File dataDir() {
		return new File(Environment.getExternalStorageDirectory(), "se.v-data.kodminne");
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** First start through InitKodminne with the phrase and password given twice. */
	static Kodminne create(String phrase, String password) {
		Kodminne main = Robolectric.buildActivity(Kodminne.class).setup().get();
		Intent init = shadowOf(main).getNextStartedActivity();
		InitKodminne ik = Robolectric.buildActivity(InitKodminne.class, init).setup().get();
		type(ik, R.id.edTextPhrase, phrase);
		type(ik, R.id.edPassword1, password);
		type(ik, R.id.edPassword2, password);
		ik.findViewById(R.id.pbCreate).performClick();
		shadowOf(main).receiveResult(init, shadowOf(ik).getResultCode(), shadowOf(ik).getResultIntent());
		return main;
	}

	static String dialogTitle() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void firstStartCopiesTablesAndOpensInit() {
		Kodminne main = Robolectric.buildActivity(Kodminne.class).setup().get();
		Intent init = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(InitKodminne.class.getName(), init.getComponent().getClassName());
		assertEquals(dataDir().getPath() + File.separator, init.getStringExtra("se.mivetia.Kodminne.sDataPath"));
		for (String name : new String[] { "kmain.t", "kmain.tab", "klist.t", "klist.tab" })
			assertTrue(name, new File(dataDir(), name).isFile());
	}

	@Test
	public void firstStartShowsErrorWhenFolderCannotBeMade() throws Exception {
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
		assertFalse(ik.isFinishing());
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
		assertEquals(1, kmain.getFieldInt("INIT"));
		vTable klist = new vTable(dataDir().getPath() + "/", "klist", 0);
		klist.open();
		assertEquals(1, klist.getRecordsUsed());
		klist.first();
		assertEquals(main.getString(R.string.init_phrase), klist.getFieldDecrypt("DESCR", "pw1"));
		assertEquals("my secret phrase", klist.getFieldDecrypt("CODE", "pw1"));

		Kodminne again = Robolectric.buildActivity(Kodminne.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertNotNull(again.findViewById(R.id.edPassword));
	}
}
