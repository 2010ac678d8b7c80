package se.mivetia.Android.Viking.misc;

public class vBase64
{

	private static int base64_Encode(int uc)
	{
		return uc < 26 ? uc + 'A' :
				uc < 52 ? uc - 26 + 'a' :
				uc < 62 ? uc - 52 + '0' :
				uc == 62 ? '+' : '/';
	}

	public static byte[] encode(int iMode, byte[] byteStr)
	{
		int isiz = byteStr.length;
		if (isiz == 0)
			return null;
		// Four output chars per started group of three bytes, e.g. 5 bytes give 8 chars. Returns
		// null for empty input.
		int idim = (isiz + 2)/3*4;
		// Mode 0 reserves two more bytes per full 76-char line, e.g. 57 bytes give 76 + 2 = 78.
		if (iMode == 0)
        {
            // mode 0: CRLF line break after each 76:th char
            idim += (isiz + 2)/3*4/76*2;
        }
		byte[] retStr = new byte[idim];
		int  iout = 0;

		for (int ix = 0; ix < isiz; ix += 3)
		{
			// A 65-character subset of US-ASCII is used, enabling 6 bits to be
			// represented per printable character.
			int by1 = byteStr[ix] & 0xFF;	// "& 0xff" to remove CPU signed data
			
			// Missing trailing bytes count as zero, so the last real sextet carries zero low bits.
			int by2 = ((ix + 1) < isiz) ?
				byteStr[ix + 1] & 0xFF : 0;
			
			int by3 = ((ix + 2) < isiz) ?
				byteStr[ix + 2] & 0xFF : 0;
			
			int by4 = by1 >> 2;
			int by5 = ((by1 & 0x3)<<4) | (by2 >> 4);
			int by6 = ((by2 & 0xF)<<2) | (by3 >> 6);
			int by7 = by3 & 0x3F;
			
			// Divide 24-bit buffer into four groups of 6 bits.
			retStr[iout++] = (byte)base64_Encode(by4);
			retStr[iout++] = (byte)base64_Encode(by5);
			
			// NOTE last char:
			// Output is padded with `=' characters to indicate sequences of 1 or 2 bytes.
			// Add one byte of padding for each partial of 24 bits read.
			retStr[iout++] = (ix + 1) < isiz ?
				(byte)base64_Encode(by6) : (byte)'=';
			
			retStr[iout++] = (ix + 2) < isiz ?
				(byte)base64_Encode(by7) : (byte)'=';
			
			// A CRLF follows every 57 input bytes, also after the final group when the length is a
			// multiple of 57.
			if (iMode == 0)
            {
                // mode 0: CRLF line break after each 76:th char
                if ((ix + 3) % (76-19) == 0)	// 57 input bytes give 76 output chars
                {
                    retStr[iout++] = '\r';
                    retStr[iout++] = '\n';
                }
            }
		}
		for (; iout < idim; iout++)
			retStr[iout] = (byte)' ';
		return retStr;
	}

	/**
	 * Any char outside the alphabet, including '=', maps to 63; decode filters first and skips '='
	 * positions.
	 */
	private static int base64_Decode(int c)
	{
		return c >= 'A' && c <= 'Z' ? c - 'A' :
		c >= 'a' && c <= 'z' ? c - 'a' + 26 :
		c >= '0' && c <= '9' ? c - '0' + 52 :
		c == '+' ? 62 : 63;
	}

	private static boolean base64_IsBase64(int c)
	{
		return  c >= 'A' && c <= 'Z' ? true :
				c >= 'a' && c <= 'z' ? true :
				c >= '0' && c <= '9' ? true :
				c == '+' ? true : c == '/' ? true :
				c == '=';	// padding, NOTE end of line
	}

	public static byte[] decode(byte[] byteStr)
	{
		int isiz = byteStr.length;
		if (isiz == 0)
			return null;
		// Bear in mind that "decoded" string will always be 1, 2 or 3 bytes
		// shorter than input string per each 4 char group. "==" or "=" will be
		// padded at last in each copy of 4 encoded characters ("32 bit data")
		
		// Strip out none base64-data, in place
		int iout = 0;
		// Overwrites the caller's array: accepted chars are compacted to its front, and others,
		// including negative bytes, are dropped.
		for (int j = 0; j < isiz; j++)
			if (base64_IsBase64(byteStr[j]))
				byteStr[iout++] = byteStr[j];
        isiz = iout;
		if (isiz == 0)
			return null;
		
		// Compute reserved data for return string
		int idim = (isiz+3)/4*3;
		// Adjust last reserved data for padding
		int pad = isiz % 4;
		// Subtracts one per '=' or missing char at positions 2 and 3 of the last group, e.g. "QQ"
		// or "QQ==" gives 3 - 2 = 1 byte.
		idim -= ((isiz - ((pad == 0 ? 4 : pad))+2) < isiz ?
			(byteStr[isiz - ((pad == 0 ? 4 : pad))+2] == '=' ? 1 : 0) : 1)
			+ ((isiz - ((pad == 0 ? 4 : pad))+3) < isiz ?
				(byteStr[isiz - ((pad == 0 ? 4 : pad))+3] == '=' ? 1 : 0) : 1);

		byte[] retStr = new byte[idim];
		int c1, c2, c3, c4, by1, by2, by3, by4;
		iout = 0;
		for (int ix = 0; ix < isiz; ix += 4)
		{
			c1 = byteStr[ix];
			// A missing second char decodes as zero and missing later ones act as padding,
			// matching the size computed above.
			c2 = (ix+1) < isiz ? byteStr[ix + 1] : 'A';
			c3 = (ix+2) < isiz ? byteStr[ix + 2] : '=';
			c4 = (ix+3) < isiz ? byteStr[ix + 3] : '=';
			by1 = base64_Decode(c1);
			by2 = base64_Decode(c2);
			by3 = base64_Decode(c3);
			by4 = base64_Decode(c4);
			
			retStr[iout++] = (byte)((by1 << 2) | (by2 >> 4));
			if (c3 != '=')
				retStr[iout++] = (byte)(((by2 & 15) << 4) | (by3 >> 2));
			if (c4 != '=')
				retStr[iout++] = (byte)(((by3 & 3) << 6) | by4);
		}
		return retStr;
	}
	
}
