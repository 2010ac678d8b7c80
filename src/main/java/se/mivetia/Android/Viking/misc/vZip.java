/*
 * Builds zip archives. vZipInit opens a ZipOutputStream on a file, every vZipAddFile overload
 * passes its arguments on to vZipAddFileX, which adds one file as a deflated entry, and vZipExit
 * closes the archive. Calls must follow that order, because m_out stays null until vZipInit
 * succeeds. vZipAddFileX can also prefix the entry name with the file's directory and replace a
 * text pattern byte by byte as it copies. The static zipBytes and unzipBytes compress and expand a
 * single entry entirely in memory.
 */
package se.mivetia.Android.Viking.misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class vZip
{
	/**
	 * Because FLAG_WITHOUTPATH is 0, a bit test against it is never true; only the FLAG_WITHPATH
	 * bit changes behaviour.
	 */
	public final int FLAG_WITHOUTPATH = 0;
	public final int FLAG_WITHPATH = 1;

	public final int ERR_INIT = 1;
	public final int ERR_FILEADD = 2;
	
	
	ZipOutputStream m_out;

	public vZip() {
		m_out = null;
	}
	
	/**
	 * Returns 0 on success and 1 if the file cannot be created; the IOException is caught, so
	 * callers see only the code.
	 */
	public int vZipInit(String zipFilename) throws IOException
    {
		int iRet = 1;
	  
		try {
			m_out = new ZipOutputStream(new FileOutputStream(zipFilename));
			iRet = 0;
		}
		catch(IOException e) {
		}
		return(iRet);
    }

    public int vZipAddFile(String inPath, String inFilename,
    		int iFlags, String sReplacePattern, String sReplace) throws IOException
    {
    	return(vZipAddFileX(inPath, inFilename, null, iFlags, sReplacePattern, sReplace));
    }
    
    /**
     * Returns 0 or ERR_FILEADD, and the input stream is closed in finally. Example: inPath
     * "data/exp", inFilename "a.txt" and FLAG_WITHPATH read "data/exp/a.txt" and name the entry
     * "exp/a.txt", while without the flag the entry is named "a.txt". A non-null outFilename takes
     * the place of inFilename in the entry name.
     */
    public int vZipAddFileX(String inPath, String inFilename, String outFilename,      
    		int iFlags, String sReplacePattern, String sReplace) throws IOException
    {
  	    byte[] buf1 = new byte[1024];
  	    byte[] buf2 = new byte[1024];
  	    int len1;
  	    int len2;
  	    FileInputStream in = null;
  	    String fn;
  	    ZipEntry ze = null;
		int iRet = ERR_FILEADD;

  	    try {
  	    	// Slashes become the platform separator, and a separator is appended unless the path
  	    	// is empty, so path and file name can be joined directly.
  	    	fn = inPath.replace('/', File.separatorChar);
  	    	if(fn.length() !=  0 && !fn.endsWith(File.separator))
  	    		fn = fn + File.separator;

  	    	in = new FileInputStream(fn + inFilename);

  	    	int iPos;

  	    	// Drops the first directory component and its separator from the prefix used in the
  	    	// entry name.
  	    	iPos = fn.indexOf(File.separatorChar);
  	    	if(iPos >= 0)
  	    		fn = fn.substring(iPos + 1);

  	    	if(outFilename != null) {
  	    		if((iFlags & FLAG_WITHPATH) != 0) { 
  	    			outFilename = fn + outFilename;
  	    		}
  	    		ze = new ZipEntry(outFilename);
  	    	}
  	    	else {
  	    		if((iFlags & FLAG_WITHPATH) != 0) { 
  	    			inFilename = fn + inFilename;
  	    		}
  	    		ze = new ZipEntry(inFilename);
  	    	}
  	    	ze.setMethod(ZipEntry.DEFLATED);
	  	    m_out.putNextEntry(ze);
	  	    /* Read one block ahead so a pattern spanning two blocks can be replaced */
	  	    len1 = in.read(buf1);
	  	    // Each pass runs the replacement over buf1 and buf2 together, writes only buf1, and
	  	    // then shifts buf2 into buf1, so bytes changed in buf2 are written on the next pass.
	  	    // The file length never changes.
	  	    while(len1 > 0) {
	  	    	len2 = in.read(buf2);
	  	    	if(sReplacePattern != null) {
	  	    		// At end of file read returns -1, so it is treated as 0 to let the scan cover
	  	    		// buf1 alone.
	  	    		if(len2 < 0) 
	  	    			len2 = 0;
	  	    		PatternReplace(buf1, len1, buf2, len2, sReplacePattern, sReplace);
	  	    	}
	  	    	m_out.write(buf1, 0, len1);
	  	    	if(len2 > 0)
	  	    		System.arraycopy(buf2, 0, buf1, 0, len2);
	  	    	len1 = len2;
	  	    }
	  	    m_out.flush();
  	    	m_out.closeEntry();
  	    	iRet = 0;
  	    }
  	    catch(IOException e) {
  	    }
  	    finally {
  	    	if(in != null)
  	    		in.close();
  	    }
  	    return(iRet);
    }

    public int vZipAddFile(String inPath, String inFilename, int iFlags)
	throws IOException
    {
    	return(vZipAddFileX(inPath, inFilename, null, iFlags, null, null));
    }

    public int vZipAddFile(String inPath, String inFilename) throws IOException
    {
    	return(vZipAddFileX(inPath, inFilename, null, FLAG_WITHOUTPATH, null, null));
    }
 
    public int vZipAddFile(String inPath, String inFilename, String outFilename, int iFlags) 
    	throws IOException
    {
    	return(vZipAddFileX(inPath, inFilename, outFilename, iFlags, null, null));
    }

    public int vZipAddFile(String inPath, String inFilename, String outFilename) 
    	throws IOException
    {
    	return(vZipAddFileX(inPath, inFilename, outFilename, FLAG_WITHOUTPATH, null, null));
    }
    
    /**
     * Closing the stream completes the archive; returns 0 on success or 1 if close fails.
     */
    public int vZipExit() throws IOException
    {
    	int iRet = 1;

    	try {
  	    	m_out.close();
  	    	iRet = 0;
    	}
    	catch(IOException e) {
    	}
    	return(iRet);
    }
	
  	/**
  	 * Overwrites every match in place: each pattern char is cast to byte and compared, and matched
  	 * bytes are replaced by the replacement's chars. Where the replacement is shorter than the
  	 * pattern, the rest is padded with spaces; where it is longer, it is cut to the pattern's
  	 * length. Example: pattern "ab" and replacement "x" turn bytes "zab" into "zx ".
  	 */
  	protected void PatternReplace(byte[] buf1, int len1, byte[] buf2, int len2,
		String sReplacePattern, String sReplace)
  	{
  		boolean bMatch = false;
  		int iMatch = 0;
  		int iPatternLen = sReplacePattern.length();
  		int iReplaceLen = sReplace.length();

  		for(int ix = 0;ix < (len1 + len2); ix++) {
  			byte y = 0;
  			
  			if(ix < len1)
  				y = buf1[ix];
  			else
  				y = buf2[ix - len1];
			if(!bMatch && iMatch != 0)
				continue;
			boolean bMatchPrev = bMatch;
  			iMatch++;
  			if((byte)sReplacePattern.charAt(iMatch - 1) == y)
  				bMatch = true;
  			else
  				bMatch = false;
  			if(bMatch && iMatch == iPatternLen) {
  				int iLen = ix - iPatternLen + 1;
  				for(int iy = 0;iLen <= ix;iy++, iLen++) {
  					if(iLen < len1) {
  						if(iy < iReplaceLen)
  							buf1[iLen] = (byte)sReplace.charAt(iy);
  						else
  							buf1[iLen] = (byte)' ';
  					}
  					else {
  						if(iy < iReplaceLen)
  							buf2[iLen - len1] = (byte)sReplace.charAt(iy);
  						else
  							buf2[iLen - len1] = (byte)' ';
  					}							
  				}
				bMatch = false;
				bMatchPrev = false;
			}
			/* Partial match broken => restart one position after where it began */
			if(bMatchPrev && !bMatch) {
				// Example: pattern "aab" on "aaab" fails at ix 2 with iMatch 3, so ix becomes 0
				// and the loop's ix++ resumes at 1, where "aab" then matches.
				ix = ix - (iMatch - 1);
			}
			if(bMatch == false) {
  				iMatch = 0;
			}
		}
	}
    
  	/*
  	 * ByteArray für COMPRESSION/DECOMPRESSION
  	 */
  	
  	public static byte[] zipBytes(byte[] bytes, String sName) throws IOException
  	{
  	  // Produces an archive with one deflated entry named sName, with its size and CRC32 set
  	  // before the data is written.
  	  int totalSize = 0;
    
  	  ByteArrayOutputStream tempOStream = new ByteArrayOutputStream(bytes.length);
  	  BufferedOutputStream tempBOStream = new BufferedOutputStream(tempOStream);
  	  ZipOutputStream tempZStream = new ZipOutputStream(tempBOStream);
  	  
  	  CRC32 tempCRC = new CRC32();
  	  tempCRC.update(bytes, 0, bytes.length);
  	  
  	  ZipEntry tempEntry = new ZipEntry(sName);
  	  tempEntry.setMethod(ZipEntry.DEFLATED);
  	  tempEntry.setSize(bytes.length);
  	  tempEntry.setCrc(tempCRC.getValue());
  	  
  	  tempZStream.putNextEntry(tempEntry);
  	  tempZStream.write(bytes, 0, bytes.length);
  	  tempZStream.flush();
  	  // The zip stream must be closed before the bytes are read, so the entry and archive end are
  	  // written and the buffered stream is flushed into tempOStream.
  	  tempZStream.close();
  	  totalSize = tempOStream.toByteArray().length;
  	  
  	  byte[] tempCompressedBuf = new byte[totalSize];
  	  tempCompressedBuf = tempOStream.toByteArray();
  	  
  	  return tempCompressedBuf;
  	}
  	
  	/**
  	 * Reads only the first entry and returns null if the data holds no entry.
  	 */
  	public static byte[] unzipBytes(byte[] bytes) throws IOException
  	{
  	  byte[] tempUncompressedBuf = null;
  	  
  	  ByteArrayInputStream tempIStream = new ByteArrayInputStream(bytes, 0, bytes.length);
  	  BufferedInputStream tempBIStream = new BufferedInputStream(tempIStream);
  	  ZipInputStream tempZIStream = new ZipInputStream(tempBIStream);
  	  
  	  ZipEntry tempEntry = tempZIStream.getNextEntry();
  	  if (tempEntry != null)
  	  {
  	    long tempDecompressedSize = tempEntry.getSize();
  	    
  	    // A size not known from the entry header is -1, so the read buffer falls back to 10000 bytes.
  	    if (tempDecompressedSize < 0)
  	    {
  	      tempDecompressedSize = 10000;
  	    }
  	    
  	    tempUncompressedBuf = new byte[(int)tempDecompressedSize];
  	      
  	    // Reads until the entry ends; the result holds just the bytes that arrived.
  	    ByteArrayOutputStream tempOStream = new ByteArrayOutputStream(tempUncompressedBuf.length);
  	    for (int iRead; (iRead = tempZIStream.read(tempUncompressedBuf)) > 0; )
  	      tempOStream.write(tempUncompressedBuf, 0, iRead);
  	    tempUncompressedBuf = tempOStream.toByteArray();
  	  }

  	  tempZIStream.close();
  	  
  	  return tempUncompressedBuf;
  	}
}
