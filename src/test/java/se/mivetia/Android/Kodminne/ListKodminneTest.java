/*
 * Drives ListKodminne's menus as a user would and checks that each change is both shown and saved.
 * Every test starts from create("phrase", "pw"), so the list begins with one entry: the
 * init_phrase text and "phrase". The helpers pick options or context menu items by their shown
 * title, fill the dialog's two fields, and press OK or back. shownAndSaved then compares the
 * current list and the list seen after a fresh login, which proves the change reached the table
 * files.
 */
package se.mivetia.Android.Kodminne;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.mivetia.Android.Kodminne.KodminneTest.create;
import static se.mivetia.Android.Kodminne.KodminneTest.dialogTitle;
import static se.mivetia.Android.Kodminne.KodminneTest.login;
import static se.mivetia.Android.Kodminne.KodminneTest.shown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The list after login: add, insert, modify, delete and change password, as a user picks them. */
@RunWith(RobolectricTestRunner.class)
public class ListKodminneTest {

	/**
	 * The description of the entry that create stores, read from the app's resources so it matches
	 * whatever language they hold.
	 */
	String first;

	@Before
	public void setUp() {
		create("phrase", "pw");
		first = RuntimeEnvironment.getApplication().getString(R.string.init_phrase);
	}

	/**
	 * Items are matched by title, so their order in the menu does not matter; if no title matches,
	 * nothing is clicked and the following assertions fail.
	 */
	static void options(ListKodminne list, int title) {
		Menu menu = shadowOf(list).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(list.getString(title)))
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
	}

	static void contextMenu(ListKodminne list, int group, int title) {
		ExpandableListView lv = list.getExpandableListView();
		// All groups are collapsed first so that view child n is group n; with group 0 expanded,
		// its child row would sit at index 1 and shift every later group.
		for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++)
			lv.collapseGroup(i);
		ShadowLooper.idleMainLooper();
		// The context menu appears as an AlertDialog whose list items are the menu titles, so the
		// wanted item is clicked by matching its text.
		lv.showContextMenuForChild(lv.getChildAt(group));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(list.getString(title)))
				shadowOf(menu).clickOnItem(i);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void fill(int id1, String text1, int id2, String text2) {
		((EditText) dialog().findViewById(id1)).setText(text1);
		((EditText) dialog().findViewById(id2)).setText(text2);
		ok();
	}

	static void ok() {
		// Idling after the click lets the list redraw before the next step reads it.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void back() {
		// Back dismisses the dialog without the positive action, so nothing is changed.
		dialog().onBackPressed();
		ShadowLooper.idleMainLooper();
	}

	static void entry(String descr, String code) {
		fill(R.id.edListItemDescr, descr, R.id.edListItemCode, code);
	}

	/** The list shows these entries, and so does a new login with the password: they were saved. */
	static void shownAndSaved(ListKodminne list, String password, String... entries) {
		// The first comparison checks the list on screen; the second checks a fresh login, which
		// only sees what was written to the files.
		assertEquals(Arrays.asList(entries), shown(list));
		assertEquals(Arrays.asList(entries), shown(login(password)));
	}

	static ListKodminne withBank() {
		ListKodminne list = login("pw");
		options(list, R.string.menu_add);
		entry("bank", "1234");
		return list;
	}

	@Test
	public void addFromOptionsAndContextMenuAppends() {
		ListKodminne list = login("pw");
		options(list, R.string.menu_add);
		assertEquals(list.getString(R.string.list_add_title), dialogTitle());
		entry("bank", "1234");
		assertEquals(Arrays.asList(first, "phrase", "bank", "1234"), shown(list));
		// Add picked from the context menu of the first entry still appends at the end, as the
		// expected order shows.
		contextMenu(list, 0, R.string.menu_add);
		entry("mail", "abcd");
		shownAndSaved(list, "pw", first, "phrase", "bank", "1234", "mail", "abcd");
	}

	@Test
	public void insertPutsTheEntryBeforeThePickedOne() {
		ListKodminne list = withBank();
		// Group 1 is bank, so door lands just before it.
		contextMenu(list, 1, R.string.menu_insert);
		entry("door", "42");
		shownAndSaved(list, "pw", first, "phrase", "door", "42", "bank", "1234");
	}

	@Test
	public void modifyShowsTheEntryAndRewritesIt() {
		ListKodminne list = withBank();
		contextMenu(list, 1, R.string.menu_modify);
		assertEquals(list.getString(R.string.list_modify_title), dialogTitle());
		assertEquals("bank", ((EditText) dialog().findViewById(R.id.edListItemDescr)).getText().toString());
		assertEquals("1234", ((EditText) dialog().findViewById(R.id.edListItemCode)).getText().toString());
		entry("bank", "9999");
		shownAndSaved(list, "pw", first, "phrase", "bank", "9999");
	}

	@Test
	public void modifyAndDeleteLeftWithBackShowTheNextPickedEntry() {
		ListKodminne list = withBank();
		// Dialogs left with back must not affect the next one: after backing out of entry 0,
		// picking entry 1 shows bank, and the delete dialog's title is bank, not the first entry.
		contextMenu(list, 0, R.string.menu_modify);
		back();
		contextMenu(list, 1, R.string.menu_modify);
		assertEquals("bank", ((EditText) dialog().findViewById(R.id.edListItemDescr)).getText().toString());
		back();
		contextMenu(list, 0, R.string.menu_delete);
		back();
		contextMenu(list, 1, R.string.menu_delete);
		assertEquals("bank", dialogTitle());
	}

	@Test
	public void deleteAsksWithTheDescriptionAndRemoves() {
		ListKodminne list = withBank();
		contextMenu(list, 0, R.string.menu_delete);
		assertEquals(first, dialogTitle());
		// The delete dialog's title is the description, and OK confirms the removal.
		ok();
		shownAndSaved(list, "pw", "bank", "1234");
	}

	@Test
	public void changePasswordReencryptsEveryEntry() {
		ListKodminne list = withBank();
		options(list, R.string.menu_password);
		// Differing new passwords bring up the mismatch message, and the old password still opens
		// every entry.
		fill(R.id.edChangePassword1, "new", R.id.edChangePassword2, "other");
		assertEquals(list.getString(R.string.init_password_diff_message), shadowOf(dialog()).getMessage().toString());
		assertEquals(Arrays.asList(first, "phrase", "bank", "1234"), shown(login("pw")));

		options(list, R.string.menu_password);
		fill(R.id.edChangePassword1, "new", R.id.edChangePassword2, "new");
		shownAndSaved(list, "new", first, "phrase", "bank", "1234");
		// After the change, the old password no longer reveals the entries.
		assertEquals(false, shown(login("pw")).contains("bank"));
	}
}
