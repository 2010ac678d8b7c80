/*
 * Keeps one JDBC connection, statement and current result set for a single table, and exposes them
 * through record-style navigation and tag-based writes. open() looks up a row in a vTable named
 * "wsql" by database ID, loads that row's driver class, connects, and runs an initial SELECT whose
 * metadata later calls use to resolve column numbers and names. setConditions stores up to ten
 * filters. exec() turns the SQL-expressible filters into a WHERE clause and reruns the query,
 * while the *wc navigation methods skip rows that fail the ADVANCED, EVEN or ODD checks done per
 * row. action() parses a dotted command string and dispatches to navigation, read, update, insert
 * or delete. Call open() before anything else, since every other method uses m_con, m_stmt or
 * m_rs.
 */
package se.mivetia.Android.Viking.sql;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import se.mivetia.Android.Viking.misc.vConditionAdd;
import se.mivetia.Android.Viking.misc.vConditionCheck;
import se.mivetia.Android.Viking.tb.vTable;

public class vSQL {
	/**
	 * Allocated on the first setConditions call with MAX_CONDITIONS slots; only the first
	 * m_iConditionCount entries are valid.
	 */
	private vConditionAdd m_Conditions[];

	/**
	 * Set by BuildTable from the result of open(); exec and read do not refresh it.
	 */
	private int m_NumberOfColumns;

	/**
	 * m_sName is matched against the file part of commands and field tags, and it also serves as
	 * the table name when no table is given.
	 */
	String m_sPath = null;
	String m_sName = null;
	String m_sDatabase = null;
	String m_sTable = null;
	String m_sOrder = null;
	String m_sLimit = null;
	/**
	 * When set, this query replaces the generated SELECT, and exec no longer builds a WHERE clause
	 * from the conditions.
	 */
	String m_sSelect = null;

	// Open database
	Connection m_con = null;
	/**
	 * One statement is reused for every query; executing a new query on it replaces m_rs, so the
	 * old result set is closed first.
	 */
	Statement m_stmt = null;
	ResultSet m_rs = null;

	/**
	 * Only the initial capacity of the StringBuffers; statements longer than this still grow.
	 */
	final int STMT_BUFLEN = 1024;

	/**
	 * Status codes returned by the public methods; 0 means success.
	 */
	final int E_SQL_OK       = 0;
	final int E_SQL          = 400;
	final int E_SQL_NEXIST   = 401;
	final int E_SQL_NOPEN    = 402;
	final int E_SQL_UPDATE   = 403;
	final int E_SQL_INSERT   = 404;
	final int E_SQL_DELETE   = 405;
	final int E_SQL_READ     = 406;
	final int E_SQL_NOWSQL   = 407;
	final int E_SQL_NOOPENWSQL = 408;

	/**
	 * Operator codes compared with vConditionAdd.m_iOp. Codes 0 to 9, 11 and 12 are written into
	 * SQL by exec. ADVANCED, EVEN and ODD are checked row by row in SelectIsOK. ENCRYPT0ZX adds
	 * nothing to the SQL text.
	 */
	final int EQUAL = 0;
	final int NOT_EQUAL = 1;
	final int GREATER = 2;
	final int LESS = 3;
	final int GREATER_OR_EQUAL = 4;
	final int LESS_OR_EQUAL = 5;
	final int STARTSWITH = 6;
	final int ENDSWITH = 7;
	final int CONTAINS = 8;
	final int WILDCARD = 9;
	final int ADVANCED = 10;
	final int EMPTY  = 11;
	final int NOT_EMPTY = 12;
	final int EVEN = 13;
	final int ODD = 14;
	final int ENCRYPT0ZX =15;

	/**
	 * setConditions calls beyond this count are ignored without notice.
	 */
	private final int MAX_CONDITIONS = 10;

	private int m_iConditionCount = 0;
	/**
	 * Becomes true with the first condition, which makes firstwc, nextwc, prevwc and lastwc filter
	 * rows through SelectIsOK.
	 */
	private boolean m_bSelect = false;

	int m_iFlags;

	/**
	 * Copies the given strings. sPath and sName must not be null, because new String(null) throws.
	 * A null sTable falls back to sName, so the table and the command file name are the same.
	 */
	public vSQL( String sPath, String sName, String sDatabase, String sTable, String sOrder, String sSelect,
			String sLimit, int iFlags )
	{
		m_sPath = new String( sPath );
		m_sName = new String( sName );

		if ( sDatabase != null )
			m_sDatabase = new String( sDatabase );

		if ( sTable != null )
			m_sTable = new String( sTable );
		else
			m_sTable = new String( sName );

		if ( sOrder != null )
			m_sOrder = new String( sOrder );

		if ( sLimit != null )
			m_sLimit = new String( sLimit );

		if ( sSelect != null )
			m_sSelect = new String( sSelect );

		m_iFlags = iFlags;
	}

	/**
	 * Same as the full constructor with no LIMIT clause.
	 */
	public vSQL( String sPath, String sName, String sDatabase, String sTable, String sOrder, String sSelect,
			int iFlags )
	{
		this( sPath, sName, sDatabase, sTable, sOrder, sSelect, null, iFlags );
	}

	public int open()
	{
		return open( 0 );
	}

	/**
	 * iFlags is not read. Handles are reset first so that a failed open leaves no stale
	 * connection. The vTable is closed in the finally block on every path. Only a full success
	 * (row found, driver loaded, connected, initial query run) returns E_SQL_OK; a failure to open
	 * the table gives E_SQL_NOOPENWSQL and anything else gives E_SQL_NOPEN.
	 */
	public int open( int iFlags )
	{
		int iOK = E_SQL_NOPEN;

		vTable tbSql = new vTable( m_sPath, "wsql", 0 );
		m_con = null;
		m_stmt = null;
		m_rs = null;
		if ( tbSql == null )
			iOK = E_SQL_NOWSQL;
		else
			if ( tbSql.open( 0 ) != 0 )
				iOK = E_SQL_NOOPENWSQL;
			else
			{
				try
				{
					// Find database
					int iStat = tbSql.first();
					// Stops at the first row whose ID equals m_sDatabase. A nonzero iStat means no
					// row matched, and iOK stays E_SQL_NOPEN.
					while ( iStat == 0 && !m_sDatabase.equals( tbSql.getField( "ID" ) ) )
						iStat = tbSql.next();

					if ( iStat == 0 )
					{
						try
						{
							// Loading the driver class lets it register with DriverManager before
							// getConnection looks it up by URL.
							Class.forName( tbSql.getField( "CLASS" ) ).newInstance();
							m_con = DriverManager.getConnection( tbSql.getField( "URL" ),
									tbSql.getField( "USER" ), tbSql.getField( "PASSWORD" ) );

							if ( m_con != null )
							{
								m_stmt = m_con.createStatement();

								// This first query matters even before exec: its metadata supplies
								// column names for conditions and column numbers for tags.
								if ( m_sSelect != null )
									m_rs = m_stmt.executeQuery( m_sSelect );
								else
									m_rs = m_stmt.executeQuery( "SELECT * FROM " + m_sTable );

								BuildTable();
								iOK = E_SQL_OK;
							}

						}
						catch ( java.lang.ClassNotFoundException e )
						{
							// Failures are only printed, and the method returns E_SQL_NOPEN.
							System.err.println( "Class:" + tbSql.getField( "CLASS" ) );
							System.err.println( "Couldn't load database driver: " + e.getMessage() );
						}
						catch ( SQLException e )
						{
							System.err.println( "Url:" + tbSql.getField( "URL" ) );
							System.err.println( "User:" + tbSql.getField( "USER" ) );
							System.err.println( "SQLException caught: " + e.getMessage() );
						}
						catch ( Exception e )
						{
							System.err.println ("error " + e);
						}
					}
				}
				catch ( Exception e )
				{
					System.err.println ("error " + e);
				}
				finally
				{
					tbSql.close();
				}
			}
		return iOK;
	}

	public int getRecordsUsed()
	{
		return 1;
	}

	/**
	 * Runs exec(true) to get SELECT COUNT(*) under the current conditions. With a custom select,
	 * it counts by stepping through the rows instead. It then reopens a plain query so that m_rs
	 * again has the table's column metadata, because exec resolves condition column numbers
	 * through m_rs and the COUNT result has only one column. It then calls exec() to rebuild the
	 * filtered result. For example, 120 matching rows returns 120 with the cursor before the first
	 * filtered row. Any failure returns 0.
	 */
	public int exec_count()
	{		// SELECT COUNT(xxx) FROM [m_sTable] WHERE ....
		if ( exec( true ) == E_SQL_OK )
		{
			try
			{
				int iCount = 0;
				if ( m_sSelect != null )
					while ( m_rs.next() ) iCount++;
				else
				{
					m_rs.next();
					iCount = m_rs.getInt( 1 );
				}
				m_rs.close();
				m_rs = m_stmt.executeQuery( m_sSelect != null ? m_sSelect : "SELECT * FROM " + m_sTable + " LIMIT 1" );
				exec();
				return iCount;
			}
			catch ( SQLException e )
			{}
		}
		return 0;
	}
	public int exec()
	{
		return exec( false );	}
	/**
	 * Builds and runs a new query only when m_sSelect is null. Otherwise it only confirms that a
	 * statement exists and leaves m_rs untouched. Each condition becomes one parenthesised group
	 * whose fields are joined by OR, and the groups are joined by AND. For example, EQUAL on
	 * columns 2 and 3 with value a, then CONTAINS on column 5 with x, gives "SELECT * FROM t WHERE
	 * (B = 'a' OR C = 'a') AND (E LIKE '%x%')".
	 */
	public int exec( boolean bCount )
	{
		int iOK = E_SQL_NOPEN;
		try
		{
			if ( m_stmt != null )
			{
				if ( m_sSelect == null )
				{
					boolean bFirst = true;
					StringBuffer sBuf = new StringBuffer();
					vConditionAdd vC;
					if ( bCount )
						sBuf.append( "SELECT COUNT(*) FROM " + m_sTable );
					else
						sBuf.append( "SELECT * FROM " + m_sTable );
					for ( int iCond = 0; iCond < m_iConditionCount; iCond++ )
					{
						vC = m_Conditions[iCond];
						boolean bOr = false;
						for ( int ix = 0; ix < vC.m_iFieldCount; ix++ )
						{
							String sColName;
							// Field numbers are 1-based columns of the current m_rs. A number that
							// cannot be resolved drops that field from the group.
							try { sColName = m_rs.getMetaData().getColumnName( vC.m_iFieldArr[ix] ); }
							catch ( SQLException e ) { sColName = null; }
							if ( sColName != null )
							{
								switch ( vC.m_iOp )
								{
								case EQUAL:
								case NOT_EQUAL:
								case GREATER:
								case LESS:
								case GREATER_OR_EQUAL:
								case LESS_OR_EQUAL:
								case STARTSWITH:
								case ENDSWITH:
								case CONTAINS:
								case WILDCARD:
								case EMPTY:
								case NOT_EMPTY:
									// The first field written opens a group. bFirst picks WHERE
									// for the first group and AND for later ones, and bOr makes
									// later fields in the same group use OR.
									if ( bOr )
										sBuf.append( " OR " );
									else if ( bFirst )
									{
										bFirst = false;
										sBuf.append( " WHERE (" );
									}
									else
										sBuf.append( " AND (" );
									bOr = true;
									break;

								// These operators write no SQL, so bOr stays false and no group is
								// opened; SelectIsOK applies them to each fetched row.
								case ADVANCED:
								case EVEN:
								case ODD:
								case ENCRYPT0ZX:
									break;
								}

								switch( vC.m_iOp )
								{
								case EQUAL:         sBuf.append( sColName + " = '" + quoteSQL( vC.m_sValue ) + "'" ); break;
								case NOT_EQUAL:     sBuf.append( sColName + " <> '" + quoteSQL( vC.m_sValue ) + "'" ); break;
								case GREATER:       sBuf.append( sColName + " > '" + quoteSQL( vC.m_sValue ) + "'" ); break;
								case LESS:          sBuf.append( sColName + " < '" + quoteSQL( vC.m_sValue ) + "'" ); break;
								case GREATER_OR_EQUAL: sBuf.append( sColName + " >= '" + quoteSQL( vC.m_sValue ) + "'" ); break;
								case LESS_OR_EQUAL: sBuf.append( sColName + " <= '" + quoteSQL( vC.m_sValue ) + "'" ); break;
								// The pattern is built with '*' and converted by cvtWC. Any '*' or
								// '?' in the user's value also becomes a wildcard, and WILDCARD
								// relies on that: "ab?c*" becomes LIKE 'ab_c%'.
								case STARTSWITH:    sBuf.append( sColName + " LIKE '" + cvtWC( quoteSQL( vC.m_sValue ) + "*" ) + "'" ); break;
								case ENDSWITH:      sBuf.append( sColName + " LIKE '" + cvtWC( "*" + quoteSQL( vC.m_sValue ) ) + "'" ); break;
								case CONTAINS:      sBuf.append( sColName + " LIKE '" + cvtWC( "*" + quoteSQL( vC.m_sValue ) + "*" ) + "'" ); break;
								case WILDCARD:      sBuf.append( sColName + " LIKE '" + cvtWC( "" + quoteSQL( vC.m_sValue ) ) + "'" ); break;
								case EMPTY:         sBuf.append( sColName + " = ''" ); break;
								case NOT_EMPTY:     sBuf.append( sColName + " <> ''" ); break;

								case ADVANCED:
								case EVEN:
								case ODD:
								case ENCRYPT0ZX:
									break;
								}
							}
						}
						// Closes the group only if at least one field opened it.
						if ( bOr )
							sBuf.append( ")" );
					}
					// ORDER BY and LIMIT are left out of the count query. Colons in the order text
					// become spaces, so "NAME:DESC" turns into "NAME DESC".
					if ( !bCount && m_sOrder != null && m_sOrder.length() > 0 )
						sBuf.append( " ORDER BY " + m_sOrder.replace( ':', ' ' ) );
					if ( !bCount && m_sLimit != null && m_sLimit.length() > 0 )
						sBuf.append( " LIMIT " + m_sLimit );
	        		// The old result is closed only after its metadata has been used for every
	        		// column name above.
	        		m_rs.close();
		        	m_rs = m_stmt.executeQuery( sBuf.toString() );
				}
				// Also reached when m_sSelect is set and nothing was rerun.
				iOK = E_SQL_OK;
			}
		}
		catch ( Exception e )
		{
			System.err.println ("error " + e);
		}
		return iOK;
	}
	/**
	 * Maps '*' to '%' and '?' to '_'. A literal '%' or '_' in the value passes through and also
	 * acts as a LIKE wildcard.
	 */
	protected String cvtWC( String sValue )
	{
		return new String( sValue ).replace( '*', '%' ).replace( '?', '_' );
	}

	protected String quoteSQL( String sValue )
	{
		// Double single quotes so a value can't end the SQL string literal
		return sValue == null ? null : sValue.replace( "'", "''" );
	}

	/**
	 * Closes in the reverse order of opening and nulls each handle, so a later open() starts
	 * fresh.
	 */
	public void close()
	{
		try
		{
			if ( m_rs != null )
			{
				m_rs.close();
				m_rs = null;
			}
			if ( m_stmt != null )
			{
				m_stmt.close();
				m_stmt = null;
			}
			if ( m_con != null )
			{
				m_con.close();
				m_con = null;
			}
		}
		catch ( SQLException e )
		{}
	}

	/**
	 * iFieldArr holds 1-based column numbers of the current result. Conditions only accumulate,
	 * and they take effect in SQL only after the next exec call.
	 */
	public void setConditions( int iFieldCount, int[] iFieldArr, int iMode, int iOp, String sValue )
	{		if ( m_iConditionCount == 0 )
		{
			m_Conditions = new vConditionAdd[MAX_CONDITIONS];
			m_bSelect = true;
		}
		if ( m_iConditionCount < MAX_CONDITIONS )
			m_Conditions[m_iConditionCount++] = new vConditionAdd( iFieldCount, iFieldArr, iMode, iOp, sValue );
	}
	/**
	 * Records the column count from m_rs. It always returns true; a metadata error keeps the
	 * previous count.
	 */
	protected boolean BuildTable()
	{
        try	{
            ResultSetMetaData rsmd = m_rs.getMetaData();
            m_NumberOfColumns = rsmd.getColumnCount();    // Get number of columns
		} catch ( SQLException e ) {}
		return true;
	}

	/**
	 * Replaces m_rs with the rows that match sWhereIs, which is inserted as given and must be
	 * valid SQL text, then moves to the first row. The stored conditions are not applied. Returns
	 * E_SQL_READ if the query fails or no row matches.
	 */
	public int read( String sWhereIs )
	{		StringBuffer sBuf = new StringBuffer();
		sBuf.append( "SELECT * FROM " + m_sTable );

		// Append where is
		sBuf.append( " WHERE " );
		sBuf.append( sWhereIs );
		sBuf.append( " " );

		int i = E_SQL_READ;
		try
		{
        	m_rs.close();
        	m_rs = m_stmt.executeQuery( sBuf.toString() );
		}
		catch ( SQLException e )
		{
			return i;
		}
		i = first();
		return i;
	}

	public int getRecordNumber()
	{
		return 0;
	}

	public int clear()
	{
		return 0;
	}


	/**
	 * Only advances the cursor, so it yields the first row only while the cursor is still before
	 * it, as after open, exec or read.
	 */
	public int first()
	{

		try {
			if ( m_rs.next() ) return E_SQL_OK;
		} catch ( Exception e ){}

		return E_SQL_READ;
	}

	/**
	 * Advances until a row passes SelectIsOK or the rows run out.
	 */
	public int firstwc()
	{
		int iStat = first();
		if ( m_bSelect )
		{
			while ( iStat == E_SQL_OK && !SelectIsOK() )
				iStat = next();
		}
		return iStat;
	}

	/**
	 * Returns E_SQL_READ, as prev does, so lastwc and prevwc return that status without entering
	 * their loops.
	 */
	public int last()
	{

		return E_SQL_READ;
	}

	public int lastwc()
	{
		int iStat = last();
		if ( m_bSelect )
		{
			while ( iStat == E_SQL_OK && !SelectIsOK() )
				iStat = prev();
		}
		return iStat;
	}

	public int prev()
	{

		return E_SQL_READ;
	}

	public int prevwc()
	{
		int iStat = prev();
		if ( m_bSelect )
		{
			while ( iStat == E_SQL_OK && !SelectIsOK() )
				iStat = prev();
		}
		return iStat;
	}

	/**
	 * Returns E_SQL_READ both at the end of the rows and on any error, such as a closed result
	 * set.
	 */
	public int next()
	{
		try {
			if ( m_rs.next() ) return E_SQL_OK;
		} catch ( Exception e ) {}
		return E_SQL_READ;
	}

	public int nextwc()
	{
		int iStat = next();
		if ( m_bSelect )
		{
			while ( iStat == E_SQL_OK && !SelectIsOK() )
				iStat = next();
		}
		return iStat;
	}

	/**
	 * sCmdBuf is split on commas: the first token is the command path, the second (sPar1) is the
	 * WHERE text for read, update and delete, and any later tokens are ignored. The path is split
	 * on dots into prefix, file and command, so "cmd", "file.cmd" and "sql.file.cmd" are accepted.
	 * It returns -1 when the prefix is not sql, the file is not sCurFile, or the command is not
	 * handled in this phase. A null sCmdBuf means firstwc.
	 */
	public int action( String sCurFile, boolean bPreAction, String sCmdBuf, int iCount, Hashtable hData )
	{
		int i;
		String sCmd  = "";
		String sBuf2 = "";
		String sPar1 = "";
		String sPrefix= "";
		String sFile = "";
		if ( sCmdBuf != null )
		{
			i = 0;
			StringTokenizer st = new StringTokenizer( sCmdBuf, "," );
			while( st.hasMoreTokens() )
			{
				String sBuf = st.nextToken( "," );
				switch( i )
				{
				case 0: sBuf2 = sBuf; break;
				case 1: sPar1 = sBuf;
					try { Integer.parseInt( sBuf ); } catch ( Exception e ) {}
					break;
				}
				i++;
			}

			i = 0;
			st = new StringTokenizer( sBuf2, "." );
			while( st.hasMoreTokens() )
			{
				String sBuf = st.nextToken(".");
				switch( i )
				{
				case 0: sPrefix = sBuf; break;
				case 1: sFile   = sBuf; break;
				case 2: sCmd    = sBuf; break;
				}
				i++;
			}

			// A single part is the command on the current file. For example, "read,ID=5" with
			// sCurFile "orders" becomes sql.orders.read and calls read("ID=5").
			if ( sCmd.equals("") && sFile.equals("") )
			{	// $first
				sCmd    = new String( sPrefix );
				sFile   = new String( sCurFile );
				sPrefix = "sql";
			}
			else
			if ( sCmd.equals("") )
			{	// $sFileNo.first
				sCmd    = new String( sFile );
				sFile   = new String( sPrefix );
				sPrefix = "sql";
			}

			if ( !sPrefix.equals("sql") )
				return -1;
			else
			if ( !sFile.equals( sCurFile ) )
				return -1;

			// Write commands run only in the pre-action phase, and navigation and read only in the
			// other phase.
			if ( !bPreAction )
			{
				if ( sCmd.equals( "clear" ) )
					return clear();
				if ( sCmd.equals( "first" ) )
					return firstwc();
				if ( sCmd.equals( "next" ) )
					return nextwc();
				if ( sCmd.equals( "previous" ) )
					return prevwc();
				if ( sCmd.equals( "last" ) )
					return -1;
				if ( sCmd.equals( "read" ) )
					return read( sPar1 );
				if ( sCmd.equals( "readrandom" ) )
					return -1;
				if ( sCmd.equals( "forward" ) )
					return -1;
				if ( sCmd.equals( "backward" ) )
					return -1;
				if ( sCmd.equals( "set" ) )
					return -1;
			}
			else
			{
				if ( sCmd.equals( "update" ) )
					return update( sPar1, hData );
				if ( sCmd.equals( "append" ) )
					return insert( hData );
				if ( sCmd.equals( "insert" ) )
					return insert( hData );
				if ( sCmd.equals( "delete" ) )
					return delete( sPar1 );
			}
			return -1;
		}
		else
			return firstwc();
	}

	/**
	 * Builds "UPDATE t SET A=?, B=? WHERE sWhereIs" from the hData keys that checkTableData maps
	 * to a column. The keys are enumerated twice, and placeholders are bound in the order of the
	 * second pass, so hData must not change between the passes. Keys and values must be non-null
	 * Strings; otherwise a cast or copy throws past the SQLException handler.
	 */
	public int update( String sWhereIs, Hashtable hData )
	{
		PreparedStatement pstmt = null;
		StringBuffer sStmt = new StringBuffer( STMT_BUFLEN );

		int iStat = E_SQL_UPDATE;
		try
		{
			sStmt.append( "UPDATE " );
			sStmt.append( m_sTable );
			sStmt.append( " SET " );
			boolean bAppendDelimiter = false;
			Enumeration ehKey = hData.keys();
			while ( ehKey.hasMoreElements() )
			{
				Object o = ehKey.nextElement();
				String sName = new String( (String) o );
				if ( checkTableData( sName ) != 0 )
				{
					if ( bAppendDelimiter ) sStmt.append( ", " );
					sStmt.append( getPureFieldName( sName ) );
					sStmt.append( "=?" );
					bAppendDelimiter = true;
				}
			}

			// Append where is
			sStmt.append( " WHERE " );
			sStmt.append( sWhereIs );
			sStmt.append( " " );

			// Create prepared statement
			pstmt = m_con.prepareStatement( sStmt.toString() );

			// 1st: Create arguments list
			// This method must be called before any setValue... method
			pstmt.clearParameters();

			// 2nd: Add arguments
			int ix = 1;
			ehKey = hData.keys();
			while ( ehKey.hasMoreElements() )
			{
				Object o = ehKey.nextElement();
				String sName = new String( (String) o );
				String sData = new String( (String) hData.get( o ) );
				int iCol = checkTableData( sName );
				if ( iCol != 0 )
				{
					// Placeholder indexes start at 1 and advance only for accepted keys, which
					// keeps them aligned with the SET list.
					pstmt.setString( ix++ , cvtFieldData( iCol, sData ) );
				}
			}

			// use executeUpdate for all non-SELECT statements
			pstmt.executeUpdate();
			iStat = E_SQL_OK;
		}
		catch ( SQLException e )
		{
			System.err.println("SQL UPDATE //" + sStmt.toString() + "//\n" + e.getMessage() );
		}
		finally
		{
			// try to close prepared statement
			if ( pstmt != null )
				try { pstmt.close(); } catch ( SQLException e1 ) {}
		}
		return iStat;
	}

	/**
	 * Same key mapping as update, in three passes over hData: the column list, one '?' per
	 * accepted key, then the bound values. For example, {"$sql.orders.NAME"="Bo"} with m_sName
	 * "orders" gives "INSERT INTO orders (NAME) VALUES (? )".
	 */
	public int insert( Hashtable hData )
	{
		PreparedStatement pstmt = null;
		StringBuffer sStmt = new StringBuffer( STMT_BUFLEN );

		int iStat = E_SQL_INSERT;
		try
		{
			sStmt.append( "INSERT INTO " );
			sStmt.append( m_sTable );
			sStmt.append( " (" );
			boolean bAppendDelimiter = false;
			Enumeration ehKey = hData.keys();
			while ( ehKey.hasMoreElements() )
			{
				Object o = ehKey.nextElement();
				String sName = new String( (String) o );
				if ( checkTableData( sName ) != 0 )
				{
					if ( bAppendDelimiter ) sStmt.append( ", " );
					sStmt.append( getPureFieldName( sName ) );
					bAppendDelimiter = true;
				}
			}
			sStmt.append( ") " );
			sStmt.append( "VALUES (" );

			bAppendDelimiter = false;
			ehKey = hData.keys();
			while ( ehKey.hasMoreElements() )
			{
				Object o = ehKey.nextElement();
				String sName = new String( (String) o );
				if ( checkTableData( sName ) != 0 )
				{
					if ( bAppendDelimiter ) sStmt.append( ", " );
					sStmt.append( "?" );
					bAppendDelimiter = true;
				}
			}
			sStmt.append( " )" );

			// Create prepared statement
			pstmt = m_con.prepareStatement( sStmt.toString() );

			// 1st: Create arguments list
			// This method must be called before any setValue... method
			pstmt.clearParameters();

			// 2nd: Add arguments
			int ix = 1;
			ehKey = hData.keys();
			while ( ehKey.hasMoreElements() )
			{
				Object o = ehKey.nextElement();
				String sName = new String( (String) o );
				String sData = new String( (String) hData.get( o ) );
				int iCol = checkTableData( sName );
				if ( iCol != 0 )
				{
					pstmt.setString( ix++ , cvtFieldData( iCol, sData ) );
				}
			}

			// use executeUpdate for all non-SELECT statements
			pstmt.executeUpdate();
			iStat = E_SQL_OK;
		}
		catch ( SQLException e )
		{
			System.err.println("SQL INSERT //" + sStmt.toString() + " // " + e.getMessage() );
		}
		finally
		{
			// try to close prepared statement
			if ( pstmt != null )
				try { pstmt.close(); } catch ( SQLException e1 ) {}
		}
		return iStat;
	}

	/**
	 * Runs "DELETE FROM t WHERE sWhereIs" as a prepared statement with no parameters. It returns
	 * E_SQL_DELETE on failure.
	 */
	public int delete( String sWhereIs )
	{
		PreparedStatement pstmt = null;
		StringBuffer sStmt = new StringBuffer( STMT_BUFLEN );
		int iStat = E_SQL_DELETE;
		try
		{
			sStmt.append( "DELETE FROM " );
			sStmt.append( m_sTable );

			// Append where is
			sStmt.append( " WHERE " );
			sStmt.append( sWhereIs );
			sStmt.append( " " );

			// Create prepared statement
			pstmt = m_con.prepareStatement( sStmt.toString() );

			// use executeUpdate for all non-SELECT statements
			pstmt.executeUpdate();
			iStat = E_SQL_OK;
		}
		catch ( SQLException e )
		{
			System.err.println("SQL DELETE " + sStmt.toString() + " // " + e.getMessage() );
		}
		finally
		{
			// try to close prepared statement
			if ( pstmt != null )
				try { pstmt.close(); } catch ( SQLException e1 ) {}
		}
		return iStat;
	}

	/**
	 * Evaluates only the ADVANCED, EVEN and ODD conditions on the current row, joined by AND, and
	 * stops at the first failure. The other operators were already applied in SQL and are passed
	 * over here.
	 */
	boolean SelectIsOK()
	{
		boolean bOK;
		if ( m_iConditionCount == 0 )
			bOK = true;
		else
		{
			vConditionCheck vCond = new vConditionCheck();
			bOK = true;
			for ( int iCond = 0; iCond < m_iConditionCount && bOK; iCond++ )
			{
				if ( m_Conditions[iCond].m_iOp == ADVANCED || m_Conditions[iCond].m_iOp == EVEN || m_Conditions[iCond].m_iOp == ODD )
					 bOK = condcheck( vCond, m_Conditions[iCond] );
			}
		}
		return bOK;
	}

	/**
	 * For ADVANCED, the values of the listed fields are joined, each followed by a NUL character,
	 * and both sides are lowercased before calling advanced; m_sValue must be non-null. For other
	 * operators, the result is true as soon as any listed field satisfies expression, an OR across
	 * the fields. A field number below 1 yields null from getField and counts as no match.
	 */
	private boolean condcheck( vConditionCheck vCond, vConditionAdd vC )
	{
		boolean bOK;
		if ( vC.m_iOp == ADVANCED )
		{
			String sValFld;
			StringBuffer sBuf = new StringBuffer( STMT_BUFLEN );
			for ( int ix = 0; ix < vC.m_iFieldCount; ix++ )
			{
				if ( (sValFld = getField( vC.m_iFieldArr[ix] )) != null )
				{
					sBuf.append( sValFld );
					sBuf.append((char) 0 );
				}
			}

			bOK = vCond.advanced( sBuf.toString().toLowerCase(), vC.m_sValue.toLowerCase() );
		}
		else
		if ( vC.m_iOp == ENCRYPT0ZX )
		{
			bOK = false;
		}
		else
		{
			bOK = false;
			String sValFld;
			for ( int ix = 0; ix < vC.m_iFieldCount; ix++ )
			{
				if ( (sValFld = getField( vC.m_iFieldArr[ix] )) == null )
					bOK = false;
				else
					bOK = vCond.expression( sValFld, vC.m_iMode, vC.m_iOp, vC.m_sValue );

				if ( bOK )
					return true;
			}
		}
		return bOK;
	}

	/**
	 * Returns the java.sql.Types code of a 1-based column, or 0 if the metadata cannot be read.
	 */
	protected int getFieldType( int iFieldNo )
	{
		int iColType;
		iColType = 0;
		try {
        	ResultSetMetaData rsmd = m_rs.getMetaData();
			iColType = rsmd.getColumnType( iFieldNo );
		} catch ( SQLException e ) {}
		return iColType;
	}

	/**
	 * For LONGVARCHAR columns, drops CR characters and turns each LF into "<BR>", so "a\r\nb" is
	 * stored as "a<BR>b". Values for other column types pass through unchanged.
	 */
	public String cvtFieldData( int iFieldNo, String sData )
	{
		boolean bTextBlock;

		if ( iFieldNo < 1 )
			bTextBlock = false;
		else
			bTextBlock = ( getFieldType( iFieldNo ) == Types.LONGVARCHAR );

		// Convert data format for special field format
		if ( bTextBlock )
		{
			// Convert
			StringBuffer sBuf = new StringBuffer();
			int ch;
			for ( int ix = 0; ix < sData.length(); ix++ )
			{
				ch = sData.charAt( ix );
				switch ( ch )
				{
				case 13:
					break;
				case 10:
					sBuf.append( "<BR>" );
					break;
				default:
					sBuf.append((char) ch );
					break;
				}
			}
			return sBuf.toString();
		}
		return sData;
	}

	/**
	 * Maps a tag to a 1-based column of the current m_rs, or 0 when the tag is not for this table.
	 * Text before '$' is ignored, and the rest follows the same one-, two- or three-part rule as
	 * action, with m_sName as the file. Tags without '$', tags starting with "$req.", other
	 * prefixes or files, unknown columns and the reserved names return 0. For example,
	 * "$sql.orders.NAME" with m_sName "orders" returns findColumn("NAME").
	 */
	public int checkTableData( String sTag )
	{
		int iCol;
		if ( sTag == null )
			iCol = 0; // Not table
		else
		{
			int iPos = sTag.indexOf( '$' );
			if ( iPos < 0 )
				iCol = 0; // Not table
			else
			if ( sTag.startsWith( "$req." ) )
				iCol = 0;
			else
			{
				iCol = 0;
				try
				{
					String sPrefix = "";
					String sFile   = "";
					String sField  = "";
					int i = 0;
					StringTokenizer st = new StringTokenizer( sTag.substring( iPos + 1 ), "." );
					while( st.hasMoreTokens() )
					{
						String sBuf = st.nextToken(".");
						switch( i )
						{
						case 0: sPrefix = sBuf; break;
						case 1: sFile   = sBuf; break;
						case 2: sField  = sBuf; break;
						}
						i++;
					}

					if ( sField.equals("") && sFile.equals("") )
					{	// $first
						sField  = new String( sPrefix );
						sFile   = new String( m_sName );
						sPrefix = "sql";
					}
					else
					if ( sField.equals("") )
					{	// $sFileNo.first
						sField = new String( sFile );
						sFile  = new String( sPrefix );
						sPrefix ="sql";
					}

					if ( !sPrefix.equals("sql") )
						return 0;
					else
					if ( !sFile.equals( m_sName ) )
						return 0;

					// These names are never written even if such a column exists; the comparison
					// is case-sensitive.
					if ( sField.equals( "id" ) || sField.equals( "url" ) || sField.equals( "cssid" ) || sField.equals( "lang" ) )
						return 0;

					iCol = m_rs.findColumn( sField );
				}
				catch ( Exception e1 )
				{
					iCol = 0;
				}
			}
		}
		return iCol;
	}

	/**
	 * Returns only the field part of the tag, with no prefix or file check. It relies on
	 * checkTableData having accepted the tag first.
	 */
	protected String getPureFieldName( String sTag )
	{
		String sPrefix = "";
		String sFile   = "";
		String sField  = "";
		try
		{
			int iPos = sTag.indexOf( '$' );

			int i = 0;
			StringTokenizer st = new StringTokenizer( sTag.substring( iPos + 1 ), "." );
			while( st.hasMoreTokens() )
			{
				String sBuf = st.nextToken( "." );
				switch( i )
				{
				case 0: sPrefix = sBuf; break;
				case 1: sFile   = sBuf; break;
				case 2: sField  = sBuf; break;
				}
				i++;
			}
			if ( sField.equals("") && sFile.equals("") )
			{	// $first
				sField  = new String( sPrefix );
			}
			else
			if ( sField.equals("") )
			{	// $2.field
				sField = new String( sFile );
			}
			return sField;
		}
		catch ( Exception e1 )
		{
		}
		return "";
	}

	public void putTableData( String sTag, String sData )
	{
		String sField = new String("");
		if ( sTag != null )
		{
			int iPos = sTag.indexOf( '$' );
			if ( iPos >= 0 )
			{
				String sPrefix = "";
				String sFile   = "";
				int i = 0;
				StringTokenizer st = new StringTokenizer( sTag.substring( iPos + 1 ), "." );
				while( st.hasMoreTokens() )
				{
					String sBuf = st.nextToken( "." );
					switch( i )
					{
					case 0: sPrefix = sBuf; break;
					case 1: sFile   = sBuf; break;
					case 2: sField  = sBuf; break;
					}
					i++;
				}

				if ( sField.equals("") && sFile.equals("") )
				{	// $first
					sField = new String( sPrefix );
					sFile  = new String( m_sName );
					sPrefix = "sql";
				}
				else
				if ( sField.equals("") )
				{	// $2.field
					sField = new String( sFile );
					sFile  = new String( sPrefix );
					sPrefix = "sql";
				}

				if ( sPrefix.equals("sql") && !sFile.equals( m_sName ) )
				{
					return;
				}
			}
		}
	}

	/**
	 * Column count as recorded by BuildTable after open.
	 */
	public int getFieldCount() { return m_NumberOfColumns; }

	/**
	 * Returns 0 when the column is not found.
	 */
	public int getFieldNo( String sName )
	{
		int i = 0;
		try { i= m_rs.findColumn( sName ); } catch ( SQLException e ) {}
		return i;
	}
	/**
	 * Raw column bytes are decoded as ISO-8859-1 by default.
	 */
	public String getField( int iFieldNo ) {
		return getField( iFieldNo, "iso-8859-1" );
	}
	/**
	 * Decodes the raw bytes of a 1-based column with sCharset and strips trailing characters at or
	 * below space, so "abc  \n" becomes "abc". It returns null for a field number below 1 or a
	 * missing result set. A SQL NULL, a read error or an unknown charset returns "".
	 */
	public String getField( int iFieldNo, String sCharset )
	{

		String sData = null;
		if ( iFieldNo < 1 )
			sData = null;
		else
		{
			try {
				if ( m_rs == null ) return null;
				String sTmp = new String( m_rs.getBytes( iFieldNo ), sCharset );
				if ( sTmp == null )
					sData = null;
				else
				{
					sData = new String( sTmp );
					sData = rrem( sData );
				}
			}
			// Catch not found exception => return <blank>
			catch (SQLException e) { ; }
			catch (NullPointerException e) { ; }
			catch (StringIndexOutOfBoundsException e) { ; }
			catch (UnsupportedEncodingException e) { ; }
			if ( sData == null ) sData = "";
		}
		return sData;
	}
	/**
	 * Unlike getField(int), an unknown column name gives null here rather than "".
	 */
	public String getField( String sName )
	{
		String s = null;
		try { s = getField( m_rs.findColumn( sName ) ); } catch ( SQLException e ) {}
		return s;
	}
	public String getField( String sName, String sCharset )
	{
		String s = null;
		try { s = getField( m_rs.findColumn( sName ), sCharset ); } catch ( SQLException e ) {}
		return s;
	}

	/**
	 * Returns 0 when the trimmed text is not a valid int, including an empty field.
	 */
	public int getFieldInt( int iFieldNo )
	{
		int i = 0;
		try { i = Integer.parseInt( getField( iFieldNo ) ); } catch ( Exception e ) {}
		return i;
	}
	public int getFieldInt( String sName )
	{
		int i = 0;
		try { i = getFieldInt( m_rs.findColumn( sName ) ); } catch ( SQLException e ) {}
		return i;
	}

	/**
	 * Replaces the first comma with a dot, so "12,5" gives 12.5. "1,234,5" still fails and, like
	 * any other parse error, gives 0.0.
	 */
	protected double getFieldVal( int iFieldNo )
	{
		Double dv;
		try
		{
			String sVal = getField( iFieldNo );
			int iPos = sVal.indexOf( "," );
			if ( iPos >= 0 )
				sVal = sVal.substring( 0, iPos ) + '.' + sVal.substring( iPos + 1 );
			dv = new Double( sVal );
			return dv.doubleValue();
		}
		catch ( Exception e )
		{
			dv = new Double( 0.0 );
		}
		return dv.doubleValue();
	}

	public double getFieldVal( String sName )
	{
		double d = 0.0;
		try { d = getFieldVal( m_rs.findColumn( sName ) ); } catch ( SQLException e ) {}
		return d;
	}
	/**
	 * Removes trailing characters whose code is at or below space, such as blanks, tabs and line
	 * ends. Leading characters are kept, and an all-blank value becomes "".
	 */
	private String rrem( String sBuf )
	{
		int len = sBuf.length();
		while ( len > 0 && sBuf.charAt( len - 1 ) <= ' ' ) len--;
		return sBuf.substring( 0, len );
	}

}
