/*
 * Describes one table field through plain setters and getters: name, id, type, data type,
 * position, lengths, decimals, sign, pack, flag bits, external id and label. The owning vTableDesc
 * supplies the type constants used by setType. The String setters store new String copies and
 * throw on null.
 */
package se.mivetia.Android.Viking.tb;

public class vTableDescItem
{
	private String m_sName;
	private int m_iId;
	private int m_iDataType;
	private int m_iType;
	private int m_iPos;
	private int m_iPLen;
	private int m_iLen;
	private int m_iDec;
	private boolean m_bNeg;
	private int m_iPack;
	private int m_iFlags;
	private String m_sExtId;
	private String m_sLabel;
	vTableDesc vtbDesc;
	
	public vTableDescItem(vTableDesc vtbDesc)
	{
		this.vtbDesc = vtbDesc;
	}
	public void setName(String sName)
	{
		m_sName = new String(sName);
	}
	public void setID(int iId)
	{
		m_iId = iId;
	}
	/**
	 * The match is case-sensitive: "N" is numeric, "L" is logical, and anything else, including
	 * "n", is alpha.
	 */
	public void setType(String sType)
	{
		if(sType.equals("N"))
			m_iType = vtbDesc.TYPE_NUMERIC;
		else if(sType.equals("L"))
			m_iType = vtbDesc.TYPE_LOGICAL;
		else
			m_iType = vtbDesc.TYPE_ALPHA;
	}
	public void setDataType(int iDataType)
	{
		m_iDataType = iDataType;
	}
	public void setPos(int iPos)
	{
		m_iPos = iPos;
	}
	public void setPLen(int iLen)
	{
		m_iPLen = iLen;
	}
	public void setLen(int iLen)
	{
		m_iLen = iLen;
	}
	public void setDec(int iDec)
	{
		m_iDec = iDec;
	}
	public void setNeg(boolean bNeg)
	{
		m_bNeg = bNeg;
	}
	public void setPack(int iPack)
	{
		m_iPack = iPack;
	}
	public void setFlags(int iFlags)
	{
		m_iFlags = iFlags;
	}
	/**
	 * ORs the given bits into the flags, while setFlags replaces them all.
	 */
	public void setFlagItem(int iFlagItem)
	{
		m_iFlags |= iFlagItem;
	}
	public void setExtId(String sExtId)
	{
		m_sExtId = new String(sExtId);
	}
	public void setLabel(String sLabel)
	{
		m_sLabel = new String(sLabel);
	}
	public String getName()
	{
		return(m_sName);
	}
	public int getID()
	{
		return(m_iId);
	}
	public int getType()
	{
		return(m_iType);
	}
	public int getDataType()
	{
		return(m_iDataType);
	}
	public int getPos()
	{
		return(m_iPos);
	}
	public int getPLen()
	{
		return(m_iPLen);
	}
	public int getLen()
	{
		return(m_iLen);
	}
	public int getDec()
	{
		return(m_iDec);
	}
	public boolean getNeg()
	{
		return(m_bNeg);
	}
	public int getPack()
	{
		return(m_iPack);
	}
	public int getFlags()
	{
		return(m_iFlags);
	}
	/**
	 * True only when every bit of iFlagItem is set; for example, flags 0101 tested with 0011 give
	 * false.
	 */
	public boolean getFlagItem(int iFlagItem)
	{
		return((m_iFlags & iFlagItem) == iFlagItem);
	}
	public String getExtId()
	{
		return(m_sExtId);
	}
	public String getLabel()
	{
		return(m_sLabel);
	}
}
