/*
 * Checks vTable on files that Tables.write puts in a temporary folder. setUp writes table t with
 * NAME and AGE fields and three records. Tests cover walking, editing and saving a table,
 * encrypting fields, RANDOM tables that write through on every change, tables built from XML, and
 * condition filters. Others cover action command strings, moving records between tables, duplicate
 * checks, directory listings, and saving and reloading a description. A table reopened from disk,
 * through all, is the proof that a change was saved.
 */
package se.mivetia.Android.Viking.tb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static se.mivetia.Android.Viking.tb.Tables.all;
import static se.mivetia.Android.Viking.tb.Tables.data;
import static se.mivetia.Android.Viking.tb.Tables.path;
import static se.mivetia.Android.Viking.tb.Tables.write;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		write(dir, "t", "TABLE", "NAME A 10,AGE N 3", "Alice|42", "Bob|17", "Carl|30");
	}

	vTable open(String name, int flags) {
		vTable t = new vTable(path(dir), name, flags);
		assertEquals(0, t.open());
		return t;
	}

	String file(String name) throws Exception {
		// ISO-8859-1 maps every byte to one char, so any file can be searched as text.
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void tableIsWalkedChangedAndSaved() throws Exception {
		vTable t = open("t", 0);
		assertEquals(3, t.getRecordsUsed());
		// last lands on Carl, and prev steps back to Bob, who is 17.
		assertEquals(0, t.last());
		assertEquals("Carl", t.getField("NAME"));
		assertEquals(0, t.prev());
		assertEquals(17, t.getFieldInt("AGE"));
		// Record numbers count from 1: record 1 is Alice.
		t.setRecordNumber(1);
		assertEquals(0, t.read());
		assertEquals("Alice", t.getField(0));
		t.putField("AGE", 43);
		assertEquals(0, t.update());
		t.clear();
		t.putField("NAME", "Dora");
		t.putField("AGE", 5);
		// Trace: Alice becomes 43, Dora is appended, Eve is inserted at 2 (Alice, Eve, Bob, Carl,
		// Dora), and deleting record 4 removes Carl. Eve's AGE is empty because clear came before.
		assertEquals(0, t.append(true));
		t.clear();
		t.putField("NAME", "Eve");
		assertEquals(0, t.insert(2, true));
		assertEquals(0, t.delete(4));
		// Edits stay in memory until save; saveas writes the same data to copy.tab, which
		// open("copy") reads using t's description.
		assertEquals(0, t.save());
		assertEquals(0, t.saveas("copy.tab"));
		assertEquals("Alice|43,Eve|,Bob|17,Dora|5", all(open("t", 0)));
		vTable copy = new vTable(path(dir), "t", 0);
		assertEquals(0, copy.open("copy"));
		assertEquals("Alice|43,Eve|,Bob|17,Dora|5", all(copy));
		// After all walks past the last record, next returns E_TB_CURRENTOOR.
		assertEquals(vTable.E_TB_CURRENTOOR, copy.next());
	}

	@Test
	public void missingTableDoesNotOpen() {
		assertNotEquals(0, new vTable(path(dir), "nothere", 0).open());
	}

	@Test
	public void fieldsAreEncryptedUnderAKey() throws Exception {
		vTable t = open("t", 0);
		t.first();
		// The field holds the encrypted form, so getField does not return the text, and decrypting
		// with the wrong key does not either.
		t.putFieldEncrypt("NAME", "Åsa".getBytes(StandardCharsets.UTF_8), "key");
		t.update();
		t.read();
		assertNotEquals("Åsa", t.getField("NAME"));
		assertEquals("Åsa", t.getFieldDecrypt("NAME", "key"));
		assertNotEquals("Åsa", t.getFieldDecrypt("NAME", "other"));

		t.putField("NAME", "Alice");
		t.update();
		// encrypttabledata encrypts every record under the key, so after save the plain name no
		// longer appears in the file, and a fresh open decrypts it with that key.
		assertEquals(0, t.encrypttabledata("secret"));
		t.save();
		assertFalse(file("t.tab").contains("Alice"));
		vTable back = open("t", 0);
		back.first();
		assertEquals("Alice", back.getFieldDecrypt("NAME", "secret"));
	}

	/**
	 * A RANDOM table writes each change to its file. Trace: Alice, Bob, Carl appended; Dora
	 * inserted at 2; record 1 deleted, leaving Dora, Bob, Carl. The flags decide whether "Carl"
	 * can be found in plain form in the file.
	 */
	void randomTableKeepsRecordsInItsFile(int flags) throws Exception {
		write(dir, "r", "RANDOM", "NAME A 8");
		vTable r = open("r", flags);
		for (String name : new String[] { "Alice", "Bob", "Carl" }) {
			r.clear();
			r.putField("NAME", name);
			assertEquals(0, r.append());
		}
		r.clear();
		r.putField("NAME", "Dora");
		assertEquals(0, r.insert(2));
		assertEquals(0, r.delete(1));
		r.close();
		assertEquals((flags & 0x2000) == 0, file("r.tab").contains("Carl"));
		vTable back = open("r", flags);
		assertEquals("Dora,Bob,Carl", all(back));
		back.setRecordNumber(3);
		back.read();
		back.putField("NAME", "Cid");
		assertEquals(0, back.update());
		// Two updates in a row on one record both succeed and leave the record as Cid.
		assertEquals(0, back.update());
		back.close();
		assertEquals("Dora,Bob,Cid", all(open("r", flags)));
	}

	@Test
	public void randomTableKeepsRecordsInItsFile() throws Exception {
		randomTableKeepsRecordsInItsFile(0);
	}

	@Test
	public void cryptedRandomTableWritesAppendedRecords() throws Exception {
		randomTableKeepsRecordsInItsFile(0x2000);
	}

	@Test
	public void cryptedRandomTableTakesItsKeyFromTheSetting() throws Exception {
		// While viking.cryptkey is set, the records are written under that key. Once it is
		// cleared, the same flags no longer read the same records back.
		System.setProperty("viking.cryptkey", "other key");
		try {
			randomTableKeepsRecordsInItsFile(0x2000);
		} finally {
			System.clearProperty("viking.cryptkey");
		}
		assertNotEquals("Dora,Bob,Cid", all(open("r", 0x2000)));
	}

	@Test
	public void tableIsMadeFromXml() throws Exception {
		// The description in XML form: one record element per field, with NAME, IDNO, TYPE and
		// LEN.
		String desc = "<?xml version=\"1.0\"?><vtable><tabledesc type=\"TABLE\" rows=\"2\">"
				+ "<record><NAME>NAME</NAME><IDNO>1</IDNO><TYPE>A</TYPE><LEN>8</LEN></record>"
				+ "<record><NAME>AGE</NAME><IDNO>2</IDNO><TYPE>N</TYPE><LEN>3</LEN></record></tabledesc></vtable>";
		String data = "<?xml version=\"1.0\"?><tabledata type=\"x\" rows=\"1\">"
				+ "<record><NAME>Alice</NAME><AGE>42</AGE></record><record><NAME>Bob</NAME></record></tabledata>";
		vTable v = new vTable(path(dir), "x", 0);
		assertEquals(0, v.make(desc));
		// openVolatile loads records from a string. Both records are read even though rows says 1,
		// and Bob, having no AGE element, gets an empty AGE.
		assertEquals(0, v.openVolatile(data, null));
		assertEquals("Alice|42,Bob|", all(v));
		// A second load replaces the records; the extra attributes are ignored, and an empty AGE
		// element gives an empty value.
		String more = "<?xml version=\"1.0\"?><tabledata type=\"x\" rows=\"2\" a=\"1\" b=\"2\" c=\"3\" d=\"4\" e=\"5\" f=\"6\""
				+ " g=\"7\" h=\"8\" i=\"9\"><record><NAME>Bob</NAME><AGE /></record><record><NAME>Carl</NAME><AGE>30</AGE></record></tabledata>";
		assertEquals(0, v.openVolatile(more, null));
		assertEquals("Bob|,Carl|30", all(v));

		File xml = new File(dir, "x.xml");
		Files.write(xml.toPath(), data.replace("Bob", "Åsa").getBytes(StandardCharsets.UTF_8));
		vTable u = new vTable(path(dir), "x", 0);
		u.make(desc);
		// openXML reads from a URI, naming the root and record elements; the UTF-8 file keeps Åsa
		// intact.
		assertEquals(0, u.openXML(xml.toURI().toString(), "tabledata", "record"));
		assertEquals("Alice|42,Åsa|", all(u));
		// Without make there is no description, so openVolatile returns E_TB_NOTCREATED.
		assertEquals(vTable.E_TB_NOTCREATED, new vTable(path(dir), "y", 0).openVolatile(data, null));
	}

	@Test
	public void selectionsSkipRecordsThatFailTheConditions() {
		vTable t = open("t", 0);
		// Code 2 with "20" on field 1 (AGE) keeps 42 and 30 and skips Bob at 17.
		t.setConditions(1, new int[] { 1 }, 1, 2, "20");
		assertEquals(0, t.firstwc());
		assertEquals("Alice", t.getField("NAME"));
		assertEquals(0, t.nextwc());
		assertEquals("Carl", t.getField("NAME"));
		assertEquals(0, t.prevwc());
		assertEquals("Alice", t.getField("NAME"));
		// No earlier record passes, so prevwc returns E_TB_CURRENTOOR.
		assertEquals(vTable.E_TB_CURRENTOOR, t.prevwc());

		vTable a = open("t", 0);
		// Code 10 with "+b -alice" on both fields lets only Bob through, and nextwc then finds
		// nothing.
		a.setConditions(2, new int[] { 0, 1 }, 0, 10, "+b -alice");
		assertEquals(0, a.firstwc());
		assertEquals("Bob", a.getField("NAME"));
		assertEquals(vTable.E_TB_CURRENTOOR, a.nextwc());
	}

	@Test
	public void preActionsWorkOnTheCurrentRecordAndSave() throws Exception {
		vTable t = open("t", 0);
		t.setRecordNumber(2);
		// With the second argument true, the action also saves the table, so a fresh open sees Bob
		// renamed Bert.
		assertEquals(0, t.action("t", true, "vtb.t.update", 0, data("$NAME", "Bert")));
		assertEquals("Alice|42,Bert|17,Carl|30", all(open("t", 0)));
		t.setRecordNumber(2);
		// insert puts Ann before the current record 2, using a key prefixed with the table name.
		assertEquals(0, t.action("t", true, "vtb.t.insert", 0, data("$t.NAME", "Ann")));
		assertEquals("Alice|42,Ann|,Bert|17,Carl|30", all(open("t", 0)));
		t.setRecordNumber(3);
		assertEquals(0, t.action("t", true, "vtb.t.delete", 0, data()));
		assertEquals("Alice|42,Ann|,Carl|30", all(open("t", 0)));
		// The record number can be given in the command, and the key can carry the full vtb.t.
		// prefix: Carl's AGE becomes 31.
		assertEquals(0, t.action("t", true, "vtb.t.update,3", 0, data("$vtb.t.AGE", "31")));
		assertEquals(0, t.action("t", true, "append", 0, data("$NAME", "Dan")));
		// With a duplicate check on $t.NAME, "dan" counts as a duplicate of Dan, so the call
		// returns E_TB_DUPL and appends nothing.
		assertEquals(vTable.E_TB_DUPL, t.action("t", true, "t.append,1,$t.NAME", 0, data("$t.NAME", "dan")));
		assertEquals("Alice|42,Ann|,Carl|31,Dan|", all(open("t", 0)));
		// A command for another table, or null field data for update, returns -1.
		assertEquals(-1, t.action("t", true, "vtb.other.update", 0, data()));
		assertEquals(-1, t.action("t", true, "vtb.t.update", 0, null));
	}

	@Test
	public void moveTakesTheRecordToAnotherTableWithItsBytes() throws Exception {
		write(dir, "t", "TABLE", "NAME A 10,AGE N 3", "Alice|42", "Åsa|17");
		write(dir, "arch", "TABLE", "AGE N 3,NAME A 10");
		vTable t = open("t", 0);
		// move takes record 2 to arch, matching fields by name, so arch holds AGE then NAME, and
		// Åsa's bytes arrive unchanged; t is left with Alice.
		assertEquals(0, t.action("t", true, "vtb.t.move,2,arch", 0, data()));
		assertEquals("Alice|42", all(open("t", 0)));
		assertEquals("17|Åsa", all(open("arch", 0)));
		t.first();
		assertEquals(0, t.move2("arch"));
		assertEquals("17|Åsa,42|Alice", all(open("arch", 0)));
		// A target outside the folder, or a missing table, returns 2 and moves nothing.
		assertEquals(2, t.move2("../outside"));
		assertEquals(2, t.move2("nothere"));
	}

	@Test
	public void otherActionsMoveThroughTheTable() {
		vTable t = open("t", 0);
		// With the second argument false, the command only moves or fills the current record; the
		// expected name after each step shows where it lands.
		assertEquals(0, t.action("t", false, "first", 0, null));
		assertEquals("Alice", t.getField("NAME"));
		assertEquals(0, t.action("t", false, "t.next", 0, null));
		assertEquals("Bob", t.getField("NAME"));
		// With 2 as the fourth argument, "last" lands on Bob rather than Carl.
		assertEquals(0, t.action("t", false, "vtb.t.last", 2, null));
		assertEquals("Bob", t.getField("NAME"));
		assertEquals(0, t.action("t", false, "vtb.t.previous", 0, null));
		assertEquals("Alice", t.getField("NAME"));
		assertEquals(0, t.action("t", false, "vtb.t.read,3", 0, null));
		assertEquals("Carl", t.getField("NAME"));
		assertEquals(0, t.action("t", false, "vtb.t.forward,1", 0, null));
		assertEquals("Bob", t.getField("NAME"));
		assertEquals(0, t.action("t", false, "vtb.t.backward,3", 2, null));
		assertEquals("Alice", t.getField("NAME"));
		assertEquals(0, t.action("t", false, "vtb.t.next,2", 0, null));
		assertEquals("Carl", t.getField("NAME"));
		// set fills the named fields without moving, and clear empties the record.
		assertEquals(0, t.action("t", false, "vtb.t.set", 0, data("$NAME", "Zed")));
		assertEquals("Zed", t.getField("NAME"));
		assertEquals(0, t.action("t", false, "vtb.t.clear", 0, null));
		assertEquals("", t.getField("NAME"));
		t.setConditions(1, new int[] { 0 }, 0, 0, "bob");
		// Only Bob passes code 0 with "bob", so readrandom can land nowhere else.
		assertEquals(0, t.action("t", false, "vtb.t.readrandom", 0, null));
		assertEquals("Bob", t.getField("NAME"));
		// An unknown command returns -1.
		assertEquals(-1, t.action("t", false, "vtb.t.jump", 0, null));
	}

	@Test
	public void dupcheckFindsAValueInAField() {
		vTable t = open("t", 0);
		// "BOB" counts as a duplicate of Bob, while "Bo" does not, since the whole value must
		// match. An unknown field returns 3.
		assertEquals(vTable.E_TB_DUPL, t.dupcheck("NAME", "BOB"));
		assertEquals(0, t.dupcheck("NAME", "Bo"));
		assertEquals(3, t.dupcheck("CITY", "x"));
	}

	@Test
	public void dirlistFillsTheTableWithFileNames() throws Exception {
		write(dir, "files", "TABLE", "FILE A 20");
		File sub = tmp.newFolder("sub");
		new File(sub, "b.txt").createNewFile();
		new File(sub, "A.txt").createNewFile();
		new File(sub, "inner").mkdir();
		vTable t = open("files", 0);
		// dirlist fills the table with the names of the files in sub, taken relative to the given
		// path, and leaves out the inner folder; "AZ" gives ascending order and "zA" descending.
		t.execcommand(0, "dirlist,sub", "AZ", path(dir), null);
		assertEquals("A.txt,b.txt", all(t));
		t.execcommand(0, "dirlist,sub", "zA", path(dir), null);
		assertEquals("b.txt,A.txt", all(t));
	}

	/** Saves the description of table name, and opens it with its data as table copy. */
	vTable savedAs(String name, String copy) throws Exception {
		// A description's save writes to name.tmp; copying that to copy.t along with the data
		// makes open load the saved description.
		assertEquals(0, open(name, 0).getTableDesc().save());
		Files.copy(new File(dir, name + ".tmp").toPath(), new File(dir, copy + ".t").toPath());
		Files.copy(new File(dir, name + ".tab").toPath(), new File(dir, copy + ".tab").toPath());
		return open(copy, 0);
	}

	@Test
	public void savedDescriptionLoadsBackAsTheSameTable() throws Exception {
		vTable u = savedAs("t", "u");
		assertEquals(2, u.getTableDesc().getFieldCount());
		assertEquals(3, u.getTableDesc().getFieldLen("AGE"));
		assertEquals("Alice|42,Bob|17,Carl|30", all(u));

		// Fields with ids 7 and 9, flag columns EU and R, an ext id, and a length of -8.2.
		Files.write(new File(dir, "f.t").toPath(), (">TYPE\tTABLE\n>RECORD main MAXROWS 2 SIZE 0\n"
				+ "NAME\t7\tA\t10\tEU\tcust\t\"Name\"\nSUM\t9\tN\t-8.2\tR\t-\t\"Sum\"\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "f.tab").toPath(), "0\n".getBytes(StandardCharsets.UTF_8));
		vTableDesc g = savedAs("f", "g").getTableDesc();
		StringBuilder fields = new StringBuilder();
		for (int i = 0; i < g.getFieldCount(); i++)
			fields.append(g.getFieldName(i) + " " + g.getDescItemByIndex(i).getID() + " " + g.getFieldNeg(i) + g.getFieldLen(i) + "."
					+ g.getFieldDec(i) + " " + g.getFieldFlags(i) + " " + g.getFieldExtId(i) + ";");
		// Reloaded, "-8.2" becomes negative with length 8 and 2 decimals, EU reads back as flags 9
		// and R as 2, and "-" gives an empty ext id.
		assertEquals("NAME 7 false10.0 9 cust;SUM 9 true8.2 2 ;", fields.toString());
	}
}
