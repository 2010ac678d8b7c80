/*
 * Holds one condition in public fields set once by the constructor: a field count with field
 * numbers, a mode, an operator and a value.
 */
package se.mivetia.Android.Viking.tb;

public class vConditions
{
	public int m_iFieldCount;
	public int []m_iFieldArr;
	public int m_iMode;
	public int m_iOp;
	public String m_sValue;
	
	public vConditions(int iFieldCount, int []iFieldArr,
			int iMode,int iOp, String sValue)
	{
		m_iFieldCount = iFieldCount;
		m_iFieldArr = iFieldArr;
		m_iMode = iMode;
		m_iOp = iOp;
		m_sValue = sValue;
	}
};
