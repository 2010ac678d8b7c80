/*
 * Builds vTable files for tests and reads tables back as text. write produces a tab-separated
 * description and a data file of space-padded fixed-width records, while data turns "$FIELD",
 * value pairs into the map that action, update and insert take. path adds the trailing separator
 * the tests give vTable with each folder, and all flattens an open table into one string for
 * comparisons.
 */
package se.mivetia.Android.Viking.tb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

/** Writes vTable files for tests: NAME.t from "FIELD TYPE LEN,..." and NAME.tab from "a|b" records. */
public class Tables {

	public static void write(File dir, String name, String type, String fields, String... records) throws IOException {
		String[] f = fields.split(",");
		int[] len = new int[f.length];
		// The header gives the table type and a single record layout whose MAXROWS is the field
		// count.
		StringBuilder desc = new StringBuilder(">TYPE\t" + type + "\n>RECORD main MAXROWS " + f.length + " SIZE 0\n");
		for (int i = 0; i < f.length; i++) {
			String[] p = f[i].split(" ");
			len[i] = Integer.parseInt(p[2]);
			// One line per field: name, id (position from 1), type, length, two "-" columns and
			// the quoted name; the second field "AGE N 3" becomes AGE, 2, N, 3, -, -, "AGE" joined
			// by tabs.
			desc.append(p[0] + "\t" + (i + 1) + "\t" + p[1] + "\t" + p[2] + "\t-\t-\t\"" + p[0] + "\"\n");
		}
		Files.write(new File(dir, name + ".t").toPath(), desc.toString().getBytes(StandardCharsets.UTF_8));
		String count = String.valueOf(records.length);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The data file starts with the record count; a RANDOM table gets it left-justified in 20
		// characters, such as "0" followed by 19 spaces.
		data.write((type.equals("RANDOM") ? String.format("%-20s", count) : count).getBytes(StandardCharsets.UTF_8));
		data.write('\n');
		for (String record : records) {
			// The -1 limit keeps trailing empty values, so "Bob|" gives Bob and an empty value.
			// Each value is padded with spaces up to its field length, counted in UTF-8 bytes:
			// "Åsa" is 4 bytes, so it gets 6 spaces in a 10-byte field. A longer value is written
			// whole.
			String[] values = record.split("\\|", -1);
			for (int i = 0; i < len.length; i++) {
				byte[] value = values[i].getBytes(StandardCharsets.UTF_8);
				data.write(value);
				for (int pad = value.length; pad < len[i]; pad++)
					data.write(' ');
			}
			data.write('\n');
		}
		Files.write(new File(dir, name + ".tab").toPath(), data.toByteArray());
	}

	/** The field data that action, update and insert take, as "$FIELD", value pairs. */
	public static Hashtable<String, String> data(String... keyValues) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		// Needs an even number of arguments, alternating key and value.
		for (int i = 0; i < keyValues.length; i += 2)
			h.put(keyValues[i], keyValues[i + 1]);
		return h;
	}

	public static String path(File dir) {
		return dir.getPath() + File.separator;
	}

	/** Every record of an open table as "a|b", in order. */
	public static String all(vTable t) {
		StringBuilder s = new StringBuilder();
		int fields = t.getTableDesc().getFieldCount();
		// first and next return 0 while a record is current; records are joined by commas and
		// fields by "|".
		for (int stat = t.first(); stat == 0; stat = t.next()) {
			if (s.length() > 0)
				s.append(",");
			for (int i = 0; i < fields; i++)
				s.append(i == 0 ? "" : "|").append(t.getField(i));
		}
		return s.toString();
	}
}
