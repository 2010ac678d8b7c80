/*
 * Defines one index as an id plus up to MAX_INDEXPARTS parts, which are created in order through
 * createPart. The key length is the sum of the part lengths, and the key type is that of the first
 * part.
 */
package se.mivetia.Android.Viking.tb;

public class vTableIndexItem
{
	vTableDesc vtbDesc;
	private String m_sId;
	private int m_iParts = 0;
	vTableIndexItemParts []vtbIndexItemPart;

	public vTableIndexItem(vTableDesc vtbDesc) {
		this.vtbDesc = vtbDesc;
		vtbIndexItemPart = new vTableIndexItemParts[vtbDesc.MAX_INDEXPARTS];
	}

	/**
	 * Calling this more than MAX_INDEXPARTS times throws ArrayIndexOutOfBoundsException.
	 */
	public vTableIndexItemParts createPart()
	{
		vtbIndexItemPart[m_iParts] = new vTableIndexItemParts(vtbDesc, this);
		return(vtbIndexItemPart[m_iParts++]);
	}
	
	public void setID(String sID)
	{
		m_sId = new String(sID);
	}
	
	public String getID()
	{
		return(m_sId);
	}
	
	public vTableIndexItemParts getPart(int iIndex)
	{
		return(vtbIndexItemPart[iIndex]);
	}
	
	public int getParts()
	{
		return(m_iParts);
	}
	
	public int getLen()
	{
		int iLen = 0;
		
		for(int ix = 0;ix < m_iParts;ix++) {
			iLen += vtbIndexItemPart[ix].getLen();
		}
		return(iLen);
	}
	
	/**
	 * Needs at least one part; with none, slot 0 is null and this throws NullPointerException.
	 */
	public int getType()
	{
		return(vtbIndexItemPart[0].getType());
	}
}
