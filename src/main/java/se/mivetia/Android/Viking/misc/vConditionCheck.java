/*
 * Evaluates one condition on a string value and returns whether it holds; a mode and an operator
 * code pick the condition. The four-argument entry point turns mode and operator names into the
 * integer constants through CompareMode and OpNum. The integer overload then dispatches. Numeric,
 * modulus, date, time and file-exists modes each go to their own Expr method, and any other mode,
 * including 0, falls into a case-insensitive text comparison. Text and numeric modes share the
 * wildcard matcher and the search-term matcher, which scores each term through compareAdvanced;
 * all fields are final, so one instance serves any number of checks.
 */
package se.mivetia.Android.Viking.misc;

import java.io.File;
import java.util.Calendar;

public class vConditionCheck {

	/**
	 * Mode codes returned by CompareMode; any other value, including the 0 it returns for an
	 * unknown name, makes expression use the text comparison.
	 */
	public final int MODE_NUM = 1;
	public final int MODE_MOD = 2;
	public final int MODE_TODAY = 3;
	public final int MODE_TIME = 4;
	public final int MODE_FILEEXISTS = 5;

 	/**
 	 * Operator codes that OpNum accepts directly as numbers as well as by name; each inverted code
 	 * from 22 to 30 is its base code plus 20, for example NOT_GREATER 22 is GREATER 2 plus 20.
 	 */
 	public final int EQUAL							= 0;		/// OP_EQUALS AND POSSIBLE TO CHANGE
 	public final int NOT_EQUAL						= 1;		/// OP_NOT_EQUAL AND POSSIBLE TO CHANGE
 	public final int GREATER						= 2;		/// OP_GREATER_THAN AND POSSIBLE TO CHANGE
 	public final int LESS							= 3;		/// OP_SMALLER_THAN AND POSSIBLE TO CHANGE
 	public final int GREATER_OR_EQUAL				= 4;		/// OP_GREATER_OR_EQUALS AND POSSIBLE TO CHANGE
 	public final int LESS_OR_EQUAL					= 5;		/// OP_SMALLER_OR_EQUALS AND POSSIBLE TO CHANGE
	public final int STARTSWITH						= 6;		/// OP_STARTS_WITH AND POSSIBLE TO CHANGE
	public final int ENDSWITH						= 7;		/// OP_ENDS_WITH AND POSSIBLE TO CHANGE
	public final int CONTAINS						= 8;		/// OP_CONTAINS AND POSSIBLE TO CHANGE
	public final int WILDCARD						= 9;		/// OP_WILDCARD AND POSSIBLE TO CHANGE
	public final int ADVANCED						= 10;		/// OP_ADVANCED AND POSSIBLE TO CHANGE
	public final int EMPTY							= 11;		/// OP_EMPTY AND POSSIBLE TO CHANGE
	public final int NOT_EMPTY						= 12;		/// OP_NEMPTY AND POSSIBLE TO CHANGE
	public final int EVEN							= 13;		/// OP_EVEN AND POSSIBLE TO CHANGE
	public final int ODD							= 14;		/// OP_ODD AND POSSIBLE TO CHANGE
	public final int ENCRYPT0ZX						= 15;		/// OP_ENCRYPT0ZX AND POSSIBLE TO CHANGE
	public final int BITAND							= 16;		/// OP_BITAND AND POSSIBLE TO CHANGE
	public final int NOT_GREATER				= 22;			/// OP_NOT_ INVERTED GREATER_THAN AND POSSIBLE TO CHANGE
	public final int NOT_LESS					= 23;			/// OP_NOT_ INVERTED SMALLER_THAN AND POSSIBLE TO CHANGE
	public final int NOT_GREATER_OR_EQUAL		= 24;			/// OP_NOT_ INVERTED GREATER_OR_EQUALS AND POSSIBLE TO CHANGE
	public final int NOT_LESS_OR_EQUAL			= 25;			/// OP_NOT_ INVERTED SMALLER_OR_EQUALS AND POSSIBLE TO CHANGE
	public final int NOT_STARTSWITH				= 26;			/// OP_NOT_ INVERTED STARTS_WITH AND POSSIBLE TO CHANGE
	public final int NOT_ENDSWITH				= 27;			/// OP_NOT_ INVERTED ENDS_WITH AND POSSIBLE TO CHANGE
	public final int NOT_CONTAINS				= 28;			/// OP_NOT_ INVERTED CONTAINS AND POSSIBLE TO CHANGE
	public final int NOT_WILDCARD				= 29;			/// OP_NOT_ INVERTED WILDCARD AND POSSIBLE TO CHANGE
	public final int NOT_ADVANCED				= 30;			/// OP_NOT_ INVERTED ADVANCED AND POSSIBLE TO CHANGE

	/**
	 * Matches a search query against sVal using plain substring tests. Terms are split on spaces
	 * outside double quotes; a leading '+' makes a term required, '-' makes it excluded, and no
	 * prefix makes it optional. The result is false as soon as a required term is missing or an
	 * excluded one is present. Otherwise, if any optional term was seen, at least one must be
	 * found, and with no optional terms the result is true. Example: for "red apple", "+apple
	 * -pear green" gives false, while "+apple -pear red" gives true.
	 */
	public boolean advanced(String sVal,String sMulti){
		StringBuffer sBuf = new StringBuffer(40);
		// True between a pair of quotes, where spaces, '+' and '-' are kept as part of the term
		// text.
		boolean bNextIsString = false;
		// A space after a nonempty term only marks it finished; the term is scored when the next
		// non-space character arrives, so runs of spaces collapse into one separator.
		boolean bSpace = false;
		char ch;
		int ix = 0;
		int il = sMulti.length();
		int iOp = 0;
		// bTested records that some optional term was scored, bValid that at least one optional
		// term was found.
		boolean bTested = false;
		boolean bValid = false;
		while (ix < il) {
			ch = sMulti.charAt(ix);
			if ((ch == ' ') && (!bNextIsString)) {
				if (sBuf.length() > 0) {
					bSpace = true;
				}
				ix++;
				continue;
			}
			if (!bNextIsString) {
				// A '+' or '-' also ends the term before it, so "foo+bar" is read as optional
				// "foo" followed by required "bar".
				if (((ch == '+') || (ch == '-') || (bSpace)) && (sBuf.length() > 0)) {
					switch (compareAdvanced(sVal, iOp, sBuf.toString())) {
						case 0:
							// FAILURE
							return false;
						// Case 3 falls through into case 4 so that a found optional term sets both
						// flags.
						case 3:
							// OPTIONAL TERM FOUND
							bValid = true;
						case 4:
							// OPTIONAL TERM TESTED
							bTested = true;
							break;
						default:
							// REQUIRED TERM FOUND OR EXCLUDED TERM MISSING
					}
					// Reset for the next term: empty buffer, no pending space, no prefix.
					sBuf.setLength(0);
					bSpace = false;
					iOp = 0;
				}
			}
			switch (ch){
				case ' ':	if (bNextIsString) sBuf.append(' ');break;
				// A closing quote scores the quoted text as one term, using the prefix seen before
				// the opening quote, as in -"two words". An empty quoted term counts as found,
				// since indexOf of an empty string is 0.
				case '"':	if (bNextIsString) {
							switch (compareAdvanced(sVal, iOp, sBuf.toString())) {
								case 0:
									// FAILURE
									return false;
								case 3:
									// OPTIONAL TERM FOUND
									bValid = true;
								case 4:
									// OPTIONAL TERM TESTED
									bTested = true;
									break;
								default:
									// REQUIRED TERM FOUND OR EXCLUDED TERM MISSING
							}
							sBuf.setLength(0);
							bSpace = false;
							iOp = 0;
							bNextIsString = false;
						}else bNextIsString = true;
						break;
				case '+':	if (bNextIsString) sBuf.append('+'); else iOp = '+';break;
				case '-':	if (bNextIsString) sBuf.append('-'); else iOp = '-';break;
				default:	sBuf.append(ch);
			}
			ix++;
		}
		// The last term is scored here, including text left open by a missing closing quote, with
		// the same outcomes written out without fall-through.
		if (sBuf.length() > 0) {
			switch (compareAdvanced(sVal, iOp, sBuf.toString())) {
				case 0:
					// FAILURE
					return false;
				case 3:
					// OPTIONAL TERM FOUND
					bTested = true;
					bValid = true;
					break;
				case 4:
					// OPTIONAL TERM TESTED
					bTested = true;
					break;
				default:
					// REQUIRED TERM FOUND OR EXCLUDED TERM MISSING
			}
		}
		if (bTested)return bValid;
		return true;
	}

	/**
	 * An unknown operator name yields 0, which is EQUAL, and an unknown mode name yields 0, which
	 * means text comparison.
	 */
	public boolean expression(String Val1,String sMode,String sOp,String ValCompareTo){
		return expression(Val1, CompareMode(sMode), OpNum(sOp), ValCompareTo);
	}

	/**
	 * Modes are checked first; only when none matches does iOp select a text operation, and an iOp
	 * with no case returns false.
	 */
	public boolean expression(String Val1,int iMode,int iOp,String ValCompareTo){
		if (iMode == MODE_NUM) {	//numerical compare
			return ExprNum(Val1, iOp, ValCompareTo);
		} else if (iMode == MODE_MOD) {	//numerical MODULUS compare
			return ExprMod(Val1, iOp, ValCompareTo);
		} else if (iMode == MODE_TODAY) {	// DATE MODE
			return ExprToday(Val1, iOp, ValCompareTo);
		} else if (iMode == MODE_TIME) {	// TIME MODE
			return ExprTime(Val1, iOp, ValCompareTo);
		} else if (iMode == MODE_FILEEXISTS) {	// FILE EXISTS MODE
			return ExprFileExists(Val1, iOp, ValCompareTo);
		} else switch (iOp) {	//text compare
			case EQUAL:
				return Val1.equalsIgnoreCase(ValCompareTo);
			case NOT_EQUAL:
				return !Val1.equalsIgnoreCase(ValCompareTo);
			case GREATER:
				// Comparison is lexicographic on lowercased text, so "10" is less than "9" here;
				// MODE_NUM is needed for numeric order.
				return Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) > 0;
			case LESS:
				return Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) < 0;
			case GREATER_OR_EQUAL:
				return Val1.equalsIgnoreCase(ValCompareTo)
						|| (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) > 0);
			case LESS_OR_EQUAL:
				return Val1.equalsIgnoreCase(ValCompareTo)
						|| (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) < 0);
			case STARTSWITH:
				return Val1.toLowerCase().startsWith(ValCompareTo.toLowerCase());
			case ENDSWITH:
				return Val1.toLowerCase().endsWith(ValCompareTo.toLowerCase());
			case CONTAINS:
				return (Val1.toLowerCase().indexOf(ValCompareTo.toLowerCase()) >= 0);
			// Both strings are lowercased first, so wildcard and advanced matching ignore case.
			case WILDCARD:
				return wildcard(Val1.toLowerCase(), ValCompareTo.toLowerCase());
			case ADVANCED:
				return advanced(Val1.toLowerCase(), ValCompareTo.toLowerCase());
			case EMPTY:
				return Val1.equals("");
			case NOT_EMPTY:
				return !Val1.equals("");
			// A value that is not an integer is treated as 0 and therefore counts as even; ODD
			// returns false for it.
			case EVEN:
				int iv = 0;
				try {
					Integer intVal = new Integer(Val1);
					iv = intVal.intValue();
				} catch (NumberFormatException nfe) {
				}
				return (iv % 2) == 0;
			case ODD:
				int iv3 = 0;
				try {
					Integer intVal = new Integer(Val1);
					iv3 = intVal.intValue();
				} catch (NumberFormatException nfe) {
				}
				return !((iv3 % 2) == 0);
			// Both sides must parse as integers; if either fails iv1 is forced to 0 and the result
			// is false. For example "6" and "3" share the bit with value 2, giving true.
			case BITAND:
				int iv1 = 0, iv2 = 0;
				try {
					Integer intVal = new Integer(Val1);
					iv1 = intVal.intValue();
					intVal = new Integer(ValCompareTo);
					iv2 = intVal.intValue();
				} catch (NumberFormatException nfe) {
					iv1 = 0;
				}
				return (iv1 & iv2)!=0;
			case NOT_GREATER:
				return Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) <= 0;
			case NOT_LESS:
				return Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) >= 0;
			case NOT_GREATER_OR_EQUAL:
				// With equality excluded this is strictly less, and NOT_LESS_OR_EQUAL below is
				// strictly greater.
				return !Val1.equalsIgnoreCase(ValCompareTo)
						&& (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) <= 0);
			case NOT_LESS_OR_EQUAL:
				return !Val1.equalsIgnoreCase(ValCompareTo)
						&& (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase())>=0 );
			case NOT_STARTSWITH:
				return !Val1.toLowerCase().startsWith(ValCompareTo.toLowerCase());
			case NOT_ENDSWITH:
				return !Val1.toLowerCase().endsWith(ValCompareTo.toLowerCase());
			case NOT_CONTAINS:
				return (Val1.toLowerCase().indexOf(ValCompareTo.toLowerCase()) < 0);
			case NOT_WILDCARD:
				return !wildcard(Val1.toLowerCase(), ValCompareTo.toLowerCase());
			case NOT_ADVANCED:
				return !advanced(Val1.toLowerCase(), ValCompareTo.toLowerCase());
		}
		return false;
	}

	/**
	 * Parses both sides as doubles, using 0 for any side that fails to parse, so "abc" EQUAL "0"
	 * is true. The ordering operators compare the numbers, while the text operators, emptiness and
	 * parity still work on the original strings.
	 */
	private boolean ExprNum(String Val1,int iOp,String ValCompareTo){
		double dIfVal = 0;
		try {
			Double Val = new Double(Val1);
			dIfVal = Val.doubleValue();
		} catch (NumberFormatException nfe) {}
		double dv2 = 0;
		try {
			Double Val = new Double(ValCompareTo);
			dv2 = Val.doubleValue();
		} catch (NumberFormatException nfe) {}
		switch (iOp) {
			case EQUAL:
				return (dIfVal == dv2);
			case NOT_EQUAL:
				return dIfVal != dv2;
			case GREATER:
				return dIfVal > dv2;
			case LESS:
				return dIfVal < dv2;
			case GREATER_OR_EQUAL:
				return dIfVal >= dv2;
			case LESS_OR_EQUAL:
				return dIfVal <= dv2;
			// These operators ignore the parsed doubles and test the raw strings, lowercased as in
			// text mode.
			case STARTSWITH:
				return Val1.toLowerCase().startsWith(ValCompareTo.toLowerCase());
			case ENDSWITH:
				return Val1.toLowerCase().endsWith(ValCompareTo.toLowerCase());
			case CONTAINS:
				return (Val1.toLowerCase().indexOf(ValCompareTo.toLowerCase()) >= 0);
			case WILDCARD:
				return wildcard(Val1.toLowerCase(), ValCompareTo.toLowerCase());
			case ADVANCED:
				return advanced(Val1.toLowerCase(), ValCompareTo.toLowerCase());
			case EMPTY:
				return Val1.equals("");
			case NOT_EMPTY:
				return !Val1.equals("");
			case EVEN:
				int iv = 0;
				try {
					iv = new Integer(Val1).intValue();
				} catch (NumberFormatException nfe) {
				}
				return (iv % 2) == 0;
			case ODD:
				int iv3 = 0;
				try {
					iv3 = new Integer(Val1).intValue();
				} catch (NumberFormatException nfe) {
				}
				return !((iv3 % 2) == 0);
			case BITAND:
				int iv1 = 0, iv2 = 0;
				try {
					iv1 = new Integer(Val1).intValue();
					iv2 = new Integer(ValCompareTo).intValue();
				} catch (NumberFormatException nfe) {
					iv1 = 0;
				}
				return (iv1 & iv2)!=0;
			// Negations of the plain comparisons, so NOT_GREATER_OR_EQUAL means strictly less and
			// NOT_LESS_OR_EQUAL strictly greater.
			case NOT_GREATER:
				return !(dIfVal > dv2);
			case NOT_LESS:
				return !(dIfVal < dv2);
			case NOT_GREATER_OR_EQUAL:
				return !(dIfVal >= dv2);
			case NOT_LESS_OR_EQUAL:
				return !(dIfVal <= dv2);
			case NOT_STARTSWITH:
				return !Val1.toLowerCase().startsWith(ValCompareTo.toLowerCase());
			case NOT_ENDSWITH:
				return !Val1.toLowerCase().endsWith(ValCompareTo.toLowerCase());
			case NOT_CONTAINS:
				return (Val1.toLowerCase().indexOf(ValCompareTo.toLowerCase()) < 0);
			case NOT_WILDCARD:
				return !wildcard(Val1.toLowerCase(), ValCompareTo.toLowerCase());
			case NOT_ADVANCED:
				return !advanced(Val1.toLowerCase(), ValCompareTo.toLowerCase());
		}
		return false;
	}
	/**
	 * The operator argument is used as the divisor: the test is whether Val1 modulo iOp equals
	 * ValCompareTo, so "7" with iOp 3 and "1" is true. Java's remainder takes the sign of the
	 * dividend, so "-7" gives -1 and matches "-1" but not "2". Non-integer input or a zero divisor
	 * gives false.
	 */
	public boolean ExprMod(String Val1,int iOp,String ValCompareTo){
		int iModVal = iOp;
		int iCmpVal, iValVal;
		try {
			iCmpVal = Integer.parseInt(ValCompareTo);
			iValVal = Integer.parseInt(Val1);
		} catch (NumberFormatException nfe) {
			return false;
		}
		if (iModVal == 0)
			return false;
		return (((iValVal % iModVal) == iCmpVal));
	}
	/**
	 * Compares the current moment with the timestamp in Val1 shifted by whole days; GREATER means
	 * now is after it and LESS means now is before it. Val1 is read by fixed character positions
	 * in the layout yyyy-MM-dd HH:mm:ss. The time part is optional, and a parse failure or a
	 * string too short for the date returns false.
	 */
	public boolean ExprToday(String Val1,int iOp,String ValCompareTo){
		int iCmpVal = 0;
		// the day offset to add to the value
		try {
			iCmpVal = Integer.parseInt(ValCompareTo);
		} catch (NumberFormatException nfe) {
			return false;
		}
		Calendar calToday = Calendar.getInstance();
		Calendar calValue = Calendar.getInstance();
		calValue.clear();
		// Hour, minute and second default to the current ones, so a date-only value with offset 0
		// equals now to the second and EQUAL is true for it.
		int h = calToday.get(Calendar.HOUR_OF_DAY);
		int u = calToday.get(Calendar.MINUTE);
		int s = calToday.get(Calendar.SECOND);
		int y, m, d;
		try {
			// month is zero-based in Calendar
			y = Integer.parseInt(Val1.substring(0, 4));
			m = Integer.parseInt(Val1.substring(5, 7));
			m--;
			d = Integer.parseInt(Val1.substring(8, 10));
			if (Val1.length() >= 13) h = Integer.parseInt(Val1.substring(11, 13));
			if (Val1.length() >= 16) u = Integer.parseInt(Val1.substring(14, 16));
			if (Val1.length() >= 19) s = Integer.parseInt(Val1.substring(17, 19));

		} catch (Exception e) {
			return false;
		}
		calValue.set(y, m, d, h, u, s);
		// add normalizes across month and year ends, so day 31 of a 31-day month plus 1 becomes
		// day 1 of the next month; a negative offset moves back.
		calValue.add(Calendar.DAY_OF_MONTH, iCmpVal);
		// Milliseconds are zeroed on both calendars so comparisons work to the second; otherwise
		// the current milliseconds would make EQUAL almost never true.
		calToday.set(Calendar.MILLISECOND, 0);
		calValue.set(Calendar.MILLISECOND, 0);
		switch (iOp) {
			case EQUAL:
				return (!calToday.before(calValue) && !calToday.after(calValue));
			case NOT_EQUAL:
				return (calToday.before(calValue) || calToday.after(calValue));
			case GREATER:
				return calToday.after(calValue);
			case LESS:
				return calToday.before(calValue);
			case GREATER_OR_EQUAL:
				return (calToday.after(calValue) || (!calToday.before(calValue) && !calToday.after(calValue)));
			case LESS_OR_EQUAL:
				return (calToday.before(calValue) || (!calToday.before(calValue) && !calToday.after(calValue)));
			case NOT_GREATER:
				// less or equal
				return !(calToday.after(calValue));
			case NOT_LESS:
				// greater or equal
				return !(calToday.before(calValue));
			// Not after and not equal, which reduces to strictly before; the next case likewise
			// reduces to strictly after.
			case NOT_GREATER_OR_EQUAL:
				// less
				return (!calToday.after(calValue) && (calToday.before(calValue) || calToday.after(calValue)));
			case NOT_LESS_OR_EQUAL:
				// greater
				return (!calToday.before(calValue) && (calToday.before(calValue) || calToday.after(calValue)));
		}
		return false;

	}
	/**
	 * Compares the current time with a clock time in Val1, read by fixed positions as HH, mm and
	 * ss and placed on today's date. Fields missing from a short value take the current hour,
	 * minute or second, and a parse failure returns false.
	 */
	public boolean ExprTime(String Val1,int iOp,String ValCompareTo){
		int iCmpVal = 0;
		// the compare value must be numeric
		try {
			iCmpVal = Integer.parseInt(ValCompareTo);
		} catch (NumberFormatException nfe) {
			return false;
		}
		Calendar calToday = Calendar.getInstance();
		Calendar calValue = Calendar.getInstance();
		int y = calToday.get(Calendar.YEAR);
		int m = calToday.get(Calendar.MONTH);
		int d = calToday.get(Calendar.DAY_OF_MONTH);
		calValue.clear();
		int h = calToday.get(Calendar.HOUR_OF_DAY);
		int u = calToday.get(Calendar.MINUTE);
		int s = calToday.get(Calendar.SECOND);
		try {
			if (Val1.length() >= 2) h = Integer.parseInt(Val1.substring(0, 2));
			if (Val1.length() >= 5) u = Integer.parseInt(Val1.substring(3, 5));
			if (Val1.length() >= 8) s = Integer.parseInt(Val1.substring(6, 8));
		} catch (Exception e) {
			return false;
		}
		// Year, month and day come from today, so a value such as "23:59" is always compared
		// within the current day.
		calValue.set(y, m, d, h, u, s);
		calToday.set(Calendar.MILLISECOND, 0);
		calValue.set(Calendar.MILLISECOND, 0);
		switch (iOp) {
			case EQUAL:
				return (!calToday.before(calValue) && !calToday.after(calValue));
			case NOT_EQUAL:
				return (calToday.before(calValue) || calToday.after(calValue));
			case GREATER:
				return calToday.after(calValue);
			case LESS:
				return calToday.before(calValue);
			case GREATER_OR_EQUAL:
				return (calToday.after(calValue) || (!calToday.before(calValue) && !calToday.after(calValue)));
			case LESS_OR_EQUAL:
				return (calToday.before(calValue) || (!calToday.before(calValue) && !calToday.after(calValue)));
			case NOT_GREATER:
				// less or equal
				return !(calToday.after(calValue));
			case NOT_LESS:
				// greater or equal
				return !(calToday.before(calValue));
			case NOT_GREATER_OR_EQUAL:
				// less
				return (!calToday.after(calValue) && (calToday.before(calValue) || calToday.after(calValue)));
			case NOT_LESS_OR_EQUAL:
				// greater
				return (!calToday.before(calValue) && (calToday.before(calValue) || calToday.after(calValue)));
		}
		return false;

	}
	/**
	 * Tests whether the path in Val1 exists and compares that result, as 1 or 0, with
	 * ValCompareTo. So "1" with EQUAL is true for an existing path and "0" for a missing one, and
	 * a compare value that is not an integer counts as 0. Only EQUAL and NOT_EQUAL are handled;
	 * other codes return false.
	 */
	public boolean ExprFileExists(String Val1,int iOp,String ValCompareTo){
		String sPath = new String(Val1);
		// Paths may be written with forward slashes; they are converted to the platform separator
		// before the check.
		sPath = sPath.replace('/',File.separatorChar);
		int iv1 = (new File(sPath).exists()) ? 1 : 0;
		int iv2 = 0;
		try {
			Integer iVal2 = new Integer(ValCompareTo);
			iv2 = iVal2.intValue();
		} catch (NumberFormatException nfe) {
		}
		switch (iOp) {
			case EQUAL:
				return (iv1 == iv2);
			case NOT_EQUAL:
				return iv1 != iv2;
		}
		return false;
	}
	//=========================================================================
	//	May use wildcard '?' for matching any character and '*' for nth number of matching anything
	//-------------------------------------------------------------------------
	private boolean wildcard(String sp, String wc) {
		// Walks sp and pattern wc from the left, advancing one character in each for a literal or
		// '?'.
		int wcl = 0;
		int spl = 0;
		int splength = sp.length();
		int wclength = wc.length();
		while ((wcl < wclength) && (spl < splength)) {
			switch (wc.charAt(wcl)) {
				// For '*', each suffix of sp from the current position is tried recursively
				// against the rest of the pattern. If none matches, spl jumps to the end, so the
				// loop stops and only trailing stars can still succeed. Example: "abc" with "a*c"
				// tries "bc" and then "c" against "c", and the second succeeds.
				case '*':
					wcl++;
					int spl1;
					for (spl1 = spl; spl1 < splength; spl1++) {
						if (wildcard(sp.substring(spl1), wc.substring(wcl))) return true;
					}
					spl = spl1;
					continue;
				case '?':
					break;
				default:
					// A literal mismatch ends the match at once; ignoring case relies on callers
					// lowercasing both strings.
					if (wc.charAt(wcl) != sp.charAt(spl)) return false;
			}
			spl++;
			wcl++;
		}
		while ((wcl < wclength) && (wc.charAt(wcl) == '*')) wcl++;
		// Trailing stars are skipped just before this, so an empty sp matches "*" or "***";
		// otherwise both strings must be fully consumed, so "ab" does not match "a".
		return ((wcl == wclength) && (spl == splength));
	}
	/**
	 * Scores one term by substring search. With '+' it returns 1 if found and 0 if not, with '-' 0
	 * if found and 2 if not, and with no prefix 3 if found and 4 if not. The caller treats 0 as
	 * failure, counts 3 and 4 as optional results, and accepts 1 and 2 without change.
	 */
	private int compareAdvanced(String Val1,int iOp,String Val2) {
		switch (iOp) {
			case '+':
				return ((Val1.indexOf(Val2) >= 0)?1:0);
			case '-':
				return ((Val1.indexOf(Val2) >= 0)?0:2);
			default:
				return ((Val1.indexOf(Val2) >= 0)?3:4);
		}
	}
	/**
	 * Mode names are matched ignoring case; null or an unknown name gives 0, which expression
	 * treats as text mode.
	 */
	public int CompareMode(String mode) {
		if (mode != null) {
			if (mode.equalsIgnoreCase("num"))return MODE_NUM;
			else if (mode.equalsIgnoreCase("modulus")) return MODE_MOD;
			else if (mode.equalsIgnoreCase("today"))   return MODE_TODAY;
			else if (mode.equalsIgnoreCase("time"))	   return MODE_TIME;
			else if (mode.equalsIgnoreCase("fileexists"))	   return MODE_FILEEXISTS;
		}
		return 0;
	}

	/**
	 * A numeric string is returned as its value without any range check, so "3" gives LESS. Names
	 * are tried only when that number is 0 or does not parse. "0", "equal" and any unknown name
	 * all end as 0, which is EQUAL, and null also returns 0.
	 */
	public int OpNum(String Op) {
		if (Op == null) return 0;
		int iOp = 0;
		try {
			iOp = Integer.parseInt(Op);
		} catch (NumberFormatException nfe) {
		}
		if (iOp != 0) return iOp;

		if (Op.equalsIgnoreCase("notequal") || Op.equalsIgnoreCase("nequal")) return NOT_EQUAL;			else
		if (Op.equalsIgnoreCase("greater")) return GREATER;							else
		if (Op.equalsIgnoreCase("less") || Op.equalsIgnoreCase("lessthan")) return LESS;						else
		if (Op.equalsIgnoreCase("greaterorequal") || Op.equalsIgnoreCase("greater_or_equal")) return GREATER_OR_EQUAL;	else
		if (Op.equalsIgnoreCase("lessorequal") || Op.equalsIgnoreCase("lessthan_or_equal")) return LESS_OR_EQUAL;		else
		if (Op.equalsIgnoreCase("startswith") || Op.equalsIgnoreCase("beginningwith")) return STARTSWITH;			else
		if (Op.equalsIgnoreCase("endswith") || Op.equalsIgnoreCase("endingwith")) return ENDSWITH;					else
		if (Op.equalsIgnoreCase("contains") || Op.equalsIgnoreCase("containing")) return CONTAINS;					else
		if (Op.equalsIgnoreCase("wildcard")) return WILDCARD;					else
		if (Op.equalsIgnoreCase("advanced") || Op.equalsIgnoreCase("searching")) return ADVANCED;					else
		if (Op.equalsIgnoreCase("empty")) return EMPTY;					else
		if (Op.equalsIgnoreCase("notempty") || Op.equalsIgnoreCase("nempty")) return NOT_EMPTY;					else
		if (Op.equalsIgnoreCase("even")) return EVEN;					else
		if (Op.equalsIgnoreCase("odd")) return ODD;					else
		if (Op.equalsIgnoreCase("encrypt0zx")) return ENCRYPT0ZX;		else
		if (Op.equalsIgnoreCase("bitand")) return BITAND;		else
		if (Op.equalsIgnoreCase("notgreater") || Op.equalsIgnoreCase("ngreater")) return NOT_GREATER;							else
		if (Op.equalsIgnoreCase("notless") || Op.equalsIgnoreCase("nlessthan")) return NOT_LESS;						else
		if (Op.equalsIgnoreCase("notgreaterorequal") || Op.equalsIgnoreCase("ngreater_or_equal")) return NOT_GREATER_OR_EQUAL;	else
		if (Op.equalsIgnoreCase("notlessorequal") || Op.equalsIgnoreCase("nlessthan_or_equal")) return NOT_LESS_OR_EQUAL;		else
		if (Op.equalsIgnoreCase("notstartswith") || Op.equalsIgnoreCase("nbeginningwith")) return NOT_STARTSWITH;			else
		if (Op.equalsIgnoreCase("notendswith") || Op.equalsIgnoreCase("nendingwith")) return NOT_ENDSWITH;					else
		if (Op.equalsIgnoreCase("notcontains") || Op.equalsIgnoreCase("ncontaining")) return NOT_CONTAINS;					else
		if (Op.equalsIgnoreCase("notwildcard")) return NOT_WILDCARD;					else
		if (Op.equalsIgnoreCase("notadvanced") || Op.equalsIgnoreCase("nsearcing")) return NOT_ADVANCED;					else
			return 0;

	}
}
