/*
 * Converts tables kept under the base path's "_old/" directory into tables under its "_new/"
 * directory, copying each record field by field wherever the new table has a field with the same
 * name as one in the old table. sys_table_cvt either converts one named table directly or, when
 * given the control table "vsystbconv.t", walks that table and converts every table named in its
 * FILE field. sys_table_cvt2 opens both tables, optionally empties the target, reads the source in
 * its stored order, appends one target record per source record and then saves. Results are
 * integer codes, where 0 means success.
 */
package se.mivetia.Android.Viking.misc;

import java.util.Hashtable;

import se.mivetia.Android.Viking.tb.vTable;
import se.mivetia.Android.Viking.tb.vTableDesc;

public class vSys
{
	Hashtable m_hData;
	String m_sCurFile;
	String m_sCharset = "iso-8859-1";
	boolean m_bInitiated = false;
	String m_sBasePath;
	String m_id;
	
	public vSys(String sID, String sBasePath)
	{
		m_id = sID;
		m_sBasePath = new String(sBasePath);
	}
	
	/**
	 * Strips the last extension, so "cust.t" gives "cust"; a name whose only dot is at position 0,
	 * such as ".t", is returned unchanged.
	 */
	private String fileFilter(String sName)
	{
		String sRet = sName;
		int iPos;

		iPos = sName.lastIndexOf(".");
		if(iPos >= 1) {
			sRet = sName.substring(0, iPos);
		}
		return(sRet);
	}
	
	/**
	 * Returns 0 once the control table has been walked and 2 if it cannot be opened; the codes
	 * from the per-table conversions in the loop are not passed back.
	 */
	public int sys_table_cvt(String sNameOld, String sNameNew, String sPar1, String sPar2, String sPar3)
	{
		int iRet = 99;
		vTable tbx;
		int iStat;
		
		if(sNameOld.equalsIgnoreCase("vsystbconv.t")) {
			// The control table is read with sPar1 as its charset, and each FILE value is used as
			// both the old and the new table name.
			tbx = new vTable(m_sBasePath + "_old/", fileFilter(sNameOld), 0, sPar1);
			if(tbx != null) {
				switch(tbx.open(0))
				{
				case 0 :
					// Loopa här
					
					for(iStat = tbx.first();iStat == 0;iStat = tbx.next()) {
						sys_table_cvt2(tbx.getField("FILE"), tbx.getField("FILE"), sPar1, sPar2, sPar3);
					}
					tbx.close();
					iRet = 0;
					break;
				
				default :
					iRet = 2;
					break;
				
				}
			}
			else {
				iRet = 1;
			}
		}
		else {
			iRet = sys_table_cvt2(sNameOld, sNameNew, sPar1, sPar2, sPar3);
		}
		return(iRet);
	}

	/**
	 * Returns 1 to 4 for a failed create or open, 99 if an exception ends the copy, and 0 on
	 * success. A null sPar1 or sPar2 falls back to the iso-8859-1 default for the old or new
	 * table. sPar3 must not be null, because equalsIgnoreCase is called on it.
	 */
	public int sys_table_cvt2(String sNameOld, String sNameNew, String sPar1, String sPar2, String sPar3)
	{
		int iRet = 0;
		vTable tbOld;
		vTable tbNew;
		
		if(sPar1 == null) {
			tbOld = new vTable(m_sBasePath + "_old/", fileFilter(sNameOld), 0, m_sCharset);
		}
		else {
			tbOld = new vTable(m_sBasePath + "_old/", fileFilter(sNameOld), 0, sPar1);
		}
		if(sPar2 == null) {
			tbNew = new vTable(m_sBasePath + "_new/", fileFilter(sNameNew), 0, m_sCharset);
		}
		else {
			tbNew = new vTable(m_sBasePath + "_new/", fileFilter(sNameNew), 0, sPar2);
		}

		if(tbNew == null) {
			iRet = 1;
		}
		else if(tbOld == null) {
			iRet = 2;
		}
		else if(tbNew.open(0) != 0) {
			iRet = 3;
		}
		else if(tbOld.open(0) != 0) {
			// The new table is already open at this point, so it is closed before returning 4.
			tbNew.close();
			iRet = 4;
		}
		else {
			if(sPar3.equalsIgnoreCase("clear")) {
				tbNew.setRecordsUsed(0);
			}
	
			iRet = 99;
			try {
				int iLoop;
				int iStat;
				// Reverse-order tables are walked from last to prev, so the target receives
				// records in the source's logical order.
				boolean bReverseOrder = tbOld.isReverseOrder();

				if(bReverseOrder) {
					iStat = tbOld.last();
				}
				else {
					iStat = tbOld.first();
				}
				for(;iStat == 0;) {
					// Building and appending a record is done under this object's lock, so for one
					// vSys instance only one thread at a time fills tbNew.
					synchronized(this) {
						tbNew.clear();
						vTableDesc descNew = tbNew.getTableDesc();
						vTableDesc descOld = tbOld.getTableDesc();
						
						int iFieldCount = descNew.getFieldCount();
						for(iLoop = 0;iLoop < iFieldCount;iLoop++) {
							int iFieldNo;
							
							// A new field with no same-named old field, where getFieldNo is below
							// 0, keeps whatever clear() left in it.
							iFieldNo = descOld.getFieldNo(descNew.getFieldName(iLoop));
							if(iFieldNo >= 0) {
								tbNew.putField(iLoop, tbOld.getField(iFieldNo), sPar2);
							}
						}
						tbNew.append(true);
					}
					if(bReverseOrder)
						iStat = tbOld.prev();
					else
						iStat = tbOld.next();
				}
				if(tbNew.isTable())
					tbNew.save();
				iRet = 0;
			}
			catch(Exception e) {
				System.err.println("sys_table_cvt " + e);
			}
			tbOld.close();
			tbNew.close();
		}
		return(iRet);
	}
}
