/*
 * vSQL finds the row with ID "db" in the wsql table and connects through JDBC with that row's
 * driver class, URL, user and password. It then reads and writes the PEOPLE table. setUp drops and
 * recreates PEOPLE with six rows before each test, so every test starts from the same data. Tests
 * use setConditions to filter, order and limit strings to sort and cut, and action command strings
 * to edit rows.
 */
package se.mivetia.Android.Viking.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static se.mivetia.Android.Viking.tb.Tables.data;
import static se.mivetia.Android.Viking.tb.Tables.path;
import static se.mivetia.Android.Viking.tb.Tables.write;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** vSQL against an in-memory H2 database named in the table wsql. */
public class VSQLTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the last connection closes, so
	 * the data outlives any one vSQL's close.
	 */
	static final String URL = "jdbc:h2:mem:vsql;DB_CLOSE_DELAY=-1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Connection db;

	@Before
	public void setUp() throws Exception {
		// The "other" row comes first, so vSQL must look its database up by ID rather than take
		// the first row; sa's password is empty.
		write(tmp.getRoot(), "wsql", "TABLE", "ID A 8,CLASS A 20,URL A 60,USER A 8,PASSWORD A 8",
				"other|x|x|x|x", "db|org.h2.Driver|" + URL + "|sa|");
		db = DriverManager.getConnection(URL, "sa", "");
		Statement s = db.createStatement();
		s.execute("DROP TABLE IF EXISTS PEOPLE");
		s.execute("CREATE TABLE PEOPLE (ID VARCHAR(4), NAME VARCHAR(20), AGE VARCHAR(3))");
		s.execute("INSERT INTO PEOPLE VALUES ('1','Frank','41'),('2','Alice','30'),('3','Eve','22'),"
				+ "('4','Bob','17'),('5','Dora','64'),('6','Carl','8')");
	}

	@After
	public void tearDown() throws Exception {
		db.close();
	}

	vSQL open(String order, String limit) {
		vSQL sql = new vSQL(path(tmp.getRoot()), "people", "db", "PEOPLE", order, null, limit, 0);
		assertEquals(0, sql.open());
		return sql;
	}

	static String names(vSQL sql) {
		StringBuilder s = new StringBuilder();
		// firstwc and nextwc return 0 while a row is available; the names are joined with commas.
		for (int stat = sql.firstwc(); stat == 0; stat = sql.nextwc())
			s.append(s.length() == 0 ? "" : ",").append(sql.getField("NAME"));
		return s.toString();
	}

	@Test
	public void tableIsReadAndWrittenThroughJdbc() {
		vSQL sql = open("NAME", null);
		// vSQL numbers fields from 1, so field 2 is NAME, as getField(2) returning Bob shows. Test
		// code 2 with "C" keeps Carl, Dora, Eve and Frank.
		sql.setConditions(1, new int[] { 2 }, 0, 2, "C");
		assertEquals(0, sql.exec());
		assertEquals("Carl,Dora,Eve,Frank", names(sql));
		assertEquals(0, sql.read("ID='4'"));
		assertEquals("Bob", sql.getField(2));
		assertEquals(17, sql.getFieldInt("AGE"));
		// Field keys may be bare ($NAME) or carry the table name ($people.AGE); a key naming
		// another table ($other.NAME) does not stop the update.
		assertEquals(0, sql.update("ID='4'", data("$NAME", "Bert", "$people.AGE", "18", "$other.NAME", "x")));
		assertEquals(0, sql.insert(data("$ID", "7", "$sql.people.NAME", "Gus", "$AGE", "50")));
		assertEquals(0, sql.delete("ID='1'"));
		// Commands may carry a prefix (sql.people. or people.) and, after a comma, a where clause;
		// together these rename Gus to Gil, add Hal and remove Eve.
		assertEquals(0, sql.action("people", true, "sql.people.update,ID='7'", 0, data("$NAME", "Gil")));
		assertEquals(0, sql.action("people", true, "people.append", 0, data("$ID", "8", "$NAME", "Hal", "$AGE", "9")));
		assertEquals(0, sql.action("people", true, "delete,ID='3'", 0, null));
		assertEquals(0, sql.action("people", false, "sql.people.read,ID='8'", 0, null));
		assertEquals("Hal", sql.getField("NAME"));
		sql.close();
		vSQL after = open("NAME", null);
		after.exec();
		assertEquals("Alice,Bert,Carl,Dora,Gil,Hal", names(after));
		// A command naming a table other than the one given returns -1.
		assertEquals(-1, open(null, null).action("people", false, "sql.other.first", 0, null));
	}

	@Test
	public void evenAndOddConditionsAreApplied() {
		vSQL even = open(null, null);
		// On AGE, code 13 keeps even values (30, 22, 64, 8) and code 14 keeps odd ones (41, 17);
		// rows come back in insert order when no order is given.
		even.setConditions(1, new int[] { 3 }, 0, 13, "");
		assertEquals(0, even.exec());
		assertEquals("Alice,Eve,Dora,Carl", names(even));
		vSQL odd = open(null, null);
		odd.setConditions(1, new int[] { 3 }, 0, 14, "");
		odd.exec();
		assertEquals("Frank,Bob", names(odd));
	}

	@Test
	public void aConditionOnSeveralFieldsTakesAnyOfThem() {
		vSQL sql = open(null, null);
		// Condition 2 with code 8 on NAME and AGE keeps rows where either field contains "1"
		// (Frank 41, Bob 17). Condition 1 leaves only Bob from those.
		sql.setConditions(1, new int[] { 2 }, 0, 6, "B");
		sql.setConditions(2, new int[] { 2, 3 }, 0, 8, "1");
		assertEquals(0, sql.exec());
		assertEquals("Bob", names(sql));
	}

	@Test
	public void orderAndLimitApplyWithoutConditions() {
		vSQL sql = open("NAME", "3");
		assertEquals(0, sql.exec());
		assertEquals("Alice,Bob,Carl", names(sql));
	}

	@Test
	public void countIgnoresOrderAndLimit() {
		// "NAME:DESC" sorts descending, and the limit of 2 cuts the rows to Frank and Dora.
		vSQL sql = open("NAME:DESC", "2");
		sql.setConditions(1, new int[] { 2 }, 0, 8, "a");
		// exec_count counts all three rows that contain "a" (Frank, Dora, Carl; Alice has only a
		// capital A), ignoring the limit, and still leaves the ordered, limited rows ready to
		// read.
		assertEquals(3, sql.exec_count());
		assertEquals("Frank,Dora", names(sql));
		assertEquals(6, open("NAME", null).exec_count());
		// Given its own SELECT, vSQL counts and reads that query's rows, here in insert order.
		vSQL custom = new vSQL(path(tmp.getRoot()), "people", "db", "PEOPLE", null, "SELECT NAME FROM PEOPLE WHERE ID < '4'", 0);
		assertEquals(0, custom.open());
		assertEquals(3, custom.exec_count());
		assertEquals("Frank,Alice,Eve", names(custom));
	}

	@Test
	public void unknownDatabaseDoesNotOpen() throws Exception {
		// An ID missing from wsql, or a folder without a wsql table, makes open fail, and exec
		// fails too after a failed open.
		vSQL none = new vSQL(path(tmp.getRoot()), "people", "nodb", "PEOPLE", null, null, 0);
		assertNotEquals(0, none.open());
		assertNotEquals(0, none.exec());
		assertNotEquals(0, new vSQL(path(tmp.newFolder()), "people", "db", "PEOPLE", null, null, 0).open());
	}
}
