/*
 * Checks the small helpers in the misc package against the JDK: vBase64 is compared with
 * java.util.Base64, vZip archives are read back with java.util.zip, and vConv output is compared
 * with known strings. vConv's main output is captured by swapping System.out. vLock is run with
 * two instances and with two threads on one instance.
 */
package se.mivetia.Android.Viking.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiscTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Repeatable test bytes from i*37+11 cut to a byte, for example i=0 gives 11 and i=7 gives
	 * 270, which becomes 14. Because 37 is odd, every 256 consecutive positions cover all 256 byte
	 * values.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 37 + 11);
		return b;
	}

	@Test
	public void base64MatchesJavaUtilBase64() {
		// Lengths 1 to 5 cover every amount of padding. 57 bytes encode to exactly 76 characters,
		// the MIME line length, so 56 and 58 test just below and just above it. Mode 1 must match
		// the encoder that adds no line breaks.
		for (int n : new int[] { 1, 2, 3, 4, 5, 56, 57, 58, 200 }) {
			byte[] data = bytes(n);
			String plain = Base64.getEncoder().encodeToString(data);
			assertEquals(plain, new String(vBase64.encode(1, data), StandardCharsets.US_ASCII));
			assertArrayEquals(data, vBase64.decode(plain.getBytes(StandardCharsets.US_ASCII)));
		}
		byte[] data = bytes(100);
		String mime = Base64.getMimeEncoder().encodeToString(data);
		// Mode 0 must match the MIME encoder, which breaks lines every 76 characters; 100 bytes
		// give 136 characters, so there is one break, and decode must skip it.
		assertEquals(mime, new String(vBase64.encode(0, data), StandardCharsets.US_ASCII));
		assertArrayEquals(data, vBase64.decode(mime.getBytes(StandardCharsets.US_ASCII)));
		// Empty input to encode gives null, and so does a string with characters outside the
		// alphabet given to decode.
		assertNull(vBase64.encode(1, new byte[0]));
		assertNull(vBase64.decode("!!".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void zipHoldsTheFilesAndBytes() throws Exception {
		File dir = tmp.newFolder("data", "sub");
		Files.write(new File(dir, "a.txt").toPath(), "alpha SECRET omega".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.bin").toPath(), bytes(5000));
		String zipName = new File(tmp.getRoot(), "out.zip").getPath();
		vZip zip = new vZip();
		assertEquals(0, zip.vZipInit(zipName));
		// The short form stores the entry under the bare file name; FLAG_WITHPATH stores it under
		// the folder path plus the new name c.bin.
		assertEquals(0, zip.vZipAddFile(dir.getPath(), "a.txt"));
		assertEquals(0, zip.vZipAddFile(dir.getPath(), "b.bin", "c.bin", zip.FLAG_WITHPATH));
		// Every occurrence of SECRET is replaced by xx padded with spaces to the same length, so
		// the text keeps its size: "SECRET" becomes "xx" plus four spaces.
		assertEquals(0, zip.vZipAddFileX(dir.getPath(), "a.txt", "masked.txt", 0, "SECRET", "xx"));
		// A missing file gives ERR_FILEADD and adds no entry, which is why the archive holds 3
		// entries.
		assertEquals(zip.ERR_FILEADD, zip.vZipAddFile(dir.getPath(), "missing.txt"));
		// The archive is complete only after vZipExit, so it must come before ZipFile reads it.
		assertEquals(0, zip.vZipExit());
		try (ZipFile z = new ZipFile(zipName)) {
			assertEquals("alpha SECRET omega", new String(z.getInputStream(z.getEntry("a.txt")).readAllBytes(), StandardCharsets.UTF_8));
			// Expected entry name: the folder path with everything up to and including its first
			// separator removed. On Unix "/tmp/x/data/sub" gives "tmp/x/data/sub/c.bin".
			String withPath = dir.getPath().substring(dir.getPath().indexOf(File.separatorChar) + 1) + File.separator + "c.bin";
			assertArrayEquals(bytes(5000), z.getInputStream(z.getEntry(withPath)).readAllBytes());
			assertEquals("alpha xx     omega", new String(z.getInputStream(z.getEntry("masked.txt")).readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(3, z.size());
		}

		// zipBytes builds a single-entry archive in memory, with the entry named by the second
		// argument.
		byte[] zipped = vZip.zipBytes(bytes(3000), "one");
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipped))) {
			ZipEntry e = in.getNextEntry();
			assertEquals("one", e.getName());
			assertArrayEquals(bytes(3000), in.readAllBytes());
		}
		// The entry's size is not in its header: unzipBytes still gives all the bytes and no more.
		assertArrayEquals(bytes(3000), vZip.unzipBytes(zipped));
		// A larger input must round-trip too.
		assertArrayEquals(bytes(25000), vZip.unzipBytes(vZip.zipBytes(bytes(25000), "big")));
	}

	@Test
	public void convTurnsTextIntoRawCharsAndEntities() {
		// In utf-8 mode each character becomes its UTF-8 bytes, each byte held as one char: Å
		// becomes C3 85. In iso-8859-1 mode Å stays one char.
		assertEquals("\u00C3\u0085\u00C3\u00A4", vConv.vConvToRaw("Åä", "utf-8"));
		assertEquals("\u00C5\u00E4", vConv.vConvToRaw("Åä", "iso-8859-1"));
		// Non-ASCII characters become decimal entities of their code point (€ is 8364), and ASCII
		// characters stay as they are.
		assertEquals("a&#197;&#228;&#8364;", vConv.vConvToNumEntities("aÅä€", "utf-8"));
		assertEquals("&#197;x&#228;", vConv.vConvToNumEntities("Åxä", "iso-8859-1"));
		// System.out is restored in finally so a failure inside main cannot leave later tests
		// printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			vConv.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String s = printed.toString();
		assertTrue(s, s.contains("yen=&#197;?&#197;?X"));
		assertTrue(s, s.contains("sen=\u00C3\u0085?\u00C3\u0085?X"));
	}

	/** Unlocks sLockFile on another thread after 100 ms. */
	static Thread unlockLater(final vLock lock, final String sLockFile) {
		// The 100 ms sleep gives the caller time to start waiting before the unlock happens.
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				lock.unLock(sLockFile);
			}
		};
		t.start();
		return t;
	}

	@Test
	public void lockKeepsOutOtherHoldersUntilUnlocked() throws Exception {
		vLock a = new vLock();
		vLock b = new vLock();
		assertTrue(a.writeLock("w.tab"));
		assertTrue(a.isLocked("w.tab"));
		// While a holds the write lock, the timed write and read calls from b give up and return
		// false.
		assertFalse(b.writeLock("w.tab", 5));
		assertFalse(b.readLock("w.tab", 5));
		Thread t = unlockLater(a, "w.tab");
		// This wait outlasts the other thread's 100 ms sleep, so b gets the lock once a releases
		// it.
		assertTrue(b.writeLock("w.tab", 1000));
		t.join();
		assertTrue(b.unLock("w.tab"));
		// Unlocking a second time returns false, since nothing is held any more.
		assertFalse(b.unLock("w.tab"));

		// Read locks are shared; a write lock is refused while any reader remains and granted only
		// after both readers unlock.
		assertTrue(a.readLock("r.tab"));
		assertTrue(b.readLock("r.tab"));
		assertFalse(b.writeLock("r.tab", 5));
		assertTrue(a.unLock("r.tab"));
		assertFalse(b.writeLock("r.tab", 5));
		assertTrue(b.unLock("r.tab"));
		assertTrue(b.writeLock("r.tab", 5));
		assertTrue(b.unLock("r.tab"));
		assertFalse(a.isLocked("r.tab"));

		// Two threads on one instance: the waiting one lets the other unlock.
		assertTrue(a.writeLock("s.tab"));
		Thread u = unlockLater(a, "s.tab");
		// The other thread unlocks through the same instance, and this waiting call then succeeds.
		assertTrue(a.writeLock("s.tab", 200));
		u.join();
		assertTrue(a.unLock("s.tab"));
	}
}
