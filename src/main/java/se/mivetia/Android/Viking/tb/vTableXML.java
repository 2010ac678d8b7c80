/*
 * Reads an XML-like string with a forward-only cursor. readTag finds the next '<'...'>' span,
 * stores the tag name and its attribute tokens, and moves m_iPos1 past it; readTagData takes the
 * text up to the next matching "</tag>". Because both share m_iPos1, a tag must be read with
 * first, next or findStartsWith before nextData fetches its content.
 */
package se.mivetia.Android.Viking.tb;

import java.util.StringTokenizer;

public class vTableXML
{
	private String m_sXmlData;
	private String m_sTag;
	private String m_sTagData;
	private int m_iPos1;
	private int m_iOptMax;
	private String []m_sOpt;
	private int m_iOpt;
	/**
	 * Set to 1 when the last tag ended with "/>", so nextData leaves the data empty.
	 */
	int m_iSingleTag;
	
	final int E_ERROR = 1;
	final int E_NOMORETAGS = 2;
	final int E_TAGNOTFOUND = 3;
	
	public vTableXML(String sXmlData)
	{
		m_iPos1 = 0;
		m_iOptMax = 20;
		m_sOpt = new String[m_iOptMax];
		m_iOpt = 0;
		m_sXmlData = sXmlData;
	}

	public int first()
	{
		m_iPos1 = 0;
		return(readTag());
	}

	/**
	 * On a miss m_iPos1 becomes -1, and the next readTag scans from the start because indexOf
	 * treats a negative start as 0.
	 */
	public int findStartsWith(String sTag)
	{
		m_iPos1 = m_sXmlData.indexOf("<" + sTag, m_iPos1);
		return(m_iPos1 >= 0 ? readTag() : E_TAGNOTFOUND);
	}

	public int next()
	{
		return(readTag());
	}
	
	public int nextData()
	{
		return(readTagData());
	}

	public String tag()
	{
		return(m_sTag);
	}
	
	public boolean tagEquals(String sInTag)
	{
		return(m_sTag.equals(sInTag));
	}
	
	public boolean tagStartsWith(String sInTag)
	{
		return(m_sTag.startsWith(sInTag));
	}
	
	public String opt(int ix)
	{
		if(ix < 0 || ix >= m_iOpt)
			return("");
		return(m_sOpt[ix]);
	}

	/**
	 * Returns 0 when the index is out of range or the option is not an integer.
	 */
	public int optInt(int ix)
	{
		try {
			if(ix < 0 || ix >= m_iOpt)
				return(0);
			return(Integer.parseInt(m_sOpt[ix]));
		}
		catch(Exception e) {
		}
		return(0);
	}

	public String tagData()
	{
		return(m_sTagData);
	}

	public int tagDataInt()
	{
		int i = 0;
		
		try {
			i = Integer.parseInt(tagData());
		}
		catch(Exception e) {
		}
		return(i);
	}
	
	private int readTag()
	{
		int iRet = 0;
		int iPos1;
		int iPos2;
		String sBuf;
		
		m_sTagData = "";
		m_iSingleTag = 0;
		iPos1 = m_sXmlData.indexOf('<', m_iPos1);
		iPos2 = m_sXmlData.indexOf('>', iPos1 + 1);
		
		if(iPos1 >= 0 && iPos2 > iPos1) {
			
			/* Check if single tag */
			if((iPos2 - 1) >= 0 && m_sXmlData.substring(iPos2 - 1, iPos2 + 1).equals("/>")) {
				m_iSingleTag = 1;
			}

			sBuf = m_sXmlData.substring(iPos1 + 1, iPos2 - m_iSingleTag);
			m_iOpt = 0;
			StringTokenizer st = new StringTokenizer(sBuf, " \t");
			if(st.hasMoreTokens()) {
				m_sTag = st.nextToken();
			}
			// After the tag name the delimiter becomes "=", and names and values are stored
			// alternately. Example: <f name="A" len="5"> gives opt 0 "name", 1 "A", 2 "len" and 3
			// "5"; every token except the first and last is split at its last space into the
			// previous value and the next name.
			for(;st.hasMoreTokens() && m_iOpt < m_iOptMax;) {
				String sTmp = st.nextToken("=").trim();
				int ix;
				if(st.hasMoreTokens() && m_iOpt > 0) {
					ix = sTmp.lastIndexOf(' ');
					m_sOpt[m_iOpt++] = (UnFnutt(sTmp.substring(0, ix).trim()));
					sTmp = sTmp.substring(ix + 1).trim();
				}
				if(m_iOpt < m_iOptMax)
					m_sOpt[m_iOpt++] = (UnFnutt(sTmp.trim()));
			}
			// The next tag search starts just after '>'.
			m_iPos1 = iPos2 + 1;
		}
		else
			iRet = E_NOMORETAGS;		
		return(iRet);
	}

	private int readTagData()
	{
		int iRet = 0;
		
		if(m_iSingleTag != 0) {
			/*
			 * Do nothing because a single tag do not have any data
			 */
		}
		else {
			int iPos1 = m_iPos1;
			// Takes the first closing tag after the cursor, so content holding a nested tag of the
			// same name ends at the inner close.
			int iPos2 = m_sXmlData.indexOf("</" + m_sTag + ">", iPos1);
			
			if(iPos1 >= 0 && iPos2 >= iPos1) {
				m_sTagData = m_sXmlData.substring(iPos1, iPos2).trim();
				// Adding 3 skips the "</" and ">" around the tag name.
				m_iPos1 = iPos2 + m_sTag.length() + 3;
			}
			else {
				m_sTagData = "";
				iRet = E_NOMORETAGS;
			}
		}
		return(iRet);
	}
	
	/**
	 * Strips one pair of matching quotes: 'x' becomes x, while "x' is left unchanged.
	 */
	private String UnFnutt(String sTmp)
	{
		if((sTmp.startsWith("\"") && sTmp.endsWith("\"")) ||
				(sTmp.startsWith("\'") && sTmp.endsWith("\'")))
			sTmp = sTmp.substring(1, sTmp.length() - 1);
		return(sTmp);
	}
}
