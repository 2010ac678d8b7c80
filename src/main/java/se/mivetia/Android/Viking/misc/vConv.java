/*
 * Turns strings into byte-level forms: vConvToRaw maps each encoded byte to one char with the same
 * code 0..255, and vConvToNumEntities replaces non-ASCII text with decimal &#n; entities. The
 * String overload re-encodes through the given charset into UTF-8 and hands the bytes to the
 * byte[] overload, which decodes UTF-8 lead bytes itself. y2i supplies the unsigned byte values
 * that both rely on.
 */
package se.mivetia.Android.Viking.misc;

import java.io.UnsupportedEncodingException;

/**
 * Conversion class
 * 
 * @file vConv.java
 * 
 */
public class vConv {
	
	/**
	 * Tests the class
	 * @param args are ignored
	 */
	public static void main(String[] args) {
		new vConv();
		String sTest = "\u00C5?\u00C5?X";
		byte bTest[] = new byte[sTest.getBytes().length];
		bTest = sTest.getBytes();
		// Prints the unsigned value of each byte from the default-charset encoding of the test
		// string.
		for (int ix=0; ix<bTest.length; ix++) System.out.println(y2i(bTest[ix]));
		System.out.println("yen="+vConvToNumEntities(bTest));
		System.out.println("sen="+vConvToNumEntities(sTest, "utf-8"));
		System.out.println("xen="+vConvToNumEntities(sTest, "iso-8859-1"));
		System.out.println("sen="+vConvToRaw(sTest, "utf-8"));
		System.out.println("xen="+vConvToRaw(sTest, "iso-8859-1"));
	}
	
	/**
	 * Converts all double byte chars <code>sBuf</code> to sting of one byte chars using <code>sCharset</code> encoding
	 * This can be very usefull when creating a char only string of all bytes 
	 * @param sBuf
	 * @param sCharset
	 * @return
	 */
	public static String vConvToRaw(String sBuf, String sCharset) {
		byte yBuf[] = new byte[sBuf.getBytes().length];
		int yLen = yBuf.length;
		StringBuffer zBuf = new StringBuffer(yLen*4);
		try {
			yBuf = sBuf.getBytes(sCharset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default charset instead of
			// failing.
			yBuf = sBuf.getBytes();
		}
		yLen = yBuf.length;
		// Each byte becomes the char with the same code 0..255, so "Å" in utf-8 gives two chars,
		// 195 and 133.
		for (int ix=0;ix<yLen;ix++) zBuf.append((char) y2i(yBuf[ix])); 
		return zBuf.toString();
	}

	/**
	 * Converts all double byte chars in <code>sBuf</code> a sting of characters into string of &#numericvalue; entities
	 * using <code>sCharset</code> encoding
	 * @param sBuf: the string to convert char by char into bytes 
	 * @param sCharset: character encoding of input string
	 * @return: A string with bytes of 128 and up being converted into &#nnn;
	 */
	public static String vConvToNumEntities(String sBuf, String sCharset) {
		byte yBuf[] = new byte[sBuf.getBytes().length];
		try {
			// The byte converter reads utf-8, so the text goes through sCharset and on as utf-8
			yBuf = new String(sBuf.getBytes(sCharset), sCharset).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name again falls back to the default-charset bytes, which are
			// then decoded as if they were UTF-8.
			yBuf = sBuf.getBytes();
		}
		return vConvToNumEntities(yBuf);
	}

	/**
	 * Converts all bytes in yBuf to &#numericvalue; representation
	 * @param yBuf: the input string in bytes
	 * @return: &#?;&#?;&#?; sequences instead of input bytes
	 */
	public static String vConvToNumEntities(byte[] yBuf) {
		StringBuffer zBuf = new StringBuffer(yBuf.length*4);
		int yLen = yBuf.length;
		int iGo;
		int iNum;
		int iDiv;
		for (int ix=0;ix<yLen;ix++) {
			// ASCII bytes are copied unchanged, and only bytes of 128 and up become entities.
			if (y2i(yBuf[ix]) < 128) {
				zBuf.append((char) yBuf[ix]);
			} else {
				// A lead byte of 224 or more starts a three-byte UTF-8 sequence carrying 4+6+6
				// bits. The index moves past the continuation bytes, and a sequence cut short at
				// the end keeps only the bits read so far.
				if (y2i(yBuf[ix]) >= 224) {
					iNum = (y2i(yBuf[ix])-224) * 64 * 64;
					if ((++ix) < yLen) iNum += (y2i(yBuf[ix]) - 128) * 64;
					if ((++ix) < yLen) iNum += y2i(yBuf[ix]) - 128;
				} else if (y2i(yBuf[ix]) >= 192) {
					// Two-byte example: Å is 195,133, so (195-192)*64 + (133-128) = 197.
					iNum = (y2i(yBuf[ix])-192) * 64;
					if ((++ix) < yLen) iNum += y2i(yBuf[ix]) - 128;
				} else {
					// A byte of 128..191 that does not follow a lead byte is emitted as its own
					// value.
					iNum = y2i(yBuf[ix]);
				}
				// numeric entity &#nnnnn;
				zBuf.append('&');
				zBuf.append('#');
				iGo = 0;
				// Writes decimal digits from the ten-thousands place down, and iGo suppresses
				// leading zeros. For 197 the 10000 and 1000 digits are 0 and skipped, giving
				// "&#197;".
				for (iDiv=10000;iDiv>0;iDiv=iDiv/10) {
					int iNum1 = (iNum/iDiv)-(iNum/(iDiv*10)*10);
					if (iNum1>0) iGo = 1;
					if (iGo != 0) zBuf.append((char)(iNum1+48));
				}
				zBuf.append(';');
			}
		}
		return zBuf.toString();
	}

	/**
	 * Converts a signed byte to its unsigned value 0..255, for example -61 becomes 195.
	 */
	protected static int y2i(byte y) {
		if (y<0) {
			return y+256;
		} else {
			return y;
		}
	}
	
}
