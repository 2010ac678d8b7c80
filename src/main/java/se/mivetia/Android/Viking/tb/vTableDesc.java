package se.mivetia.Android.Viking.tb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

public class vTableDesc {

  private vTable vtb;

  public vTableDesc(vTable vtb) {
    this.vtb = vtb;    // Save reference to "owning" object
  }

  public int load() { return(loadDesc()); }

  public int save() { return(saveDesc()); }

  public int make(String sXmlData) { return(makeDesc(sXmlData)); }

// --------------------------------
// Properties
// --------------------------------

  private int m_iMainFlags = 0;

  public int getRecordLen() { return(m_iRecordLength); }

  public boolean getTextExtension() { return((m_iMainFlags & FLAG_TEXTBLOCK) != 0); }

  public boolean getAutoId() { return((m_iMainFlags & FLAG_AUTOID) != 0); }

  public int getIndexCount() { return(m_iIndexCount); }

  public vTableIndexItem getIndexDesc(int iIndex) { return(m_vtbii[iIndex]);}

  public int findIndexName(String sIndexName) {
    for (int i=0; i<m_iIndexCount; i++) {
      if ( m_vtbii[i].getID().equals(sIndexName) ) return(i);
    }
    return(0);
  }

  public int getKeyLen(int iIndex){return(m_vtbii[iIndex].getLen());}
  public int getKeyType(int iIndex){return(m_vtbii[iIndex].getType());}

  public int getFieldCount() { return(m_iDescRowsCount); }

  // Find vTableDescItem by ID
  public vTableDescItem getDescItem(int iFieldID) {
  int i;
    for (i=0; i<m_iDescRowsCount; i++) {
      if ( m_vtbdi[i].getID() == iFieldID) return(m_vtbdi[i]);
    }
    return(null);
  }

  // Get reference to a vTableDescItem by index position
  public vTableDescItem getDescItemByIndex(int iIndex) {
    if ((iIndex < 0) || (iIndex >= m_iDescRowsCount) ) return(null);
    return(m_vtbdi[iIndex]);
  }

  // Get array index, in field array, of field with given name
  public int getFieldNo(String sFieldName) {
    int i;
    for (i=0; i<m_iDescRowsCount; i++) {
      if ( m_vtbdi[i].getName().compareTo(sFieldName) == 0 ) return(i);
    }
    return(-1);
  }

  // Get array index, in field array, of field with given field ID
  public int getFieldNo(int iFieldID) {
    int i;
    for (i=0; i<m_iDescRowsCount; i++) {
      if ( m_vtbdi[i].getID() == iFieldID) return(i);
    }
    return(-1);
  }

  // Get the name of field with given array index position
  public String getFieldName(int iIndex){
    return(m_vtbdi[iIndex].getName());
  }

  public String getFieldName(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? "":getFieldName(iFieldNo) );
  }

  // Get the type of field with given array index position
  public int getFieldType(int iIndex){
    return(m_vtbdi[iIndex].getType());
  }

  public int getFieldType(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? 0:getFieldType(iFieldNo) );
  }

  // Get the Position of field with given array index position
  public int getFieldPos(int iIndex){
    return(m_vtbdi[iIndex].getPos());
  }

  public int getFieldPos(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? 0:getFieldPos(iFieldNo) );
  }

  // Get the Len of field with given array index position
  public int getFieldLen(int iIndex){
    return(m_vtbdi[iIndex].getLen());
  }

  public int getFieldLen(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? 0:getFieldLen(iFieldNo) );
  }

  // Get the Dec of field with given array index position
  public int getFieldDec(int iIndex){
    return(m_vtbdi[iIndex].getDec());
  }

  public int getFieldDec(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? 0:getFieldDec(iFieldNo) );
  }

  // Get the Neg of field with given array index position
  public boolean getFieldNeg(int iIndex){
    return(m_vtbdi[iIndex].getNeg());
  }

  public boolean getFieldNeg(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? false:getFieldNeg(iFieldNo) );
  }

  // Get the Flags of field with given array index position
  public int getFieldFlags(int iIndex){
    return(m_vtbdi[iIndex].getFlags());
  }

  // Get a Flag ITEM of field with given array index position
  public boolean getFieldFlagItem(int iIndex, int iFlagItem){
    return(m_vtbdi[iIndex].getFlagItem(iFlagItem));
  }

  public int getFieldFlags(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? 0:getFieldFlags(iFieldNo) );
  }

  // Get the AutoId state of field with given array index position
  public boolean isField_AutoId(int iIndex){
    return ( this.getFieldFlagItem(iIndex, FLAG_AUTOID) );
  }

  public boolean isField_AutoId(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? false:isField_AutoId(iFieldNo) );
  }

  // Get the External Id field with given array index position
  public String getFieldExtId(int iIndex){ return(m_vtbdi[iIndex].getExtId());}

  public String getFieldExtId(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? "":getFieldExtId(iFieldNo) );
  }

  // Get the Label field with given array index position
  public String getFieldLabel(int iIndex){ return(m_vtbdi[iIndex].getLabel());}

  public String getFieldLabel(String sName){
    int iFieldNo = getFieldNo(sName);
    return( (iFieldNo<0)? "":getFieldLabel(iFieldNo) );
  }

  private int countLabelsSize() {
  int i, iSize;
  String sLabel;

    iSize = 0;
    for (i=0; i<m_iDescRowsCount; i++){
      sLabel = getFieldLabel(i);
      iSize += (sLabel.length() + 3);
    }
    return(iSize);
  }

  private int saveDesc() {
  int iStat;
  BufferedWriter out;
  String sBuf;

    iStat = 0;
  	out = null;
  	try {
      out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(vtb.m_sPath+vtb.m_sName+".tmp"), vtb.m_sCharset));
      // Start with saving the VTABLE description:
      switch (vtb.m_iType) {
      case 2:    // Index table
        sBuf = ">TYPE\tINDEX";
        break;
      case 1:    // Random table
        sBuf = ">TYPE\tRANDOM";
        break;
      default:
        sBuf = ">TYPE\tTABLE";
      }
      out.write(sBuf, 0, sBuf.length());
      out.newLine();
      sBuf = ">NAME\t" + vtb.m_sName;
      out.write(sBuf, 0, sBuf.length());
      out.newLine();
      sBuf = ">RECORD main MAXROWS " + new Integer(m_iDescRowsCount).toString() + " " + "SIZE " + new Integer(countLabelsSize());
      out.write(sBuf, 0, sBuf.length());
      out.newLine();
    	for (int i=0; i<m_iDescRowsCount; i++) {
        try {
      	  sBuf = getFieldName(i); sBuf += "\t";
          sBuf += new Integer(m_vtbdi[i].getID()).toString();
          sBuf += "\t";
          if ( getFieldType(i) == TYPE_NUMERIC ) {
	          sBuf += "N";
          } else {
	          sBuf += "A";
	        }
      	  sBuf += "\t"; sBuf += (getFieldNeg(i) ? "-" : "") + new Integer(getFieldLen(i)).toString() + (getFieldDec(i) > 0 ? "." + getFieldDec(i) : "");
	        String sFlags = "";
	        for (int f = 0; f < 13; f++) if (getFieldFlagItem(i, 1 << f)) sFlags += "ERDUL*SNZXBTA".charAt(f);
	        sBuf += "\t"; sBuf += (sFlags.length() == 0) ? "-" : sFlags;
	        String sExtId = getFieldExtId(i);
					sBuf += "\t"; sBuf += (sExtId == null || sExtId.length() == 0) ? "-" : sExtId;
	        sBuf += "\t"; sBuf += "\"" + getFieldLabel(i) + "\"";
          out.write(sBuf, 0, sBuf.length());
          out.newLine();
        } catch (StringIndexOutOfBoundsException  e) {
          iStat = E_ERROR;
        }
      }
    } catch (IOException  e) {
      iStat = 2;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException  ex) {
        }
      }
    }
    return(iStat);
  }

  final int TYPE_ALPHA = 0;
  final int TYPE_NUMERIC = 1;
  final int TYPE_LOGICAL = 2;

  final int STYP_BOOL = 1;
  final int STYP_INT = 2;
  final int STYP_REAL = 3;
  final int STYP_STR = 4;

  final int TYPE_DUPLNOTALLOWED = 0;
  final int TYPE_DUPLALLOWED = 1;

  final int E_ERROR = 1;
  final int E_BADTAG_XML = 10;
  final int E_BADTAG_VTABLE = 11;
  final int E_BADTAG_TABLEDESC = 12;

  final int PTYPE_BCD = 0x1;
  final int PTYPE_LOGICAL = 0x2;
  final int PTYPE_INT = 0x4;
  final int PTYPE_LONG = 0x8;
  final int PTYPE_BYTE = 0x10;
  final int PTYPE_DOUBLE = 0x20;
  final int PTYPE_MONEY = 0x40;
  final int PTYPE_FLOAT = 0x80;

  final int FLAG_EMPTY = 0x1;
  final int FLAG_RIGHT = 0x2;
  final int FLAG_DATE = 0x4;
  final int FLAG_UCASE = 0x8;
  final int FLAG_LCASE = 0x10;
  final int FLAG_SECRET = 0x20;
  final int FLAG_SKIP = 0x40;
  final int FLAG_NOCLR = 0x80;
  final int FLAG_ZFILL = 0x100;
  final int FLAG_PUREDIG = 0x200;
  final int FLAG_BINARY = 0x400;
  final int FLAG_TEXTBLOCK = 0x800;
  final int FLAG_AUTOID = 0x1000;

  private int m_iDescRowsCount, m_iDescRowsDim, m_iRecordLength;
  private vTableDescItem[] m_vtbdi;

  final int MAX_INDEX = 10, MAX_INDEXPARTS = 10;
  private int m_iIndexCount = 0;
  private vTableIndexItem[] m_vtbii;

  private void extractTYPE(String sBuf) {
    if (extractONE(sBuf).startsWith("I")) {
      vtb.m_iType = vtb.TYPE_INDEX;
    } else if (extractONE(sBuf).startsWith("R")) {
      vtb.m_iType = vtb.TYPE_RANDOM;
    } else {
      vtb.m_iType = vtb.TYPE_TABLE;
    }
  }

  private void extractNAME(String sBuf) { vtb.m_sName = extractONE(sBuf); }

  private void extractID(String sBuf) { vtb.m_iIdentity = Integer.parseInt(extractONE(sBuf)); }

  private void extractBY(String sBuf) { vtb.m_sCreateBy = extractONE(sBuf); }

  private void extractDATE(String sBuf) { vtb.m_sCreateDate = extractONE(sBuf); }

  private void extractVERSION(String sBuf) { vtb.m_sVersion = extractONE(sBuf); }

  private void extractCOMMENT(BufferedReader in, String sBuf) {
    String sBuf2 = new String();
    while(true) {
      try {
        if (in.ready() == false) break;
        in.mark(512);
        sBuf2 = in.readLine();
        if ((sBuf2 == null) || (sBuf2.trim().length() == 0)) break;
        if (sBuf2.startsWith(">")) {in.reset();break;}
      } catch(IOException  e) {
        break;
      }
    }
  }

  private void extractFLAGS(String sBuf) { vtb.m_iFlags = Integer.parseInt(extractONE(sBuf)); }

  private void extractRECORD(BufferedReader in, String sBuf) {
  String sSep, sBuf2, sBuf3;
  StringTokenizer st, st1, st2;
  int iDataType;
  int i, iPos, iLen;
  vTableDescItem vdi;

    sBuf2 = new String(); sSep = new String(" \t");
    m_iRecordLength = 0; m_iDescRowsCount = 0; m_iDescRowsDim = 0;
    // ">RECORD main MAXROWS 42 SIZE 100"
    i = 0;
    st = new StringTokenizer(sBuf, sSep);
    while ( st.hasMoreTokens() ){
      sBuf3 = st.nextToken(); i++;
      if (i == 4) {m_iDescRowsDim = Integer.parseInt(sBuf3);break;}
    }
    if (m_iDescRowsDim < 1) {m_iDescRowsDim = 1;}
    m_vtbdi = new vTableDescItem[m_iDescRowsDim];
    iPos = 0;
    try {
      vdi = null;
      while(true) {
        if (in.ready() == false) {break;}
        if (m_iDescRowsCount == m_iDescRowsDim) {break;}
        in.mark(512);
        sBuf2 = in.readLine();
        if (sBuf2 == null) {break;}
        if (sBuf2.startsWith("#")) {continue;}
        if (sBuf2.trim().length() == 0) {break;}
        if (sBuf2.startsWith(">")) {in.reset();break;}
        m_vtbdi[m_iDescRowsCount] = new vTableDescItem(this);
        vdi = m_vtbdi[m_iDescRowsCount];
        // "NAME\tIDNO\tTYPE\tLEN\tSPEC1\tSPEC2\tLABEL"
        i = 0; iLen = 0;
        st1 = new StringTokenizer(sBuf2, sSep);
        while ( st1.hasMoreTokens() ){
          if (i == 6) {  // Label last item!
            // Take rest of line
            sBuf3 = st1.nextToken("\r\n");
          } else {
            sBuf3 = st1.nextToken(sSep);
          }
          switch (i) {
          case 0:
            // Name
            vdi.setName(sBuf3); break;
          case 1:
            // ID
            vdi.setID(Integer.parseInt(sBuf3));break;
          case 2:
            // Type
            vdi.setType(sBuf3);break;
          case 3:
            // Len
            st2 = new StringTokenizer(sBuf3, ".");
            iLen = Integer.parseInt(st2.nextToken());
            if (iLen < 0) { vdi.setNeg(true);iLen = -iLen;
            } else {vdi.setNeg(false);}
            vdi.setLen(iLen);
            if ( st2.hasMoreTokens() ) {
              vdi.setDec(Integer.parseInt(st2.nextToken()));
            } else {vdi.setDec(0);}
            break;
          case 4:
            // Spec1 - flags
            //Flags "Emptyable". "Right". "Date". "Ucase". "Lcase". "Secret". "Skip". "NoClr"
            vdi.setPLen(iLen);
            iDataType = STYP_STR;
            if ( vdi.getType() == TYPE_NUMERIC) {
              if ( (vdi.getDec() == 0) && (vdi.getLen() <= 9) ) {
                iDataType = STYP_INT;
              } else {iDataType = STYP_REAL;}
            } else if ( vdi.getType() == TYPE_LOGICAL) {
              iDataType = STYP_BOOL;
            }
            vdi.setDataType(iDataType);
         	  vdi.setFlags(0);
            if ( sBuf3.indexOf('E') >= 0 ) vdi.setFlagItem(FLAG_EMPTY);
            if ( sBuf3.indexOf('R') >= 0 ) vdi.setFlagItem(FLAG_RIGHT);
            if ( sBuf3.indexOf('D') >= 0 ) vdi.setFlagItem(FLAG_DATE);
            if ( sBuf3.indexOf('U') >= 0 ) vdi.setFlagItem(FLAG_UCASE);
            if ( sBuf3.indexOf('L') >= 0 ) vdi.setFlagItem(FLAG_LCASE);
            if ( sBuf3.indexOf('*') >= 0 ) vdi.setFlagItem(FLAG_SECRET);
            if ( sBuf3.indexOf('S') >= 0 ) vdi.setFlagItem(FLAG_SKIP);
            if ( sBuf3.indexOf('N') >= 0 ) vdi.setFlagItem(FLAG_NOCLR);
            if ( sBuf3.indexOf('Z') >= 0 ) vdi.setFlagItem(FLAG_ZFILL);
            if ( sBuf3.indexOf('X') >= 0 ) vdi.setFlagItem(FLAG_PUREDIG);
            if ( sBuf3.indexOf('B') >= 0 ) vdi.setFlagItem(FLAG_BINARY);
            if ( sBuf3.indexOf('T') >= 0) {vdi.setFlagItem(FLAG_TEXTBLOCK);m_iMainFlags |= FLAG_TEXTBLOCK;}
            if ( sBuf3.indexOf('A') >= 0) {vdi.setFlagItem(FLAG_AUTOID);m_iMainFlags |= FLAG_AUTOID;}
            break;
          case 5:
            // Ext Id
            if (sBuf3.equals("-")) {vdi.setExtId("");
            } else {vdi.setExtId(sBuf3);}
            break;
          case 6:
            // Label
            sBuf3 = sBuf3.trim();
            if (sBuf3.startsWith("\"")) {
              if(sBuf3.endsWith("\"")) {
                sBuf3 = sBuf3.substring(1, sBuf3.length()-1);
              } else {
                sBuf3 = sBuf3.substring(1);
              }
            }
            vdi.setLabel(sBuf3);break;
          default:
          }
          i++;
        }
        if (vdi != null) {vdi.setPos(iPos);iPos += iLen;m_iRecordLength += iLen;m_iDescRowsCount++;}
      }
    } catch(IOException  e) {
      return;
    }
    return;
  }

  private void extractINDEX(BufferedReader in, String sBuf) {
  String sSep, sBuf2, sBuf3;
  StringTokenizer st, st1;
  vTableIndexItem vii;
  vTableIndexItemParts viip;
  int i, iPart;

    sBuf2 = new String(); sSep = new String(" \t");
    if (m_iIndexCount >= MAX_INDEX) {return;}
    m_vtbii[m_iIndexCount] = new vTableIndexItem(this);
    vii = m_vtbii[m_iIndexCount++];
    // ">INDEX 1 MAXPARTS 10"
    i = 0;
    st = new StringTokenizer(sBuf, sSep);
    while ( st.hasMoreTokens() ){
      sBuf3 = st.nextToken();
      if (i == 1) {vii.setID(sBuf3);break;}
      i++;
    }
    // "IDNO\tTYPE\tPOS\tLEN\tDUPLICATES"
    try {
      if (m_iIndexCount <= MAX_INDEX) {
        iPart = 0;
        while(true) {
          if (in.ready() == false) {break;}
          in.mark(512);
          sBuf2 = in.readLine();
          if (sBuf2 == null) {break;}
          if (sBuf2.startsWith("#")) {continue;}
          if (sBuf2.trim().length() == 0) {break;}
          if (sBuf2.startsWith(">")) {
            in.reset();break;
          }
          i = 0;
          viip = vii.createPart();
          st1 = new StringTokenizer(sBuf2, sSep);
          while ( st1.hasMoreTokens() ){
            sBuf3 = st1.nextToken(sSep);
            switch (i) {
            case 0:viip.setID(sBuf3);break;
            case 1:viip.setType(sBuf3);break;
            case 2:viip.setPos(Integer.parseInt(sBuf3));break;
            case 3:viip.setLen(Integer.parseInt(sBuf3));break;
            case 4:viip.setDupl(sBuf3);break;
            default:
            }
            i++;
          }
          iPart++;
        }
      }
    } catch(IOException  e) {
      return;
    }
    return;
  }

  private String extractONE(String sBuf) {
  int i;

    i = sBuf.indexOf(' ');
    if (i < 0) {i = sBuf.indexOf('\u0009');}
    if (i < 0) return(new String(""));
    return(new String(sBuf.substring(i).trim()));
  }

  private int loadDesc() {
  int iStat;
  String sBuf;
  BufferedReader in;

    iStat = 0;sBuf = new String();in = null;
    m_iIndexCount = 0; m_vtbii = new vTableIndexItem[MAX_INDEX];
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(vtb.m_sPath+vtb.m_sName+".t"), vtb.m_sCharset));
      while(true) {
        if (in.ready() == false) {break;}
        sBuf = in.readLine();
        if (sBuf == null) {break;}
        if (sBuf.startsWith(">TYPE")) {
          extractTYPE(sBuf);
        } else if (sBuf.startsWith(">NAME")) {
          extractNAME(sBuf);
        } else if (sBuf.startsWith(">ID")) {
          extractID(sBuf);
        } else if (sBuf.startsWith(">BY")) {
          extractBY(sBuf);
        } else if (sBuf.startsWith(">DATE")) {
          extractDATE(sBuf);
        } else if (sBuf.startsWith(">VERSION")) {
          extractVERSION(sBuf);
        } else if (sBuf.startsWith(">COMMENT")) {
          extractCOMMENT(in, sBuf);
        } else if (sBuf.startsWith(">FLAGS")) {
          extractFLAGS(sBuf);
        } else if (sBuf.startsWith(">RECORD")) {
          extractRECORD(in, sBuf);
        } else if (sBuf.startsWith(">INDEX")) {
          extractINDEX(in, sBuf);
        }
      }
    } catch(FileNotFoundException  e) {
      System.out.println("\nFile: "+vtb.m_sPath+vtb.m_sName+" : "+e.toString());
      return(1);
    } catch(IOException  e) {
      System.out.println("\nFile: "+vtb.m_sPath+vtb.m_sName+" : "+e.toString());
      return(1);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException  ex) {
        }
      }
    }
    return(iStat);
  }

  private int makeDesc(String sXmlData) {
  int iStat;
  String sBuf3;
  StringTokenizer st2;
  int iLen, iPos;
  vTableXML vx;

    iStat = 0;iLen = 0;iPos = 0;
    vx = new vTableXML(sXmlData);
    m_iIndexCount = 0; m_vtbii = new vTableIndexItem[MAX_INDEX];
    m_iRecordLength = 0; m_iDescRowsCount = 0; m_iDescRowsDim = 0;
    // Start analyzing the XML-Code:
    iStat = vx.first();
    if (iStat > 0) return(E_BADTAG_XML);
    if (vx.tagStartsWith("?xml") == false) return(E_BADTAG_XML);
    iStat = vx.next();
    if (iStat > 0) return(E_BADTAG_VTABLE);
    if (vx.tagEquals("vtable") == false) return(E_BADTAG_VTABLE);
    iStat = vx.next();
    if (iStat > 0) return(E_BADTAG_TABLEDESC);
    if (vx.tagStartsWith("tabledesc") == false) return(E_BADTAG_TABLEDESC);
    vtb.m_iType = vtb.TYPE_TABLE;
    if ( (vtb.m_sName == null) || (vtb.m_sName.length() == 0) ) {
      vtb.m_sName = vx.opt(0);
    }
    vx.opt(1);  // Get Type string (Not used)
    m_iDescRowsDim = vx.optInt(3);
    if (m_iDescRowsDim < 1) {m_iDescRowsDim = 1;}
    m_vtbdi = new vTableDescItem[m_iDescRowsDim];
    // New read/parse loop for the field descriptions
    iStat = vx.next();
    while (true) {
      if (iStat != 0) break; // No more field desc rows
      if (vx.tagEquals("record") == false) break;
      if (m_iDescRowsCount == m_iDescRowsDim) break;
      // Remember the new row to store the field properties:
      m_vtbdi[m_iDescRowsCount] = new vTableDescItem(this);
      vTableDescItem vdi = m_vtbdi[m_iDescRowsCount++];
      // Get all data for this table field description:
      while(true) {
        iStat = vx.next();
        if (iStat > 0) break;
        if (vx.tagEquals("/record")) break;
        vx.nextData();
        // Get field name:
        if (vx.tagEquals("NAME")) {
          vdi.setName(vx.tagData());
        } else if (vx.tagEquals("IDNO")) {
          vdi.setID(vx.tagDataInt());
        } else if (vx.tagEquals("TYPE")) {
          vdi.setType(vx.tagData());
        } else if (vx.tagEquals("LEN")) {
          st2 = new StringTokenizer(vx.tagData(), ".");
          sBuf3 = st2.nextToken();
          iLen = Integer.parseInt(sBuf3);
          if (iLen < 0) { vdi.setNeg(true);iLen = -iLen;
          } else { vdi.setNeg(false); }
          vdi.setLen(iLen);vdi.setPLen(iLen);
          if ( st2.hasMoreTokens() ) {
            sBuf3 = st2.nextToken();
            vdi.setDec(Integer.parseInt(sBuf3));
          } else {vdi.setDec(0);}
        } else if (vx.tagEquals("SPEC1")) {
          sBuf3 = vx.tagData();
          //Flags "Emptyable". "Right". "Date". "Ucase". "Lcase". "Secret". "Skip". "NoClr"
          vdi.setFlags(0);
          if ( sBuf3.indexOf('E') >= 0 ) vdi.setFlagItem(FLAG_EMPTY);
          if ( sBuf3.indexOf('R') >= 0 ) vdi.setFlagItem(FLAG_RIGHT);
          if ( sBuf3.indexOf('D') >= 0 ) vdi.setFlagItem(FLAG_DATE);
          if ( sBuf3.indexOf('U') >= 0 ) vdi.setFlagItem(FLAG_UCASE);
          if ( sBuf3.indexOf('L') >= 0 ) vdi.setFlagItem(FLAG_LCASE);
          if ( sBuf3.indexOf('*') >= 0 ) vdi.setFlagItem(FLAG_SECRET);
          if ( sBuf3.indexOf('S') >= 0 ) vdi.setFlagItem(FLAG_SKIP);
          if ( sBuf3.indexOf('N') >= 0 ) vdi.setFlagItem(FLAG_NOCLR);
          if ( sBuf3.indexOf('Z') >= 0 ) vdi.setFlagItem(FLAG_ZFILL);
          if ( sBuf3.indexOf('X') >= 0 ) vdi.setFlagItem(FLAG_PUREDIG);
          if ( sBuf3.indexOf('B') >= 0 ) vdi.setFlagItem(FLAG_BINARY);
          if ( sBuf3.indexOf('T') >= 0) {vdi.setFlagItem(FLAG_TEXTBLOCK);m_iMainFlags |= FLAG_TEXTBLOCK;}
          if ( sBuf3.indexOf('A') >= 0) {vdi.setFlagItem(FLAG_AUTOID);m_iMainFlags |= FLAG_AUTOID;}
        } else if (vx.tagEquals("SPEC2")) {
          // Get the external id for this field
          vdi.setExtId(vx.tagData());
        } else if (vx.tagEquals("LABEL")) {
          // Get field label:
          vdi.setLabel(vx.tagData());
        }
      }
      vdi.setPos(iPos); iPos += iLen;
      m_iRecordLength += iLen;
      iStat = vx.next();
    }
    return(0);
  }

}
