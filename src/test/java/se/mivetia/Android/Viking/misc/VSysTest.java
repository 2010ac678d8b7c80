/*
 * sys_table_cvt copies records from a table in base_old into the same-named table in base_new,
 * matching fields by name. vSys is given the path root/base, and the tests place the source tables
 * in base_old and the targets in base_new. A field found only in the source (GONE) is dropped, and
 * one found only in the target (CITY) is left empty. "clear" empties the target first, and "add"
 * appends to it.
 */
package se.mivetia.Android.Viking.misc;

import static org.junit.Assert.assertEquals;
import static se.mivetia.Android.Viking.tb.Tables.all;
import static se.mivetia.Android.Viking.tb.Tables.path;
import static se.mivetia.Android.Viking.tb.Tables.write;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.mivetia.Android.Viking.tb.vTable;

public class VSysTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File oldDir, newDir;
	vSys sys;

	@Before
	public void setUp() throws Exception {
		oldDir = tmp.newFolder("base_old");
		newDir = tmp.newFolder("base_new");
		write(oldDir, "people", "TABLE", "NAME A 10,AGE N 3,GONE A 2", "Alice|42|x", "Bob|17|y");
		write(newDir, "people", "TABLE", "AGE N 3,CITY A 8,NAME A 10", "1|Rome|Old");
		sys = new vSys("id", new File(tmp.getRoot(), "base").getPath());
	}

	String converted() {
		vTable t = new vTable(path(newDir), "people", 0);
		t.open();
		return all(t);
	}

	@Test
	public void recordsAreCopiedByFieldName() {
		assertEquals(0, sys.sys_table_cvt("people.t", "people.t", null, null, "clear"));
		// Rows are in the target's field order AGE, CITY, NAME, so Alice becomes "42||Alice".
		assertEquals("42||Alice,17||Bob", converted());
		// cvt2 takes table names without ".t" and explicit charsets; with "add" the earlier copy
		// stays and a second one follows it.
		assertEquals(0, sys.sys_table_cvt2("people", "people", "utf-8", "utf-8", "add"));
		assertEquals("42||Alice,17||Bob,42||Alice,17||Bob", converted());
	}

	@Test
	public void listTableNamesTheTablesToConvert() throws Exception {
		// A table named vsystbconv lists the files to convert, one per record, and the empty
		// target name lets each listed table go to its own name; with "add" the target's own Rome
		// row stays first.
		write(oldDir, "vsystbconv", "TABLE", "FILE A 20", "people.t");
		assertEquals(0, sys.sys_table_cvt("vsystbconv.t", "", "utf-8", "utf-8", "add"));
		assertEquals("1|Rome|Old,42||Alice,17||Bob", converted());
	}

	@Test
	public void missingTablesAreReported() {
		// A missing target returns 3 and a missing source returns 4.
		assertEquals(3, sys.sys_table_cvt2("people", "nothere", null, null, "clear"));
		assertEquals(4, sys.sys_table_cvt2("nothere", "people", null, null, "clear"));
	}
}
