/*
 * Describes one part of an index key: field id, type (1 for "N" in any case, 0 otherwise),
 * position, length and a duplicates flag (1 for "yes" in any case, 0 otherwise).
 */
package se.mivetia.Android.Viking.tb;

public class vTableIndexItemParts
{
	vTableDesc vtbDesc;
	vTableIndexItem vtbIndexItem;
	private String m_sId;
	private int m_iType;
	private int m_iPos;
	private int m_iLen;
	private int m_iDupl;
	
	public vTableIndexItemParts(vTableDesc vtbDesc, vTableIndexItem vtbIndexItem)
	{
		this.vtbDesc = vtbDesc;
		this.vtbIndexItem = vtbIndexItem;
	}
	
	public void setID(String sID)
	{
		m_sId = new String(sID);
	}
	
	public void setType(String sType)
	{
		if(sType.equalsIgnoreCase("N"))
			m_iType = 1;
		else
			m_iType = 0;
	}
	
	public void setPos(int iPos)
	{
		m_iPos = iPos;
	}
	
	/**
	 * The fallback looks the length up by m_sId, so setID has to be called before setLen is given
	 * a length of zero or less.
	 */
	public void setLen(int iLen)
	{ 
		if(iLen <= 0) { 				/* If length not defined => use fields own length */
			m_iLen = vtbDesc.getFieldLen(m_sId);
		}
		else
			m_iLen = iLen;
	}
	
	public void setDupl(String sType)
	{
		if(sType.equalsIgnoreCase("yes"))
			m_iDupl = 1;
		else
			m_iDupl = 0;
	}
	
	public String getID()
	{
		return(m_sId);
	}
	
	public int getType()
	{
		return(m_iType);
	}
	
	public int getPos()
	{
		return(m_iPos);
	}
	
	public int getLen()
	{
		return(m_iLen);
	}
	
	public int getDupl()
	{
		return(m_iDupl);
	}
}
