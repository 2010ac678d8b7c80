/*
 * Reads and writes a table of fixed-length records laid out by a vTableDesc from load() or make().
 * Table-type instances hold every record in m_DataEntry and rewrite the file on save, while
 * random-type instances keep a RandomAccessFile open and change single records in place. Both use
 * a decimal count line followed by records, each ended by LF or CR LF. first, next, prev and last
 * move a 1-based current row; read() fills m_BufferIn and m_BufferOut, putField edits m_BufferOut,
 * and update, append or insert store it. setConditions filters the wc variants, and action()
 * drives all of this from a text command plus form values.
 */
package se.mivetia.Android.Viking.tb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import se.mivetia.Android.Viking.misc.vConditionAdd;
import se.mivetia.Android.Viking.misc.vConditionCheck;
import se.mivetia.Android.Viking.misc.vCrypt;

/**
 * vTable class is a database interface in vikingDB
 *
 */
public class vTable 
{
/**
 * some different constants
 *
 */
	public static final int E_TB = 300;

	/**
	 * Status codes returned by most methods: E_TB_OK is zero and every error is E_TB plus a small
	 * offset, so callers test for equality with E_TB_OK; copyrec, move2, dupcheck and action also
	 * return small plain integers or -1.
	 */
	public static final int E_TB_OK = 0;
	public static final int E_TB_NEXIST = (E_TB+1);
	public static final int E_TB_FIELD_MEM = (E_TB+2);	
	public static final int E_TB_EMPTY = (E_TB+3);	
	public static final int E_TB_CURRENTOOR = (E_TB+4);	
	public static final int E_TB_FULL = (E_TB+5);	
	public static final int E_TB_BADIDSTR = (E_TB+6);	
	public static final int E_TB_BADNAME = (E_TB+7);	
	public static final int E_TB_BADFIELD = (E_TB+8);		
	public static final int E_TB_NOPEN = (E_TB+9);	
	public static final int E_TB_BADBUFOUT = (E_TB+10);		
	public static final int E_TB_BADSAVE = (E_TB+11);		
	public static final int E_TB_IOERROR = (E_TB+12);
	public static final int E_TB_EOF = (E_TB+13);
	public static final int E_TB_DUPL = (E_TB+14);	
	public static final int E_TB_NOTCREATED = (E_TB+15);	
	public static final int E_TB_BADTAG_XML = (E_TB+16);		
	public static final int E_TB_BADTAG_TABLEDATA = (E_TB+17);	

	/**
	 * Shared counter that hands each new instance its m_iTbId in construction order, starting at
	 * 1.
	 */
	static int giTbId=1;

	/**
	 * file orderings used by execcommand "dirlist"
	 */
	public static final Comparator DATE_COMPARE09 = new Comparator()
	{
	    // Oldest file first by last-modified time; DATE_COMPARE90 negates the same comparison to
	    // put the newest first.
	    public int compare(Object o1, Object o2)
	    {
	        Date d1 = new Date();
	        Date d2 = new Date();
	        d1.setTime(((File)o1).lastModified());
	        d2.setTime(((File)o2).lastModified());

	        return d1.compareTo(d2);
	    }
	};

	public static final Comparator DATE_COMPARE90 = new Comparator()
	{
	    public int compare(Object o1, Object o2)
	    {
	        Date d1 = new Date();
	        Date d2 = new Date();
	        d1.setTime(((File)o1).lastModified());
	        d2.setTime(((File)o2).lastModified());

	        return -d1.compareTo(d2);
	    }
	};

	/**
	 * AZ and ZA ignore case while Az and zA compare with case, and each Z-first ordering is the
	 * negated A-first result.
	 */
	public static final Comparator AZ_COMPARE = new Comparator() {
		public int compare(Object o1, Object o2)
		{		
	        return ((File)o1).getName().compareToIgnoreCase(((File)o2).getName());
		}		
	};
	
	public static final Comparator Az_COMPARE = new Comparator() {
		public int compare(Object o1, Object o2)
		{		
	        return ((File)o1).getName().compareTo(((File)o2).getName());
		}		
	};
	
	public static final Comparator ZA_COMPARE = new Comparator() {
		public int compare(Object o1, Object o2)
		{		
	        return -((File)o1).getName().compareToIgnoreCase(((File)o2).getName());
		}		
	};
	
	public static final Comparator zA_COMPARE = new Comparator() {
		public int compare(Object o1, Object o2)
		{		
	        return -((File)o1).getName().compareTo(((File)o2).getName());
		}		
	};
	
	int m_iIdentity;	// Identity value in table
	int m_iType;		// vTable type
	String	m_sCreateBy;
	String	m_sCreateDate;
	String	m_sCreateTime;	
	String	m_sVersion;

	private final boolean USE_AES = false;
	final int TYPE_TABLE = 0;
	final int TYPE_RANDOM = 1;
	final int TYPE_INDEX = 2;
	/**
	 * Upper limit on the width that updaterandomcounter pads the record count to when it rewrites
	 * the header line.
	 */
	final int RECORDCOUNTSPACE = 20;

	/**
	 * Bit flags tested against m_iFlags; the TYPE_ values above are compared with m_iType instead
	 * and are not flags.
	 */
	final int FLAG_REVERSE_ORDER = 0x100;
	final int FLAG_SINGLE_RECORD = 0x400;
	final int FLAG_TABLE_INMEM_ONLY = 0x800;
	final int FLAG_WRITE_REQNOLOGIN = 0x1000;
	final int FLAG_CRYPT = 0x2000; //only works in random file!
	final int FLAG_TRYLANGSUFFIX = 0x4000;

	/**
	 * Key for the per-record crypt that readrandomrecord and updaterandomrecord apply when
	 * FLAG_CRYPT is set; the viking.cryptkey system property overrides it.
	 */
	final String CRYPTKEY = System.getProperty("viking.cryptkey", "viking");

	private boolean m_isOpen;
	private RandomAccessFile m_RFile;
	/**
	 * Length of the line ending after the count line and after each record: 1 for LF, 2 for CR LF.
	 * initrandom detects it and the writers reuse it.
	 */
	private int m_delimiter;
	/**
	 * Byte offset of the first record, just past the count line; record i starts at m_startoffset
	 * + i * (record length + m_delimiter).
	 */
	private long m_startoffset;
	
	/**
	 * Row capacity, rows in use and the 1-based current row; currec maps the current row to a
	 * 0-based record index, and 0 means no row is positioned.
	 */
	private int m_iRowsDim;
	private int m_iRowsUsed;
	private int m_iRowCurrent;
	/**
	 * For table-type data, all rows back to back with no line endings, with record i at i times
	 * the record length.
	 */
	private byte[] m_DataEntry;
	

/**
 * conditions check support
 *
 */
	private final int MAX_CONDITIONS = 10;
	/**
	 * Filters added by setConditions; SelectIsOK requires every one of the first m_iConditionCount
	 * entries to match.
	 */
	private vConditionAdd[] m_Conditions;	
	private int m_iConditionCount = 0;

	/**
	 * Set by the first setConditions call; it makes firstwc, nextwc, prevwc and the navigation
	 * commands in action skip rows that do not match.
	 */
	private boolean m_bSelect=false;
	
	String m_sPath;
	String m_sName;	
	/**
	 * File the data is read from and saved to, relative to m_sPath; open or openVolatile builds it
	 * from the table name or an alternate name, usually ending in .tab.
	 */
	String m_sNameData;
	private vTableDesc m_vTableDesc;
	private boolean m_isLoaded;
	private boolean m_isCreated;
	int m_iFlags;
	String m_sCharset;
	String m_sLangSuffix;
	
	/**
	 * Chooses the buffer that getField and getFieldDecrypt read from: m_BufferOut when true,
	 * m_BufferIn otherwise.
	 */
	boolean m_bBufIO;
	
		/**
		 * Record-sized working buffers, each m_iBufferSize long and space-filled at start:
		 * m_BufferIn holds the last record read, and m_BufferOut holds the record being built for
		 * update, append or insert.
		 */
		private byte[] m_BufferIn;
		private byte[] m_BufferKey;		
		private byte[] m_BufferOut;
	private int m_iBufferSize;
	private int m_iMagic;
	int m_iTbId;

	/**
	 * 
	 * @param sPath		The path where the table is placed
	 * @param sName		The name of the table
	 * @param iFlags	iFlags which contains information about : Type, Encryption and so on...
	 * @param sCharset	The charset
	 * @param sLangSuffix	Usefull if you have different languages
	 * @param bBufIO	If true, fields are read from the output buffer instead of the input buffer
	 */
	public vTable(String sPath, String sName, int iFlags, String sCharset, String sLangSuffix, boolean bBufIO)
	{
		// Only copies the arguments, so sCharset must not be null while sLangSuffix may be; no
		// file is touched, and the buffers exist only after load or make.
		m_sPath = new String(sPath);
		m_sName = new String(sName);
		m_sNameData = null;
		
		m_vTableDesc = null;
		
		m_isLoaded = false;
		m_iFlags = iFlags;
		m_sCharset = new String(sCharset);
		m_sLangSuffix = (sLangSuffix==null? null : new String(sLangSuffix));
		m_bBufIO = bBufIO;

		m_iTbId = giTbId++;
	}

	/**
	 * 
	 * @param sPath			 The path where the table is placed
	 * @param sName			 The name of the table
	 * @param iFlags		 iFlags which contains information about : Type, Encryption and so on...
	 * @param sCharset		The charset
	 * @param sLangSuffix	Usefull if you have different languages
	 */
	public vTable(String sPath, String sName, int iFlags, String sCharset, String sLangSuffix)
	{
		this(sPath, sName, iFlags, sCharset, sLangSuffix, false);
	}	

	/**
	 * 
	 * @param sPath			The path where the table is placed
	 * @param sName			The name of the table
	 * @param iFlags		iFlags which contains information about : Type, Encryption and so on...
	 * @param sCharset		The charset
	 * @param bBufIO		If true, fields are read from the output buffer instead of the input buffer
	 */
	public vTable(String sPath, String sName, int iFlags, String sCharset, boolean bBufIO) 
	{
		this(sPath, sName, iFlags, sCharset, null, bBufIO);
	}	

	/**
	 * 
	 * @param sPath			The path where the table is placed
	 * @param sName			The name of the table
	 * @param iFlags		iFlags which contains information about : Type, Encryption and so on...
	 * @param sCharset		The charset 
	 */
	public vTable(String sPath,String sName,int iFlags, String sCharset)
	{
		this(sPath, sName, iFlags, sCharset, null, false);
	}

	/**
	 * 
	 * @param sPath		The path where the table is placed
	 * @param sName		The name of the table
	 * @param iFlags	iFlags which contains information about : Type, Encryption and so on...
	 */
	public vTable(String sPath,String sName,int iFlags)
	{
		// Defaults to UTF-8, no language suffix, and field reads from m_BufferIn.
		this(sPath, sName, iFlags, "utf-8");
	}
	
	/**
	 * 
	 * @return true if it is a "database" table
	 */
	public boolean isTable()
	{
		return (m_iType == TYPE_TABLE);
	}

	/**
	 * 
	 * @return true if it is a "random access" table
	 */
	public boolean isRandom()
	{
		return (m_iType == TYPE_RANDOM);
	}	
	
	/**
	 * 
	 * @return true if it is an "index" table
	 */
	public boolean isIndex()
	{
		return (m_iType == TYPE_INDEX);
	}
	
	/**
	 * 
	 * @return 	Name of the table
	 */
	public String getName()
	{
		return new String(m_sName);
	}	

	/**
	 * 
	 * @return Tables unique instance id
	 */
	public int getTbId()
	{
		return m_iTbId;
	}

	public int getIdentity()
	{
		return m_iIdentity;
	}
	
	/**
	 * 
	 * @return true if the FLAG_WRITE_REQNOLOGIN flag is not set
	 */
	public boolean writeRequiresLogin()
	{
		// Inverts the flag: a write needs a login unless FLAG_WRITE_REQNOLOGIN is set.
		return ((m_iFlags & FLAG_WRITE_REQNOLOGIN)==0);
	}
	
	/**
	 * @return true if the FLAG_REVERSE_ORDER flag is set
	 */
	public boolean isReverseOrder()
	{
		return ((m_iFlags & FLAG_REVERSE_ORDER) == FLAG_REVERSE_ORDER);
	}
		
	
	/**
	 * 
	 * @return true if the table uses a text extension
	 */
	public boolean getTextExtension()
	{
		// Needs a prior load or make, because m_vTableDesc stays null until then.
		return m_vTableDesc.getTextExtension();
	}
	
	/**
	 * 
	 * @return If the table has auto indentity an auto_id field
	 */
	public boolean getAutoId()
	{
		return m_vTableDesc.getAutoId();
	}
	
	/**
	 * this method returns the TableDescription object
	 * 
	 * @return TableDesc object
	 */
	public vTableDesc getTableDesc()
	{
		return m_vTableDesc;
	}	

	/**
	 * @param yData
	 */
	public void setBufferIn(byte[] yData)
	{
		// yData must hold at least m_iBufferSize bytes; only that many are copied, so a longer
		// array is cut to the record length.
		System.arraycopy(yData, 0, m_BufferIn, 0, m_iBufferSize);
	}
	
	public void setBufferOut(byte[] yData)
	{
		System.arraycopy(yData, 0, m_BufferOut, 0, m_iBufferSize);		
	}
	
	public void setBufferKey(byte[] yData)
	{
		System.arraycopy(yData, 0, m_BufferKey, 0, m_iBufferSize);			
	}	
	
	/**
	 * Makes the last record read the starting point for the next write, which read() already does
	 * itself.
	 */
	public void setBufferOutAsIn()
	{	
		System.arraycopy(m_BufferIn, 0, m_BufferOut, 0, m_iBufferSize);			
	}


	/**
	 * @param v		Table whose output buffer is copied
	 * @return		Error value
	 */
	public int copyrec(vTable v)
	{
		// Returns 0 after copying v's output buffer into this one, or 1 without copying when the
		// record lengths differ.
		int i=0;
		if(v.m_iBufferSize == m_iBufferSize)
		{
			System.arraycopy(v.m_BufferOut, 0, m_BufferOut, 0, m_iBufferSize);
		} else
			i=1;
		return i;
	}
	
	
  protected byte[] makeBuffer(int iSize)
	{
		// Every byte starts as a space, so unfilled fields read back as blanks that rrem and trim
		// then strip.
		byte[] yBuf = new byte[iSize];
		
		int ixmax = iSize;
		for(int ix=0; ix<ixmax; ix++)
		{
			yBuf[ix]=' ';
		}
		return yBuf;
	}
			

	
	
/**
 * load the TableDesc object
 *	
 * @return	error value
 */
	public int load()
	{
		int iStat;
		// Returns OK at once when already loaded; after a failed load the next call builds a fresh
		// description and tries again.
		if(m_isLoaded)
			iStat = E_TB_OK;
		else
		{
			m_vTableDesc = new vTableDesc(this);
			iStat = m_vTableDesc.load();
			if(iStat == E_TB_OK)
			{
				m_isLoaded = true;			
				// A loaded table also counts as created, which lets openVolatile and openXML use
				// it.
				m_isCreated = true;
			}
			// Runs even when the load failed, so the buffers are sized from whatever record length
			// the description reports.
			initBuffers();
		}
		return iStat;
	}

	/**
	 * create the TableDesc object
	 * @param sXmlDesc XML data
	 * 
	 * @return error value
	 */
	public int make(String sXmlDesc)
	{
		int iStat;
		// Does nothing when a description already exists from load or an earlier make; a null XML
		// string gives E_TB_BADTAG_XML.
		if(m_isCreated)
			iStat = E_TB_OK;
		else if(sXmlDesc==null)
			iStat = E_TB_BADTAG_XML;	
		else
		{
			m_vTableDesc = new vTableDesc(this);
			iStat = m_vTableDesc.make(sXmlDesc);
			if(iStat == E_TB_OK)
				m_isCreated = true;		
			initBuffers();
		}
		return iStat;
	}
	
	protected void initBuffers()
	{		
		// All four buffers get the description's record length; the loaders later resize
		// m_DataEntry to hold whole tables.
		m_iBufferSize = m_vTableDesc.getRecordLen();
		m_BufferIn = makeBuffer(m_iBufferSize);
		m_BufferOut = makeBuffer(m_iBufferSize);
		m_BufferKey = makeBuffer(m_iBufferSize);			
		m_DataEntry = makeBuffer(m_iBufferSize);
	}
	
	/**
	 * unloading, close random file if opened
	 */
	public void unload()
	{
		// Only random-type tables hold an open file, so for table-type data nothing happens and
		// the rows stay in memory.
		if(m_isLoaded)
		{			
			if(isRandom())
			{
				if(m_isOpen)
					close();
			}
		}
	}
	
	/**
	 * open a table using other name and with a set number of records
	 * @param sAltName	The optional name of the table
	 * @param iRowsDim	Number of records
	 * 
	 * @return error value
	 */
	public int open(String sAltName, int iRowsDim)
	{
		// Loads the description first, so open works without a separate load call.
		int iStat = load();
		if(iStat == E_TB_OK)
		{
			if(sAltName==null)
				m_sNameData = new String(m_sName);
			else
				m_sNameData = sAltName;

			// langsuffix
			if((m_iFlags & FLAG_TRYLANGSUFFIX)==FLAG_TRYLANGSUFFIX)
			{
				if(m_sLangSuffix!=null && m_sLangSuffix.length()>0)
				{
					try
					{
						File fLangSuffix = new File(m_sPath+m_sNameData + m_sLangSuffix+".tab");
							if(fLangSuffix.isFile())
								m_sNameData = m_sNameData + m_sLangSuffix;
					}catch(Exception ee){};
				}
			}

			// Adds .tab unless a dot appears after the first character: news becomes news.tab,
			// news.dat stays, and .x becomes .x.tab.
			if(m_sNameData.lastIndexOf(".")<1)
			{
				m_sNameData = m_sNameData + ".tab";
			}
				
			// Random tables keep the file open for record access and close it again if the header
			// cannot be parsed; table-type data is read whole and its file closed.
			if(isRandom())
			{
				iStat = openrandom();
				if(iStat == E_TB_OK)
				{
					iStat = initrandom();
					if(iStat != E_TB_OK)
						closerandom();
				}
				
			}
			else
				iStat = loadtabledata( iRowsDim);
		}
		return iStat;
	}

	/**
	 *  open a table using other name but only enough size for one record
	 *  
	 * @param sAltName	The name of the table
	 * @return			error value
	 */
	public int open(String sAltName)
	{
		// A row count of 0 keeps the capacity equal to the number of records in the file.
		return open(sAltName, 0);
	}
	
	/**
	 * open a table with set number of record
	 * @param iRowsDim	Number of record
	 * @return			error value
	 */
	public int open(int iRowsDim)
	{
		return open(m_sName, iRowsDim);
	}
	
	/**
	 * open a table using normal name
	 * @return	error value
	 */
	public int open()
	{
		return open(m_sName);
	}

	/**
	 * close a table
	 */
	public void close()
	{
		if(isRandom())
			closerandom();
	}
		
/**
 * OpenVolatile, read TableData from inmem XML string
 * 
 * @param sXmlData 	XML data
 * @param sAltName	The name of the table 
 * @return			error value
 */
	public int openVolatile(String sXmlData, String sAltName)	
	{
		// Needs a description from load or make; the rows come from the XML string, and the name
		// only decides where a later save writes.
		int iStat;
		if(!m_isCreated)
			iStat = E_TB_NOTCREATED;
		else
		{
			if(sAltName==null)
				m_sNameData = new String(m_sName + ".tab");
			else
			{
				m_sNameData = sAltName;
				if(m_sNameData.lastIndexOf(".")<1)
				{
					m_sNameData = m_sNameData + ".tab";
				}
			}
			iStat = maketabledata(sXmlData);
		}		
		return iStat;
	}

	
	//May block here if for example disconnection occurs
  /**
     * openXML, read TableData from url XML data
     * 
     * @param sXmlFile			XML data
     * @param sXmlTagTableData	The tag used
     * @param sXmlTagRecord		The record tag
     * 
     * @return error value
     */
    public int openXML(String sXmlFile, String sXmlTagTableData, String sXmlTagRecord)
    {
		int iStat;
		if(!m_isCreated)
			iStat = E_TB_NOTCREATED;
		else
		{
			URL sUrl; 
			InputStream in = null;
			StringBuffer sData = new StringBuffer(10000);
			try
			{		
				 sUrl = new URL( sXmlFile); 
				 in = sUrl.openStream(); 
				 InputStreamReader rd = new InputStreamReader(in, m_sCharset);
				 int c;
		   while ((c = rd.read()) != -1)
				 {	 
					sData.append((char)c);
				 }
		   		   // Closed and nulled on success, so the finally block closes the stream only
		   		   // when an exception left it open.
		   		   in.close();
		   		   
		   		   in = null;

				// Any failure, whether a malformed URL, a read error or an exception while
				// parsing, ends as E_TB_BADTAG_XML with the message on standard error.
				iStat = maketabledata(sData.toString(),sXmlTagTableData, sXmlTagRecord);

			} catch (MalformedURLException e)
			{
				System.err.println("MalformedURLException " + e.getMessage());
				iStat = E_TB_BADTAG_XML;
			} catch (IOException e)
			{
				System.err.println("IOException " + e.getMessage());
				iStat = E_TB_BADTAG_XML;
			} catch (Exception e)
			{
				System.err.println("Exception " + e.getMessage());
				iStat = E_TB_BADTAG_XML;
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					} catch (IOException e)
					{
					
					}
				}

			}
		}		
		return iStat;
    }

/**
 * erase table data from memory
 * @param iRowsDim
 */
	public void erase(int iRowsDim)
	{
		// Leaves iRowsDim blank rows counted as used, so erase(3) gives three space-filled records
		// and erase(0) an empty table; random tables are left alone.
		if(isTable())
			erasetabledata(iRowsDim);
	}

/**
 * 	save a table with the actual name
 *	@return error value
 */
	public int save()
	{
		// Writes to m_sNameData unless FLAG_TABLE_INMEM_ONLY is set, in which case nothing is
		// written and OK is returned.
		return savetabledata();
	}

	/**
	 * save a table data to a new table name
	 * @param sNewName the name
	 * @return error value
	 */
	public int saveas(String sNewName)
	{
		// Always writes, even for tables flagged FLAG_TABLE_INMEM_ONLY; sNewName is taken relative
		// to the table path.
		return savetabledata(true, sNewName);
	}

	
	/**
	 * 
	 * @param iRowsDim	Number of records
	 * @return error value
	 */
	private int loadtabledata(int iRowsDim)
	{
		// Reads through the same header and record routines that random tables use, copies each
		// record into m_DataEntry, then closes the file.
		int iCur = 0;
		int iStat = openrandom();
		if(iStat == E_TB_OK)
		{		
			iStat = initrandom();
			if(iStat==E_TB_OK)
			{
				// initrandom set the capacity to the file's count, and a larger request leaves
				// spare room: 5 records with iRowsDim 20 gives space for 20.
				if(iRowsDim > m_iRowsDim)
					m_iRowsDim = iRowsDim;
				int iLen = m_vTableDesc.getRecordLen();				
				m_DataEntry = new byte[m_iRowsDim * iLen];
				// Stops at the first read error and returns it; the file is closed either way.
				while(iStat==E_TB_OK && iCur<m_iRowsUsed)
				{
					iStat = readrandomrecord(iCur);
					if(iStat==E_TB_OK)
					{
						int iPos = iCur * iLen;
						System.arraycopy(m_BufferIn, 0, m_DataEntry, iPos, iLen);
						iCur++;
					}
				}
			}
			closerandom();
		}
		return iStat;
	}
	

	/**
	 * Create tabledata from xml data
	 * @param sXmlData 					Xml data
	 * @param sXmlTagTableData 	Tag that we are interessted of
	 * @param sXmlTagRecord			vTable Record tag
	 * 
	 * @return error value
	 */
	private int maketabledata(String sXmlData, String sXmlTagTableData, String sXmlTagRecord)
	{
		
		// The document must begin with an ?xml tag and then contain the table-data tag; otherwise
		// the result is E_TB_BADTAG_XML or E_TB_BADTAG_TABLEDATA.
		vTableXML vx = new vTableXML(sXmlData);		
		int iStat = vx.first();
		if(iStat<=E_TB_OK && vx.tagStartsWith("?xml"))
		{
			if(vx.findStartsWith(sXmlTagTableData)>E_TB_OK || !vx.tagStartsWith(sXmlTagTableData))
				iStat = E_TB_BADTAG_TABLEDATA;
			else
			{
				// The initial capacity comes from optInt(3) on the table-data tag, at least 1;
				// append(true) grows it as records arrive.
				m_iRowsDim = vx.optInt(3);
				if(m_iRowsDim<1)
					m_iRowsDim = 1;
				m_DataEntry = makeBuffer(m_iRowsDim * m_vTableDesc.getRecordLen());
				m_iRowCurrent = 0;
				m_iRowsUsed = 0;
				
				int iAutoIncr = 1;
				int iAutoIx = -1;
				// Finds the first auto id field, if any, so each record can be numbered.
				if(m_vTableDesc.getAutoId())
				{

					int ixmax = m_vTableDesc.getFieldCount();
					for(int ix=0; ix<ixmax; ix++)
						if(m_vTableDesc.isField_AutoId(ix))
						{
							iAutoIx = ix;
							break;
						}
				}
				
				iStat = vx.next();				
				// Each record tag fills a cleared m_BufferOut: every child tag's data goes to the
				// field of that name until the closing tag. The auto id field, if any, then gets
				// 1, 2, 3 in document order, and the record is appended.
				while(iStat==E_TB_OK && vx.tagEquals(sXmlTagRecord))
				{
					clear();
					
					iStat = vx.next();				
					while(iStat<=E_TB_OK && !vx.tagEquals("/"+sXmlTagRecord))
					{
						vx.nextData();						
						putField(vx.tag(), vx.tagData());
						iStat = vx.next();				
					}
					
					if(iAutoIx>=0)
					{
						putField(iAutoIx, iAutoIncr++);
					}
					append(true);					
					iStat = vx.next();
				}
			}
		} else
		  iStat = E_TB_BADTAG_XML;
		  
		
		return iStat;
	}
	
	private int maketabledata(String sXmlData)
	{
		return maketabledata(sXmlData, "tabledata", "record");
	}
	
	/**
	 * Sets both the capacity and the used count to iRowsDim over a fresh space-filled buffer, and
	 * leaves no row positioned.
	 */
	private void erasetabledata(int iRowsDim)
	{
		m_iRowsUsed = iRowsDim;
		m_iRowsDim = iRowsDim;
		m_DataEntry = makeBuffer(m_iRowsDim * m_vTableDesc.getRecordLen());
		m_iRowCurrent = 0;
	}

	
/**
 * to encrypt table data in memory
 * @param sKey
 * @return
 */
	public int encrypttabledata(String sKey)
	{
		// Encrypts every used in-memory record in place with encrypt255 and sKey, staging each one
		// through m_BufferOut, so afterwards the output buffer holds the last record.
		int iStat = E_TB_OK;
		int iLen = m_vTableDesc.getRecordLen();
	
		// Forces CR LF line endings for later saves.
		m_delimiter = 2;		
		
		vCrypt cr = new vCrypt();
				
		for(int ix=0; ix<m_iRowsUsed; ix++)
		{		
			int iPos = ix * iLen ;
			try
			{
				System.arraycopy(m_DataEntry, iPos, m_BufferOut, 0, iLen);
				cr.encrypt255(sKey, m_BufferOut);
				System.arraycopy(m_BufferOut, 0, m_DataEntry, iPos, iLen);
			} catch(StringIndexOutOfBoundsException e)
			{
				iStat = E_TB_CURRENTOOR;
			}		
		}
		
		return iStat;
	}	
	
/**
 * save table data from memory
 * @return
 */
	private int savetabledata()
	{
		return savetabledata(false, m_sNameData);
	}
	/**
	 * 
	 * @return
	 */
	private int savetabledata(boolean bMaySaveInmem, String sTableDataName)
	{
		int iStat = E_TB_OK;

		// bMaySaveInmem lets saveas write tables flagged FLAG_TABLE_INMEM_ONLY, which save skips.
		if(bMaySaveInmem || ((m_iFlags & FLAG_TABLE_INMEM_ONLY) != FLAG_TABLE_INMEM_ONLY))
		{
			int iLen = m_vTableDesc.getRecordLen();

			RandomAccessFile out = null;
			try
			{
				// Opened in read-write mode, which creates the file when it is missing; any IO
				// error yields E_TB_BADSAVE.
				out = new RandomAccessFile(m_sPath + sTableDataName, "rw");

				// Writes the layout initrandom reads: the decimal count, a line ending, then each
				// record followed by a line ending. Two 4-byte records with LF take 1 + 1 + 2 × 5
				// = 12 bytes.
				String sBuf = (new Integer(m_iRowsUsed)).toString();
				out.writeBytes(sBuf);
				if(m_delimiter==2)
					out.writeByte((char)13);				
				out.writeByte((char)10);							
			
				for(int ix=0; ix<m_iRowsUsed; ix++)
				{		
					int iPos = ix * iLen ;
					try
					{
						out.write(m_DataEntry, iPos, iLen);
						
						if(m_delimiter==2)
							out.writeByte((char)13);				
						out.writeByte((char)10);
					} catch(StringIndexOutOfBoundsException e)
					{
						iStat = E_TB_CURRENTOOR;
					}		
				}

			}catch(IOException e)
			{
				iStat = E_TB_BADSAVE;
			}
			finally
			{
				if(out != null)
					try
					{
						out.close();
					} catch(IOException e2)
					{};
			}
		}
		
		return iStat;
	}	


	

/**
 * to get the current record
 * @param iRowCur
 * @return
 */
	protected int currec(int iRowCur)
	{
		// Maps a 1-based row to a 0-based record index. With FLAG_REVERSE_ORDER row 1 is the last
		// record: with 5 rows used, row 1 maps to 4 and row 5 to 0. Otherwise row 1 maps to 0.
		if((m_iFlags & FLAG_REVERSE_ORDER) == FLAG_REVERSE_ORDER)
			return m_iRowsUsed - iRowCur;
		else
			return iRowCur-1;
	}

/**
 * EXEC a command to the table data in memory only
 * @param iDim
 * @param sCmdBuf
 * @param sOrder
 * @param sProgPath
 * @param sDataPath
 */
	public void execcommand(int iDim, String sCmdBuf, String sOrder, String sProgPath, String sDataPath)

	{
		// sCmdBuf is split on commas into a command, arg1 and arg2; only dirlist is handled, and
		// it replaces the in-memory rows with file names.
		String sCmd = "";
		String sArg1 = null;
		String sArg2 = null;

		if(sCmdBuf != null)
		{
			int i = 0;
			StringTokenizer st = new StringTokenizer(sCmdBuf, ",");
			while(st.hasMoreTokens())
			{
				String sBuf = st.nextToken(",");
				switch(i)
				{
				case 0: sCmd = new String(sBuf); break;
				case 1: sArg1 = new String(sBuf); break;
				case 2: sArg2 = new String(sBuf); break;
				}
				i++;
			}

			if(sCmd.equalsIgnoreCase("dirlist"))
			{
				m_iRowCurrent = 0;
				m_iRowsUsed = 0;	//init
				// A non-positive iDim gives room for 100 names, and append(true) grows past that.
				if(iDim<=0)
					m_iRowsDim = 100;
				else
					m_iRowsDim = iDim;
				m_DataEntry = makeBuffer(m_iRowsDim * m_vTableDesc.getRecordLen());
				
				// Names go to the field called FILE, so the description needs such a field.
				int iFieldNo = m_vTableDesc.getFieldNo("FILE");

				boolean bOK = true;
				
				String sPath = new String(sProgPath + sArg1);
				sPath = sPath.replace('/', File.separatorChar); 

				File Dir = new File(sPath);
				File[] List = Dir.listFiles();
				
		        // Newest first by date is the default and unknown order strings keep it; none
		        // leaves the order that listFiles returns.
		        int iOrder = 6;
		        if(sOrder != null)
				{
		        	//date, descending
			        if(sOrder.compareTo("date90")==0)
	
			        	iOrder = 6;
	
			        //date, ascending
			        if(sOrder.compareTo("date09")==0)
			        	iOrder = 5;

			        else if(sOrder.compareTo("zA")==0)
			        	iOrder = 4;
			        
			        else if(sOrder.compareTo("ZA")==0)
			        	iOrder = 3;
			        
			        else if(sOrder.compareTo("Az")==0)
			        	iOrder = 2;

			        else if(sOrder.compareTo("AZ")==0)
			        	iOrder = 1;

			        else if(sOrder.compareTo("none")==0)
			        	iOrder = 0;
				}
				
				// listFiles returns null when the path is not a readable directory, which leaves
				// the table empty.
				if(List != null)
				{
					switch(iOrder)
					{
					case 1: Arrays.sort(List, AZ_COMPARE); break;
					case 2: Arrays.sort(List, Az_COMPARE); break;
					case 3: Arrays.sort(List, ZA_COMPARE); break;
					case 4: Arrays.sort(List, zA_COMPARE); break;
					case 5: Arrays.sort(List, DATE_COMPARE09); break;
					case 6: Arrays.sort(List, DATE_COMPARE90); break;
					//default: equal as none
					}
				}
				
		        if(List != null)
		        {					
					for(i=0; i<List.length; i++)
					{
						bOK = true;

						//with sArg2 given, at least one ';' separated token is required
						if(sArg2 != null)
						{
							bOK = false;
							StringTokenizer stw = new StringTokenizer(sArg2, ";");
							while(stw.hasMoreTokens())
							{
								stw.nextToken(";");
								bOK = true;
							}
						}
						
						if(bOK)
							bOK = List[i].isFile();

						if(bOK)
						{
							clear();
							putField(iFieldNo, List[i].getName());
							append(true);
						}
					}
		        }
			}
		}
	}

/**
 * set conditions
 * 
 * @param iFieldCount
 * @param iFieldArr
 * @param iMode
 * @param iOp
 * @param sValue
 */
	public void setConditions(int iFieldCount, int[] iFieldArr, int iMode, int iOp, String sValue)	
	{
		// The first condition allocates the array and turns selection on; conditions beyond
		// MAX_CONDITIONS are dropped without notice.
		if(m_iConditionCount == 0)
		{
			m_Conditions = new vConditionAdd[MAX_CONDITIONS];
			m_bSelect = true;
		}
		
		if(m_iConditionCount < MAX_CONDITIONS)
		{
			m_Conditions[m_iConditionCount++] = new vConditionAdd(iFieldCount, iFieldArr, iMode, iOp, sValue);
		}
	}

	/**
	 * open a table binary file
	 * @return error value
	 */
	private int openrandom()
	{
		// Mode rw creates a missing file, so E_TB_NEXIST comes back only when opening throws; an
		// empty new file then gives E_TB_IOERROR on the first read in initrandom.
		int iRet = E_TB_NEXIST;
		
		try
		{
			m_RFile = new RandomAccessFile(m_sPath + m_sNameData, "rw");
			m_isOpen = true;
			iRet = E_TB_OK;
		}
		catch (IOException ioe)
		{
			System.err.println("IOException:openrandom: " + ioe);
		}
		catch (IllegalArgumentException iae)
		{
			System.err.println("IllegalArgumentException:openrandom: " + iae);
		}		catch (SecurityException se1)
		{
			System.err.println("SecurityException:openrandom: " + se1);
		}
		return iRet;
	}	
	
	/**
	 * Parses the header line: leading digits give the record count and any other bytes up to CR or
	 * LF are skipped. For example, 25, three spaces and CR LF give count 25, delimiter 2 and start
	 * offset 7.
	 */
	private int initrandom()
	{
		int iRet = E_TB_IOERROR;			
		int iRecNos = 0;
		
		try
		{
			m_RFile.seek(0);
			byte ch = m_RFile.readByte();

			while(ch >= '0' && ch<='9')
			{
				iRecNos *= 10;
				iRecNos += (ch-'0');
				ch = m_RFile.readByte();
			}
			
			if(ch != 13 && ch!= 10)
				while(true)			
			{
				if(ch == 13 || ch==10)
					break;
				ch = m_RFile.readByte();
			}
			m_delimiter = 1;
			// After a CR, the next byte is consumed as the LF without being checked.
			if(ch == 13)
			{
				ch = m_RFile.readByte();
				m_delimiter++;
			}
			
			m_startoffset = m_RFile.getFilePointer();
			
			// The capacity starts equal to the record count in the file.
			m_iRowsUsed = iRecNos;
			m_iRowsDim = iRecNos;
			iRet = E_TB_OK;
		}
		catch (IOException ioe)
		{
			System.err.println("IOException:initrandom: "+ ioe + " name:"+m_sName);
		}
		return iRet;
	}
	
	/**
	 * Rewrites the count at the start of the file and pads it with spaces to the old header width,
	 * capped at RECORDCOUNTSPACE, so records keep their offsets. With a header of 25, three spaces
	 * and CR LF, count 26 is written as 26 plus three spaces.
	 */
	private int updaterandomcounter()
	{
		int iRet = E_TB_IOERROR;
			
		try
		{
			m_RFile.seek(0);
			String sBuf = new String((new Integer(m_iRowsUsed)).toString());
			
			int iLen = sBuf.length();
			int ix = 0;
			while (iLen-->0)
				m_RFile.writeByte((char)sBuf.charAt(ix++));
			
			while(ix < RECORDCOUNTSPACE && ix < m_startoffset-m_delimiter)
			{
				m_RFile.writeByte(' ');
				ix++;
			}
			iRet = E_TB_OK;
		}
		catch (IOException ioe)
		{
			System.err.println("IOException:updaterandomcounter: " + ioe);
		}
		return iRet;
	}

		
	
	/**
	 * Reads one record into m_BufferIn at m_startoffset + iCur × (length + m_delimiter); with
	 * length 10, CR LF and start 7, record 3 is at 7 + 36 = 43. It then decrypts with CRYPTKEY
	 * when FLAG_CRYPT is set.
	 */
	private int readrandomrecord(int iCur)
	{
		int iRet = E_TB_IOERROR;
		int iLen = m_vTableDesc.getRecordLen();
		
		int iPos = iCur * (m_delimiter + iLen);
		 
		try
		{
			m_RFile.seek(m_startoffset + iPos);
			m_RFile.read(m_BufferIn);
			m_RFile.skipBytes(m_delimiter);
			
			if((m_iFlags & FLAG_CRYPT) == FLAG_CRYPT)
			{
				vCrypt cr = new vCrypt();
				cr.decrypt127(CRYPTKEY, m_BufferIn);
			}
			iRet = E_TB_OK;
		}
		catch (IOException ioe)
		{
			System.err.println("IOException:readrandomrecord: " + ioe);
		}
		return iRet;
	}

	
	/**
	 * Writes m_BufferOut and the line ending at record iCur; with FLAG_CRYPT an encrypted clone is
	 * written, so m_BufferOut stays readable for the caller.
	 */
	private int updaterandomrecord(int iCur)
	{
		int iRet = E_TB_IOERROR;
		int iLen = m_vTableDesc.getRecordLen();
		int iPos = iCur * (m_delimiter + iLen);

		try {			
			m_RFile.seek(m_startoffset + iPos);
			
			byte[] yOut = m_BufferOut;
			if((m_iFlags & FLAG_CRYPT) == FLAG_CRYPT)
			{
				vCrypt cr = new vCrypt();
				yOut = m_BufferOut.clone();
				cr.encrypt127(CRYPTKEY, yOut);
			}
			m_RFile.write(yOut, 0, iLen);
			if(m_delimiter==2)
				m_RFile.writeByte((char)13);				
			m_RFile.writeByte((char)10);

		    		    
			iRet = E_TB_OK;
		}
		catch (IOException ioe)
		{
			System.err.println("IOException:updaterandomrecord: " + ioe);
		}
		return iRet;
	}	

	/**
	 * Leaves m_iRowsUsed and the header unchanged, so moverandomforward can add spare slots before
	 * shifting records.
	 */
	private int appendrandomrecord_nocountup()
	{
		// the record after the last one is written the same way as an update
		return updaterandomrecord(m_iRowsUsed);
	}			

	
	/**
	 * Writes the slot after the last record, then counts it and rewrites the header; an error
	 * while writing the header is not passed on.
	 */
	private int appendrandomrecord()
	{
		int iRet = appendrandomrecord_nocountup();
		if(iRet == E_TB_OK)
		{
			m_iRowsUsed++;
			updaterandomcounter();
		}		
		return iRet;
	}
	
	
	/**
	 * Closes a gap by copying the records from iRecordMoveFrom onward iStep slots lower, in
	 * ascending order so no source is overwritten before it is read, then lowers the count. With 5
	 * records, from 2 and step 1, records 2, 3 and 4 move to 1, 2 and 3, and m_iRowsUsed becomes
	 * 4.
	 */
	private int moverandombackward(int iRecordMoveFrom, int iStep)
	{
		int iStat = E_TB_OK;
		
		if(iRecordMoveFrom-iStep<0)
			iStat = E_TB_CURRENTOOR;
		else
		{
			int iRec = iRecordMoveFrom;
			while(iStat==E_TB_OK && iRec<m_iRowsUsed)
			{
				iStat = readrandomrecord(iRec);
				if(iStat==E_TB_OK)
				{
					System.arraycopy(m_BufferIn, 0, m_BufferOut, 0, m_iBufferSize);
					iStat = updaterandomrecord(iRec-iStep);
				}
				iRec++;
			}
			// clear() blanks m_BufferOut, so the following writes store space-filled records over
			// the freed slots and the caller's output buffer is lost.
			clear();
			iRec -= iStep;
			while(iStat==E_TB_OK && iRec<=m_iRowsUsed)
			{
				iStat = updaterandomrecord(iRec);
				iRec++;
			}
			m_iRowsUsed -= iStep;
		}
		return iStat;
	}


	/**
	 * Opens a gap of iStep records at iRecordMoveFrom. It writes blank slots past the end, copies
	 * records iStep higher starting from the last so none is overwritten unread, then blanks the
	 * gap. With 4 records, from 1 and step 1, records 3, 2 and 1 move to 4, 3 and 2, and the count
	 * becomes 5.
	 */
	private int moverandomforward(int iRecordMoveFrom, int iStep)
	{
		int iStat = E_TB_OK;
		// A position at or past the end returns E_TB_CURRENTOOR, which insertrandomrecord turns
		// into an append.
		if(iRecordMoveFrom>=m_iRowsUsed)
			iStat = E_TB_CURRENTOOR;
		else
		{
			clear();
			int iRec = 0;
			while(iStat==E_TB_OK && iRec<iStep)
			{
				iStat = appendrandomrecord_nocountup();
				iRec++;
			}
			iRec = m_iRowsUsed-1;
			while(iStat==E_TB_OK && iRec>=iRecordMoveFrom)
			{
				iStat = readrandomrecord(iRec);
				if(iStat==E_TB_OK)
				{
					System.arraycopy(m_BufferIn, 0, m_BufferOut, 0, m_iBufferSize);
					iStat = updaterandomrecord(iRec+iStep);
				}
				iRec--;
			}
			clear();
			iRec++;
			while(iStat==E_TB_OK && iRec<iRecordMoveFrom+iStep)
			{
				iStat = updaterandomrecord(iRec);
				iRec++;
			}
			m_iRowsUsed += iStep;
			m_iRowsDim += iStep;
		}
		return iStat;
	}


	/**
	 * Saves m_BufferOut first because moverandomforward clears it, then writes the saved record
	 * into the opened gap and updates the header count.
	 */
	private int insertrandomrecord(int iRecord)
	{
		byte[] yTmpBuf = new byte[m_iBufferSize];

		System.arraycopy(m_BufferOut, 0, yTmpBuf, 0, m_iBufferSize);
		
		// In reverse order the index moves one up, so the new record lands at the requested
		// displayed row once the count grows. With 3 records, row 1 gives index 2, moved to 3,
		// which equals the count and is appended; with 4 records, row 1 then maps to index 3.
		if((m_iFlags & FLAG_REVERSE_ORDER) == FLAG_REVERSE_ORDER)
		{
			iRecord++;
		}
						
		int iRet = moverandomforward(iRecord, 1);
		if(iRet == E_TB_OK)
		{		
			System.arraycopy(yTmpBuf, 0, m_BufferOut, 0, m_iBufferSize);
			iRet = updaterandomrecord(iRecord);
			if(iRet == E_TB_OK)
				iRet = updaterandomcounter();
		} else if(iRet == E_TB_CURRENTOOR && iRecord==m_iRowsUsed)
		{
			iRet = appendrandomrecord();
		}
		return iRet;
	}		
			

	
	private int deleterandomrecord(int iRecord)
	{
		// Shifts every record after iRecord one slot down and rewrites the header.
		int iRet = moverandombackward(iRecord+1, 1);
		if(iRet == E_TB_OK)
			iRet = updaterandomcounter();		
		return iRet;
	}	
	
	private void closerandom()
	{
		try
		{
			m_RFile.close();
			m_isOpen = false;
		}
		catch (IOException ioe)
		{
			System.err.println("IOException:closerandom: " + ioe);
		}
	}
	
	public int read()
	{
		
		int iRet = E_TB_OK;
		// Only rows 1 to m_iRowsUsed are readable; row 0, as after construction or on an empty
		// table, gives E_TB_CURRENTOOR.
		if(m_iRowCurrent>0 && m_iRowCurrent <= m_iRowsUsed)
		{
			int iCur = currec(m_iRowCurrent);
			
			if(isRandom())
			{
				iRet = readrandomrecord(iCur);				
			} else
			{			
				int iLen = m_vTableDesc.getRecordLen();
				int iPos = iCur * iLen;
				System.arraycopy(m_DataEntry, iPos, m_BufferIn, 0, iLen);
			}
			
			if(iRet == E_TB_OK)
			{
				// Copying into m_BufferOut as well lets a caller change a few fields and call
				// update without rebuilding the rest of the record.
				System.arraycopy(m_BufferIn, 0, m_BufferOut, 0, m_iBufferSize);			
				
			}
		} else
			iRet = E_TB_CURRENTOOR;
		return iRet;
	}

	 public int getRecordNumber()
	 {
		 return m_iRowCurrent;
	 }

	 public int setRecordNumber(int iRecNo)
	 {
		 // Out-of-range numbers are ignored; the return value is the row in effect afterwards.
		 if(iRecNo>0 && iRecNo<=this.m_iRowsUsed)
			 m_iRowCurrent = iRecNo;
		 return m_iRowCurrent;
	 }
	 

	 
	 public int getRecordsUsed()
	 {
		 return m_iRowsUsed;
	 }
	 
	 public int getRecordsMax()
	 {
		 return m_iRowsDim;
	 }
	 
	
	 /**
	  * Sets the count directly, without resizing anything or touching the file.
	  */
	 public void setRecordsUsed(int iUsed)
	 {
		 m_iRowsUsed = iUsed;
	 }	
	 
	 /**
	  * Blanks both buffers to spaces; unlike clear_out, it also drops the record last read.
	  */
	 public int clear()
	 {
		byte[] yBuf = makeBuffer(m_iBufferSize);
			
		System.arraycopy(yBuf, 0, m_BufferIn, 0, m_iBufferSize);
		System.arraycopy(yBuf, 0, m_BufferOut, 0, m_iBufferSize);			
		
		return E_TB_OK;
	}

	public int clear_out()
	{
		byte[] yBuf = makeBuffer(m_iBufferSize);
		System.arraycopy(yBuf, 0, m_BufferOut, 0, m_iBufferSize);		
		return E_TB_OK;
	}	
	 public int first()
	 {
		 m_iRowCurrent = 1;
		 return read();		 
	 }

	 /**
	  * With conditions set, moves on from row 1 to the first matching row, or ends with
	  * E_TB_CURRENTOOR when no row matches.
	  */
	 public int firstwc()
	 {
		 int iStat = first();
		 if(m_bSelect)
		 {
			 while(iStat==E_TB_OK && !SelectIsOK())
				 iStat = next();
		 }

		 return iStat;
	 }	 


	 public int last()
	 {
		 // On an empty table the row becomes 0 and read returns E_TB_CURRENTOOR.
		 m_iRowCurrent = m_iRowsUsed;
		 return read();
	 }
	 
	 public int prev()
	 {
		 int iStat;
		 // At row 1 the row does not move; next behaves the same way at the last row.
		 if(m_iRowCurrent > 1)
		 {
				 m_iRowCurrent--;
			 iStat = read();
		 } else
			 iStat = E_TB_CURRENTOOR;

		 return iStat;
	 }

	public int prevwc()
	{
		int iStat = prev();
		if(m_bSelect)
		{
			while(iStat==E_TB_OK && !SelectIsOK())
				iStat = prev();
		}

		return iStat;
	}	 
	
	
	 public int next()
	 {
		 int iStat;
		 if(m_iRowCurrent < m_iRowsUsed)
		 {
				 m_iRowCurrent++;
			 iStat = read();
		 } else
			 iStat = E_TB_CURRENTOOR;

		 return iStat;
	 }
	 
	public int nextwc()
	{
		int iStat = next();
		if(m_bSelect)
		{
			while(iStat == E_TB_OK && !SelectIsOK())
				iStat = next();
		}
		return iStat;
	}	
	
  /**
   * Expands the tablesize with n records
   * @param iCount number of records
   * @return error value
   */
	public int expand(int iCount)
	{
		// Only raises the capacity counter; append and insert grow m_DataEntry one record at a
		// time when needed.
		m_iRowsDim += iCount ;
		return E_TB_OK;
	}

/**
 * write the output buffer to the current record
 * 
 * @return
 */
	public int update()
	{
		return update(m_iRowCurrent);
	}

	/**
	 *  write the output buffer to a specific record
	 *  
	 * @param iRowCur
	 * @return
	 */
	public synchronized int update(int iRowCur)
	{
		int iRet = E_TB_OK;
		
		// Rows outside 1 to m_iRowsUsed give E_TB_CURRENTOOR, and an output buffer whose length
		// differs from the record length gives E_TB_BADBUFOUT.
		if(iRowCur>0 && iRowCur<=m_iRowsUsed)
		{
			int iLen = m_vTableDesc.getRecordLen();
			int iCur = currec(iRowCur);
			
			if(iLen!=m_BufferOut.length)
				iRet = E_TB_BADBUFOUT;
			else if(isRandom())
			{
				iRet = updaterandomrecord(iCur);				
			}
			else
			{							
				int iPos = iCur * iLen;
				try
				{
					System.arraycopy(m_BufferOut, 0, m_DataEntry, iPos, iLen);
				}
				catch(StringIndexOutOfBoundsException e)
				{
					iRet = E_TB_BADBUFOUT;
				}
			}
		} else
			iRet = E_TB_CURRENTOOR; 
		
		return iRet;
	}


	 public synchronized int append()
	 {
		int iRet = E_TB_OK;
		int iLen = this.m_vTableDesc.getRecordLen();

	
		// Random tables append straight to the file without a capacity check.
		if(isRandom())
		{
			iRet = appendrandomrecord();
			
		}
		else
		{			
			// m_iRowsDim limits table data and can exceed the real size of m_DataEntry after
			// expand, so the array grows by one record when the new slot would not fit.
			if(m_iRowsUsed < m_iRowsDim)
			{
				if(iLen!=m_BufferOut.length)
					iRet = E_TB_BADBUFOUT;
				else
				{
					try
					{					
						int iNewPos = m_iRowsUsed * iLen;				
						int iCurPosPlusNew = iNewPos + iLen;
						if(iCurPosPlusNew > m_DataEntry.length)
						{
							byte[] yNew = new byte[m_DataEntry.length + iLen];
							System.arraycopy(m_DataEntry, 0, yNew, 0, m_DataEntry.length);					
							m_DataEntry = yNew;
						}
						System.arraycopy(m_BufferOut, 0, m_DataEntry, iNewPos, iLen);
						m_iRowsUsed++;
					}
					catch(StringIndexOutOfBoundsException e)
					{
						iRet = E_TB_BADBUFOUT;
					}
				}
			}
			else
				iRet = E_TB_FULL;
		}

		return iRet;
	}

	/**
	 * On E_TB_FULL, raises the capacity by one and retries once, so repeated appends grow the
	 * table one record at a time.
	 */
	public synchronized int append(boolean bExpand)
	{
		int iStat = append();
		if(iStat == E_TB_FULL && bExpand)
		{
			if(expand(1) == E_TB_OK)
				iStat = append();
		}
		return iStat;
	}
	

	/**
	 * iRowCur is a 1-based row mapped through currec; the record from m_BufferOut takes that
	 * position and the later records shift one place.
	 */
	public synchronized int insert(int iRowCur)
	{
		int iRet = E_TB_OK;
		int iCur = currec(iRowCur);
		
		if(isRandom())
		{
			iRet = insertrandomrecord(iCur);
		}
		else
		{
		
			if(m_iRowsUsed < m_iRowsDim)
			{
				int iLen = m_vTableDesc.getRecordLen();
				int iPos = iCur * iLen;
			
				if(iLen!=m_BufferOut.length)
					iRet = E_TB_BADBUFOUT;
				else
				{
					try
					{
						// Grows the array by one record every time, then moves all bytes from the
						// insert position one record later. System.arraycopy copies overlapping
						// ranges as if through a temporary array, and the slot not carried over is
						// the empty one just added.
						byte[] yNew = new byte[m_DataEntry.length + iLen];
						System.arraycopy(m_DataEntry, 0, yNew, 0, m_DataEntry.length);					
						m_DataEntry = yNew;
	
						//0-index buffer
						System.arraycopy(m_DataEntry, iPos, m_DataEntry, iPos+iLen, m_DataEntry.length-(iPos+iLen));					
						System.arraycopy(m_BufferOut, 0, m_DataEntry, iPos, iLen);
						
						m_iRowsUsed++;
					}
					catch(StringIndexOutOfBoundsException e)
					{
						iRet = E_TB_BADBUFOUT;
					}
				}
			}
			else
				iRet = E_TB_FULL;
		}		
		return iRet;
	}

	
	public synchronized int insert(int iRowCur, boolean bExpand)
	{
		int iStat = insert(iRowCur);
		if(iStat == E_TB_FULL && bExpand)
		{
			if(expand(1) == E_TB_OK)
				iStat = insert(iRowCur);
		}
		return iStat;		
	}

	/**
	 * Inserts at the current row, growing the capacity when the table is full.
	 */
	public synchronized int insert(boolean bExpand)
	{
		return insert(m_iRowCurrent, bExpand);
	}
	
	public synchronized int insert()
	{
		return insert(m_iRowCurrent);
	}	
	
	public int delete()
	{
		return delete(m_iRowCurrent);
	}

	/**
	 * Random tables shift later records down in the file. Table data shifts down one record in
	 * memory, leaving the old last record's bytes past m_iRowsUsed.
	 */
	public synchronized int delete(int iRowCur)
	{
		int iRet = E_TB_OK;
		int iCur = currec(iRowCur);
		
		if(isRandom())
		{
			iRet = deleterandomrecord(iCur);
		}
		else
		{
		
			if(iRowCur>0 && iRowCur <= m_iRowsUsed)
			{
				int iLen = m_vTableDesc.getRecordLen();
				int iPos = iCur * iLen;
				iRet = E_TB_CURRENTOOR;
				try
				{
					int iEnd = m_DataEntry.length;
					System.arraycopy(m_DataEntry, iPos+iLen, m_DataEntry, iPos, iEnd-(iPos+iLen) );
					m_iRowsUsed--;
					iRet = E_TB_OK;
					
				}
				catch(StringIndexOutOfBoundsException e)
				{
					
				}
			}
			else
				iRet = E_TB_CURRENTOOR;
		}		
		
		return iRet;    
	}

  /**
   * copy the current record to the table sName2
   * @param sName2 
   * @return
   */
	public int move2(String sName2)
	{
		// Copies the current record, as held in the buffer that getFieldRaw reads, to another
		// table in the same path by matching field names. Returns 2 when the name leaves the path
		// or the target fails to open, and 0 otherwise, even if the copy threw.
		synchronized(this)
		{
			if(!isInsidePath(sName2))
				return 2;
			// Opened with flags 0 and this table's charset; the target's own description decides
			// which fields it has.
			vTable tbMove2 = new vTable(this.m_sPath, sName2, 0, m_sCharset);
			if(tbMove2==null)
				return 1;
			else if(tbMove2.open(0) != E_TB_OK)
				return 2;
			else
			{
				try
				{
					synchronized(this)
					{
						tbMove2.clear();			
				
						//copy fields from table to a compatible table ...
						vTableDesc descNew = tbMove2.getTableDesc();
						vTableDesc descOld = this.getTableDesc();						
						int iFieldCount = descNew.getFieldCount();
				
						for(int ix=0; ix<iFieldCount; ix++)		
						{
							// Target fields missing from this table stay blank. Both sides use
							// ISO-8859-1, which maps bytes one to one, so field bytes pass
							// unchanged whatever the table charsets are.
							int iFieldNo = descOld.getFieldNo(descNew.getFieldName(ix));
							if(iFieldNo >= 0)
								tbMove2.putField(ix, getFieldRaw(iFieldNo), "iso-8859-1");
						}
						
						tbMove2.append(true);
						// A table-type target is saved at once, because its append only changed
						// memory.
						if(tbMove2.isTable())
							tbMove2.save();
					}
				} catch (Exception e)
				{
					System.err.println("move2 " + e);
				}

				tbMove2.close();
				return 0;
			}
		}
	}

/**
 *  check if a value already exists in a field of this table
 *  
 * @param sFieldName
 * @param sFieldData
 * @return
 */

	public int dupcheck(String sFieldName, String sFieldData)
	{
		int iRet = E_TB_OK;
				
		// Opens a second instance of this table from its file, so rows held only in this
		// instance's memory are not seen, and compares without regard to case. Returns E_TB_DUPL
		// on a match, E_TB_OK if none, 2 if the open fails and 3 for an unknown field name.
		vTable tbx = new vTable(this.m_sPath, this.m_sName, 0, this.m_sCharset);
		if(tbx==null)
			iRet= 1;
		else if(tbx.open(0) != E_TB_OK)	
			iRet= 2;
		else
		{
			try
			{
				vTableDesc descx = tbx.getTableDesc();
				int iFieldNo = descx.getFieldNo(sFieldName);
				if(iFieldNo>=0)
				{
					int iStat = tbx.first();
					// first and next return E_TB_CURRENTOOR at the end, which ends the loop, so an
					// empty table never matches.
					while(iStat == E_TB_OK)
					{
						String data = tbx.getField(iFieldNo);
						if(data.toLowerCase().equals(sFieldData.toLowerCase()))
						{
							iRet = E_TB_DUPL;
							break;
						}
						iStat = tbx.next();
					}
				}
				else
					iRet= 3; //fieldname not found in table
			} catch (Exception e)
			{
				System.err.println("dupcheck " + e);
			}
	
			tbx.close();
		}
		
		return iRet;
	}

	

	  /**
	   * run a table command given as "prefix.file.command,par1,par2"
	   *  
	   * @param sCurFile
	   * @param bPreAction
	   * @param sCmdBuf
	   * @param iCount
	   * @param hData
	   * @return
	   */
	public int action(String sCurFile, boolean bPreAction, String sCmdBuf, int iCount, Hashtable hData)
	{
		int iStat;
		String sBuf;
		String sPrefix="";
		String sFile="";
		String sCmd="";
		String sBuf2="";
		String sPar2="";
		int iPar1=0;
		
		// sCmdBuf has the form command part, par1, par2, separated by commas, and the command part
		// is prefix.file.command. par1 must parse as an int or a NumberFormatException propagates.
		// A null sCmdBuf just moves to the first matching row.
		if(sCmdBuf != null)
		{
			int i = 0;
			StringTokenizer st = new StringTokenizer(sCmdBuf, ",");
			while(st.hasMoreTokens())
			{
				sBuf = st.nextToken(",");
				switch(i)
				{
				case 0: sBuf2 = sBuf; break;
				case 1: iPar1 = Integer.parseInt(sBuf); break;
				case 2: sPar2 = sBuf; break;
				}
				i++;
			}
			
			i = 0;
			st = new StringTokenizer(sBuf2, ".");
			while(st.hasMoreTokens())
			{
				sBuf = st.nextToken(".");
				switch(i)
				{
				case 0: sPrefix = sBuf; break;
				case 1: sFile = sBuf; break;
				case 2: sCmd = sBuf; break;
				}
				i++;
			}
			
			// Short forms: a single word is a command on sCurFile and two words are file.command,
			// both given the vtb prefix; next acts on sCurFile and news.next on news.
			if(sCmd.equals("") && sFile.equals(""))
			{
				sCmd = new String(sPrefix);
				sFile = new String(sCurFile);				
				sPrefix = "vtb";
			} else if(sCmd.equals(""))
			{
				sCmd = new String(sFile);
				sFile = new String(sPrefix);				
				sPrefix = "vtb";
			}
			
			
			// Commands for another prefix or another file return -1 and change nothing.
			if(!sPrefix.equals("vtb"))
				return -1;
			
			if(!sFile.equals(sCurFile))
				return -1;

			// Verify command and parameter
			if(bPreAction)
			{
				// A single-record table never grows past one row: update, insert and append all
				// become append while it is empty and update afterwards.
				if((m_iFlags & FLAG_SINGLE_RECORD ) == FLAG_SINGLE_RECORD)
				{
					if(sCmd.equals("update"))
					{
						sCmd = (m_iRowsUsed == 0 ? "append" : "update");
					}
					else if(sCmd.equals("insert"))
					{
						sCmd = (m_iRowsUsed == 0 ? "append" : "update");
					}
					else if(sCmd.equals("append"))
					{
						sCmd = (m_iRowsUsed == 0 ? "append" : "update");
					}
				}
				// delete, move and update need hData and a readable target row. iPar1 selects the
				// row, otherwise the current row is used, and a failed read returns its code
				// before anything changes.
				if(sCmd.equals("delete") || sCmd.equals("move"))
				{
					if(hData == null)
						return -1;
					if(iPar1>0)
						this.m_iRowCurrent = iPar1;
				
					iStat = read();
					if(iStat != E_TB_OK)
						return iStat;
				} else if(sCmd.equals("update"))
				{
					if(hData == null)
						return -1;
					if(iPar1>0)
						this.m_iRowCurrent = iPar1;
				
					iStat = read();
					if(iStat != E_TB_OK)
						return iStat;					
				} else if(sCmd.equals("insert"))
					clear();
				else if(sCmd.equals("append"))				
					clear();



				//All actions except "delete" and "move" ..
				if(!sCmd.equals("delete") && !sCmd.equals("move"))
				{
					//load the fields you need to operate with
					Enumeration ehKey = hData.keys();			
					// Each form value goes through putTableData, so only keys naming this table's
					// fields land in m_BufferOut; for update, the rest of the record just read is
					// kept.
					while(ehKey.hasMoreElements())
					{
						Object o = ehKey.nextElement();
						String sName = new String((String)o);
						String sData = new String((String)hData.get(o));
						putTableData(sName, sData);
					}
				}
				// Table-type changes are saved to the file after each successful write; random
				// tables were already written in place.
				if(sCmd.equals("update"))
				{
					iStat = this.update();
					if(iStat==E_TB_OK && isTable() )
						iStat = savetabledata();
				} //end update ************************************************
				else if(sCmd.equals("append"))
				{
					iStat = E_TB_OK;
					// With par1 1, par2 names the form key whose value must not already occur. The
					// field name is the text after its last $ or dot, so f$vtb.news.title checks
					// field title against hData's value for that whole key.
					if(iPar1==1 && sPar2.length() > 0)
					{
						int iPos = Math.max(sPar2.lastIndexOf('$'), sPar2.lastIndexOf('.'))+1;
						iStat = dupcheck(sPar2.substring(iPos), (String)hData.get(sPar2)); 
					}
					if(iStat != E_TB_DUPL)
					{
						iStat = append(true);
						if(iStat==E_TB_OK && isTable() )
							iStat = savetabledata();
					}
				} //end append ************************************************
				else if(sCmd.equals("insert"))
				{
					if(iPar1>0)
						this.m_iRowCurrent = iPar1;
					
					iStat = this.insert(true);
					if(iStat==E_TB_OK && isTable() )
						iStat = savetabledata();
				} //end insert ************************************************
				else if(sCmd.equals("delete"))
				{
					if(iPar1>0)
						this.m_iRowCurrent = iPar1;

					iStat = this.delete();
					if(iStat==E_TB_OK && isTable() )
						iStat = savetabledata();
				} //end delete ************************************************					
				else if(sCmd.equals("move"))
				{
					if(iPar1>0)
						this.m_iRowCurrent = iPar1;
					
					// move2 returns 0, which equals E_TB_OK, on success, so the row is deleted
					// from this table only after the copy.
					iStat = this.move2(sPar2);
					if(iStat == E_TB_OK)
					{
						iStat = this.delete();
						if(iStat==E_TB_OK && isTable() )
							iStat = savetabledata();
					}
				} //end move ************************************************

				else
					return -1;

			} else
			{	// not a pre-action
				if(sCmd.equals("clear"))
				{
					if(iPar1>0)
						this.m_iRowCurrent = iPar1;
					iStat = clear();
				} 
				else if(sCmd.equals("first"))
				{
					iStat = this.firstwc();
				} 
				else if(sCmd.equals("next"))
				{
					if(iPar1>0)
						m_iRowCurrent = iPar1;
						iStat = this.nextwc();
				} 
				else if(sCmd.equals("previous"))
				{
					if(iPar1>0)
						m_iRowCurrent = iPar1;
					iStat = this.prevwc();
				} 
				else if(sCmd.equals("last"))
				{
					// Starts iCount-1 rows before the end, never below row 1, so a page of iCount
					// rows ends at the last one; 20 rows and iCount 5 start at row 16. With
					// conditions it then steps back to a matching row.
					m_iRowCurrent = this.m_iRowsUsed;
					if(iCount>1)
						m_iRowCurrent -= iCount-1;
					if(m_iRowCurrent<1)
						m_iRowCurrent = 1;
					iStat = read();
					if(m_bSelect)
					{
						 while(iStat==E_TB_OK && !SelectIsOK())
							 iStat = prev();
					}
				} 
				else if(sCmd.equals("read"))
				{
					if(iPar1>0)
					this.m_iRowCurrent = iPar1;
					iStat = this.read();
				} 
				else if(sCmd.equals("readrandom"))
				{
					double r = Math.random();
					if(m_bSelect)
					{
						// Collects the matching row numbers in xlist[1..nx] and picks one with n =
						// (int)(nx * r + 1); nx 4 and r 0.6 give n 3. With no match nx is 0, the
						// row becomes xlist[0], which is 0, and read returns E_TB_CURRENTOOR.
						int[] xlist = new int[m_iRowsUsed+1];
						int nx = 0;
						int iStat1;
						iStat1 = firstwc();
						while(iStat1==E_TB_OK)
						{
		    				nx++;
		    				xlist[nx] = m_iRowCurrent;
		    				iStat1=nextwc();
						}
						int n = (int)(nx*r+1.0);
						m_iRowCurrent = xlist[n<1?1:n>nx?nx:n];
					} else
					{
						// Without conditions every row is equally likely; 10 rows and r 0.37 give
						// row 4.
						int n = (int)(m_iRowsUsed*r+1.0);
						m_iRowCurrent = n<1?1:n>m_iRowsUsed?m_iRowsUsed:n;
					}
					
					iStat = this.read();
				} 
				else if(sCmd.equals("forward"))
				{
					// Starts at the row after iPar1, then skips forward past rows that do not
					// match.
					if(iPar1>0)
						this.m_iRowCurrent = iPar1+1;
					iStat = this.read();
					if(m_bSelect)
					{
						 while(iStat==E_TB_OK && !SelectIsOK())
							 iStat = next();
					}
				} 
				else if(sCmd.equals("backward"))
				{
					if(iPar1>0)
					{
						// Steps back iCount rows from iPar1, or one row when iCount is 0, stopping
						// at row 1, then skips backward past rows that do not match.
						this.m_iRowCurrent = iPar1;
						this.m_iRowCurrent -= iCount>0?iCount:1;
						if(m_iRowCurrent<1)
							m_iRowCurrent = 1;							
					}
					iStat = this.read();
					if(m_bSelect)
					{
						 while(iStat==E_TB_OK && !SelectIsOK())
							 iStat = prev();
					}
				} 
				else if(sCmd.equals("set"))
				{
					if(hData == null)
						return -1;
					// Builds a record from the form values alone without reading the file, then
					// mirrors it into m_BufferIn so getField returns the submitted values.
					clear();
					Enumeration ehKey = hData.keys();			
					while(ehKey.hasMoreElements())
					{
						Object o = ehKey.nextElement();
						String sName = new String((String)o);
						String sData = new String((String)hData.get(o));
						putTableData(sName, sData);
					}
					//load set data into input buffer
					System.arraycopy(this.m_BufferOut, 0, this.m_BufferIn, 0, m_iBufferSize);
					iStat = E_TB_OK;
				}
				else
					return -1;
			}
		}
		else
		{
			iStat = this.firstwc();
		}
		
		return iStat;
	}


	  /**
	   * check the current record against all conditions
	   *  
	   * @return true if all conditions are met
	   */
	boolean SelectIsOK()
	{
		boolean bOK;
		
		// With no conditions every row passes; otherwise the conditions are combined with AND and
		// checking stops at the first failure.
		if(m_iConditionCount == 0)
			bOK = true;
		else
		{
			vConditionCheck vCond = new vConditionCheck();
			
			bOK = true;		
			int iCond = 0;			
			while(iCond<m_iConditionCount && bOK == true)
			{
				bOK = condcheck(vCond, m_Conditions[iCond++]);
			}
		}
		
		return bOK;
	}	

	  /**
	   * run one condition
	   *  
	   * @param vCond
	   * @param vC
	   * @return
	   */
	boolean condcheck(vConditionCheck vCond, vConditionAdd vC)
	{
		// ADVANCED matches once against all listed fields joined, each followed by a NUL
		// character, with both sides lowercased; every other operator passes when any single
		// listed field satisfies the expression.
		if(vC.m_iOp == vCond.ADVANCED)
		{
			// all listed fields joined, '\0' separated
			StringBuffer sBuf = new StringBuffer(this.getTableDesc().getRecordLen()+this.getTableDesc().getFieldCount());
			for(int ix=0; ix<vC.m_iFieldCount; ix++)
			{
				String sValFld = getFieldRaw(vC.m_iFieldArr[ix]);
				if (sValFld != null)
				{
					sBuf.append(sValFld);
					sBuf.append('\0');
				}
			}
			return vCond.advanced(sBuf.toString().toLowerCase(), vC.m_sValue.toLowerCase());			
		} else if(vC.m_iOp == vCond.ENCRYPT0ZX)
		{
			// ENCRYPT0ZX conditions never match here.
			return false;
		} else
		{			
			for(int ix=0; ix < vC.m_iFieldCount; ix++)		
			{
				String sValFld = getFieldRaw(vC.m_iFieldArr[ix]);
				boolean bOK;
				// A negative field number makes getFieldRaw return null, which counts as no match
				// for that field.
				if(sValFld==null)
					bOK = false;
				else
					bOK = vCond.expression(sValFld, vC.m_iMode, vC.m_iOp,
					vC.m_sValue );
				
				if(bOK)
					return true;
			}
		}

		return false;
	}

	
/**
 * putTableData, put data into a specific field if tag contains $..
 * @param sTag
 * @param sData
 */
	public void putTableData(String sTag, String sData)
	{
		// Uses only tags that contain $; the text after the first $ is split on dots the same way
		// action splits its command. For a table named news, x$vtb.news.title, x$news.title and
		// x$title all write field title; other prefixes or tables are ignored.
		if(sTag != null)
		{
			int iPos = sTag.indexOf('$');
			if(iPos>=0)
			{
				String sBuf;
				String sPrefix = "";
				String sFile = "";
				String sField = "";
				
				int i = 0;
				StringTokenizer st = new StringTokenizer(sTag.substring(iPos+1), ".");
				while(st.hasMoreTokens())
				{
					sBuf = st.nextToken(".");
					
					switch(i)
					{
					case 0: sPrefix = sBuf; break;
					case 1: sFile = sBuf; break;
					case 2: sField = sBuf; break;
					}
					i++;
				}

				if(sField.equals("") && sFile.equals(""))
				{
					sField = new String(sPrefix);
					sFile = new String(this.m_sName);			
					sPrefix = "vtb";
				} else if(sField.equals(""))
				{
					sField = new String(sFile);
					sFile = new String(sPrefix);				
					sPrefix = "vtb";
				}
				
				if(sPrefix.equals("vtb") && sFile.equals(this.m_sName))
				{
					putField(sField, sData);
				}
			}						
		}
				
		return ;
	}

	
	
	public String getField(int iFieldNo, String sCharset)
	{
		String sData;

		// A negative field number returns null; a field outside the buffer or an unknown charset
		// returns an empty string.
		if(iFieldNo<0)
			sData=null;
		else
		{
			int iFieldType = m_vTableDesc.getFieldType(iFieldNo);		
			int iPos = m_vTableDesc.getFieldPos(iFieldNo);
			int iLen = m_vTableDesc.getFieldLen(iFieldNo);
			
			try
			{
					byte[] yData = new byte[iLen];
					System.arraycopy(m_bBufIO?this.m_BufferOut:this.m_BufferIn, iPos, yData, 0, iLen);
					String sData1 = new String(yData, sCharset);
					// Numeric fields lose leading and trailing blanks; other fields lose only
					// trailing blanks and control characters, through rrem.
					if(iFieldType == m_vTableDesc.TYPE_NUMERIC)
						sData = sData1.trim(); //strip
					else
						sData = rrem(sData1);
			}catch(StringIndexOutOfBoundsException e)
			{
				sData = "";
			}catch(UnsupportedEncodingException e)
			{
				sData = "";
			}
		}
		
		return sData;
	}
	
	public String getField(int iFieldNo)
	{
		return getField(iFieldNo, m_sCharset);
	}

	
	public String getFieldRaw(int iFieldNo)
	{
		// ISO-8859-1 maps each byte to one char, so the raw string keeps the stored bytes for
		// copying and condition checks.
		return getField(iFieldNo, "iso-8859-1");
	}

	public String getField(String sName)
	{
		return getField( m_vTableDesc.getFieldNo(sName) );
	}

	public String getFieldRaw(String sName)
	{
		return getFieldRaw( m_vTableDesc.getFieldNo(sName) );
	}


	public int getFieldInt(int iFieldNo) 
	{
		int i = 0;
		try
		{
			// Any failure, including a null or non-numeric field, gives 0.
			i = Integer.parseInt(getField(iFieldNo));
		} catch(Exception e) {};
		return i;
	}
	
	public int getFieldInt(String sName) 
	{
		return getFieldInt(m_vTableDesc.getFieldNo(sName));
	}	

	public double getFieldVal(int iFieldNo) 
	{
		Double dv;
		
		try
		{
			String sVal = getField(iFieldNo);
			// Accepts a decimal comma by replacing the first comma with a dot, so 3,50 reads as
			// 3.5; text that cannot be parsed gives 0.
			int iPos = sVal.indexOf(",");
			if(iPos>=0)
				sVal = sVal.substring(0, iPos)+'.'+sVal.substring(iPos+1);
			dv = new Double(sVal );
		}catch(Exception e)
		{
			dv = new Double(0);			
		}
		return dv.doubleValue();
	}	
	
	public double getFieldVal(String sName) 
	{
		return getFieldVal(m_vTableDesc.getFieldNo(sName));
	}


	  /**
	   * returns a Field that has been Decrypted
	   *  
	   * @param iFieldNo
	   * @param sKey
	   * @param sCharset
	   * @return Returns a String if everything went OK
	   */
	public String getFieldDecrypt(int iFieldNo, String sKey, String sCharset)
	{
		String sData;

		if(iFieldNo<0)
			sData=null;
		else
		{
			int iPos = m_vTableDesc.getFieldPos(iFieldNo);
			int iLen = m_vTableDesc.getFieldLen(iFieldNo);
			
			try
			{
					byte[] yData = new byte[iLen];
					// Decrypts a copy of the field bytes with decrypt255 before decoding, so the
					// record buffer keeps the encrypted bytes.
					System.arraycopy(m_bBufIO?this.m_BufferOut:this.m_BufferIn, iPos, yData, 0, iLen);									
					vCrypt cr = new vCrypt();
					cr.decrypt255(sKey,yData);
					String sData1 = new String(yData, sCharset);
					int iFieldType = m_vTableDesc.getFieldType(iFieldNo);		
					if(iFieldType == m_vTableDesc.TYPE_NUMERIC)
						sData = sData1.trim(); //strip
					else
						sData = rrem(sData1);
			}catch(StringIndexOutOfBoundsException e)
			{
				sData = "";
			}catch(UnsupportedEncodingException e)
			{
				sData = "";
			}
		}
		
		return sData;
	}
	/**
	 * Returns a Field that has been Decrypted
	 *  
	 * @param iFieldNo	Fieldnumber
	 * @param sKey
	 * @return Returns a String if everything went OK
	 */
	public String getFieldDecrypt(int iFieldNo, String sKey)
	{
		return getFieldDecrypt(iFieldNo, sKey, m_sCharset);
	}	

	public String getFieldDecrypt(String sName, String sKey, String sCharset)
	{
		return getFieldDecrypt( m_vTableDesc.getFieldNo(sName), sKey, sCharset);
	}

	public String getFieldDecrypt(String sName, String sKey)
	{
		return getFieldDecrypt( m_vTableDesc.getFieldNo(sName), sKey, m_sCharset );
	}

	public void putField(int iFieldNo, String sData, String sCharset)
	{	
		if(iFieldNo>=0)
		{
			int iPos = m_vTableDesc.getFieldPos(iFieldNo);
			int iLen = m_vTableDesc.getFieldLen(iFieldNo);
			// text block field flag
			boolean bTextBlock = m_vTableDesc.getFieldFlagItem(iFieldNo, m_vTableDesc.FLAG_TEXTBLOCK);

			// Text-block fields drop CR and turn each LF into <BR> before encoding, so a CR LF b
			// becomes a<BR>b.
			if(bTextBlock)
			{
				StringBuffer sBuf = new StringBuffer(iLen);
				int ixmax = sData.length();
				for(int ix=0;ix<ixmax;ix++)
				{
					int ch = sData.charAt(ix); 					
					if(ch==13)
						;
					else if(ch==10)
						sBuf.append("<BR>");
					else
						sBuf.append((char)ch);
				}
				sData = sBuf.toString();				
			} 
			

			String s;
			
			// A null charset falls back to the table charset.
			if(sCharset == null)
				s = m_sCharset;
			else
				s = sCharset;
			
			try
			{
				// The encoded bytes are cut to the field length and the rest is padded with
				// spaces; an encoding error is swallowed and leaves the field as it was.
				byte[] yBuf = sData.getBytes(s);
				
				int yLen = yBuf.length;

				if(yLen>iLen)
					yLen=iLen;
				
				for(int ix=0; ix<yLen; ix++)
					m_BufferOut[iPos+ix]=yBuf[ix];				

				for(int ix=yLen; ix<iLen; ix++)
					m_BufferOut[iPos+ix]=' ';				
			}catch(Exception e)
			{
				;
			}
		}		
	}
	
	public void putField(int iFieldNo, String sData)
	{
		putField(iFieldNo, sData, m_sCharset);
	}	
	
	public void putField(String sName, String sData)
	{
		putField(m_vTableDesc.getFieldNo(sName), sData);
	}

	
	public void putField(int iFieldNo, int iData)
	{
		// Stored as decimal text such as -42, then cut to the field length like any string.
		String sData = (new Integer(iData)).toString();
		putField(iFieldNo, sData);
	}

	public void putField(String sName, int iData)
	{
		putField(m_vTableDesc.getFieldNo(sName), iData);
	}	

	public void putField(int iFieldNo, double dData)
	{
		// Uses Double.toString, so 2.5 is stored as 2.5 and 1e7 as 1.0E7.
		String sData = (new Double(dData)).toString();			
		putField(iFieldNo, sData);
	}

	public void putField(String sName, double dData)
	{
		putField(m_vTableDesc.getFieldNo(sName), dData);
	}
	
  /**
   * put field data to a specific field encrypted with your key
   *  
   * @param iFieldNo
   * @param yBuf
   * @param sKey
   */
	public void putFieldEncrypt(int iFieldNo, byte[] yBuf, String sKey)
	{
		// Takes raw bytes, cuts them to the field length and pads them with byte 32, then encrypts
		// the whole field width with encrypt255 and sKey before placing it in m_BufferOut; an
		// error leaves the buffer unchanged.
		if(iFieldNo>=0)
		{
			int iPos = m_vTableDesc.getFieldPos(iFieldNo);
			int iLen = m_vTableDesc.getFieldLen(iFieldNo);
			
			try
			{
				int yLen = yBuf.length;
	
				if(yLen>iLen)
					yLen=iLen;
				
				byte[] yBytes = new byte[iLen];
				for(int ix=0; ix<yLen; ix++)
					yBytes[ix]=yBuf[ix];				

				for(int ix=yLen; ix<iLen; ix++)
					yBytes[ix]=32;	

				vCrypt cr = new vCrypt();
				cr.encrypt255(sKey,yBytes);
				 
				
				System.arraycopy(yBytes, 0, this.m_BufferOut, iPos, iLen );				 				
			}catch(Exception e)
			{
				;
			}
		}
	}	
  /**
   * put field data encrypted to a specific field using fieldname out of your key
   * 
   * @param sName
   * @param yBuf
   * @param sKey
   */	
	public void putFieldEncrypt(String sName, byte[] yBuf, String sKey)
	{
		putFieldEncrypt(m_vTableDesc.getFieldNo(sName), yBuf, sKey);
	}	
	
	
	
	// check that a table name resolves to a file within the table path
	private boolean isInsidePath(String sName)
	{
		try
		{
			// Appending x and taking the parent gives the directory that m_sPath names, whether or
			// not it ends in a separator, so /data/tb/ gives /data/tb. The canonical target must
			// start with that directory plus a separator, so a name that resolves through .. to a
			// sibling such as /data/tbx fails.
			File fBase = new File(m_sPath + "x").getCanonicalFile().getParentFile();
			File fTarget = new File(m_sPath + sName).getCanonicalFile();
			if(fBase == null)
				return false;
			String sBase = fBase.getPath();
			if(!sBase.endsWith(File.separator))
				sBase = sBase + File.separator;
			return fTarget.getPath().startsWith(sBase);
		} catch(IOException e)
		{
			return false;
		}
	}

	// remove trailing blanks and control characters
	private String rrem(String sBuf)
	{
		int len = sBuf.length();
		// Every char up to 32 is stripped from the end, so trailing control characters go along
		// with blanks, while leading ones stay.
		while(len > 0 && sBuf.charAt(len-1) <= 32)
			len--;
		
		return sBuf.substring(0, len);
	}
}
