/*
 * Round-trips vCrypt's string, byte and AES ciphers over every pair of key and text, and checks
 * its password hash. The texts include non-ASCII characters and punctuation, so the
 * alphabet-limited ciphers can be seen to leave other characters alone.
 */
package se.mivetia.Android.Viking.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs under Robolectric, as vCrypt logs its AES failures through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class VCryptTest {

	/**
	 * Keys of 6, 1 and 21 characters, so both short and long keys are covered.
	 */
	static final String[] KEYS = { "viking", "k", "a much longer key 123" };
	static final String[] TEXTS = { "Hello, World!", "abc_XYZ_0189", "Åsa räknar ~ tecken" };

	@Test
	public void stringCiphersRoundTrip() {
		vCrypt c = new vCrypt();
		for (String key : KEYS)
			for (String text : TEXTS) {
				String e = c.encrypt(key, text);
				assertNotEquals(text, e);
				assertEquals(text, c.decrypt(key, e));
				e = c.encrypt0z(key, text);
				assertNotEquals(text, e);
				// encrypt0z changes only characters in [0-9A-Za-z_]; masking that class in both
				// strings shows every other character stays in place.
				assertEquals(text.replaceAll("[0-9A-Za-z_]", "#"), e.replaceAll("[0-9A-Za-z_]", "#"));
				assertEquals(text, c.decrypt0z(key, e));
				// encryptAZ changes only A-Z, so there is no inequality check: the third text has
				// no A-Z letters (Å is outside that range) and comes back unchanged.
				e = c.encryptAZ(key, text);
				assertEquals(text.replaceAll("[A-Z]", "#"), e.replaceAll("[A-Z]", "#"));
				assertEquals(text, c.decryptAZ(key, e));
			}
		assertNotEquals(c.encrypt("key1", "same text"), c.encrypt("key2", "same text"));
	}

	@Test
	public void byteCiphersRoundTrip() {
		vCrypt c = new vCrypt();
		for (String key : KEYS)
			for (String text : TEXTS) {
				byte[] plain = text.getBytes(StandardCharsets.UTF_8);
				byte[] b = plain.clone();
				// The byte ciphers work in place, which is why a clone is encrypted and the plain
				// array is kept for comparison.
				c.encrypt127(key, b);
				assertFalse(Arrays.equals(plain, b));
				c.decrypt127(key, b);
				assertArrayEquals(plain, b);
				c.encrypt255(key, b);
				assertFalse(Arrays.equals(plain, b));
				c.decrypt255(key, b);
				assertArrayEquals(plain, b);
			}
	}

	@Test
	public void onlyTheRightPasswordPasses() {
		vCrypt c = new vCrypt();
		// The stored value depends on the user as well as the password: a different user, an empty
		// user, or any of 5000 wrong guesses must fail.
		String stored = c.passwordMake("Secret99", "alice");
		assertTrue(c.passwordOK("Secret99", "alice", stored));
		assertFalse(c.passwordOK("Secret99", "bob", stored));
		assertFalse(c.passwordOK("Secret99", "", stored));
		for (int i = 0; i < 5000; i++) {
			String guess = String.format("guess%03d", i);
			assertFalse(guess, c.passwordOK(guess, "alice", stored));
		}
	}

	@Test
	public void aesRoundTripsAndAWrongKeyDoesNotGiveTheData() {
		vCrypt c = new vCrypt();
		for (String key : KEYS)
			for (String text : TEXTS) {
				byte[] plain = text.getBytes(StandardCharsets.UTF_8);
				byte[] e = c.encryptAES(key, plain);
				assertNotNull(e);
				// AES output is a whole number of 16-byte blocks.
				assertEquals(0, e.length % 16);
				assertArrayEquals(plain, c.decryptAES(key, e));
				// A wrong key must not give the plain bytes back; a null result also passes, since
				// Arrays.equals with null is false.
				assertFalse(Arrays.equals(plain, c.decryptAES(key + "x", e)));
			}
	}
}
