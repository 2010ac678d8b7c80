/*
 * Holds a condition's field count, field array, mode, operator and value in public fields, set by
 * the constructor without checks.
 */
package se.mivetia.Android.Viking.misc;

public class vConditionAdd
{
    public int m_iFieldCount;
    public int[] m_iFieldArr;
    public int m_iMode;
    public int m_iOp;
    public String m_sValue;
    public vConditionAdd(int iFieldCount, int[] iFieldArr, int iMode, int iOp, String sValue)
    {
        m_iFieldCount   = iFieldCount;
        // Stores the caller's array by reference, so later changes to it show here.
        m_iFieldArr     = iFieldArr;
        m_iMode         = iMode;
        m_iOp           = iOp;
        m_sValue        = sValue;
    }
}
