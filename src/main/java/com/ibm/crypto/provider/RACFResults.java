/*
 * Turns a binary result block into either a normal return or an IOException with a readable
 * message. checkResults reads four big-endian ints from resultsBytes: a function code, then three
 * return codes. If the last three codes are zero it returns. Otherwise it picks a category text
 * from the codes, first from generic combinations and then from combinations specific to the
 * function code, and throws. zByteArrayToString converts the user id and alias bytes with the code
 * page held in CodePage_Cp1047. The static initializer fills the text table and the debug,
 * className and code page fields through unmask and decode before any constructor or method runs.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RACFResults {

	/**
	 * checkResults reads the first 16 bytes as four ints; when this is null it returns without
	 * checking anything.
	 */
	private byte[] resultsBytes = null;

	/**
	 * Converted through zByteArrayToString and added to the error message only when non-null;
	 * aliasBytes below is handled the same way.
	 */
	private byte[] useridBytes = null;

	private byte[] aliasBytes = null;

	/**
	 * Function codes compared with the first int (rc1) in checkResults; other rc1 values get only
	 * the generic categories and the fallback.
	 */
	private static final int functionNewRing = 7;

	private static final int functionDataPut = 8;

	private static final int functionDataRemove = 9;

	private static final int functionDataRefresh = 11;

	/**
	 * Null disables tracing; every trace call below checks this first.
	 */
	private static Debug debug;

	private static String className;

	/**
	 * Charset name passed to new String in zByteArrayToString; set in the second loop of the
	 * static initializer.
	 */
	private static String CodePage_Cp1047;

	static {
		// Holds 55 entries, one per loop pass; slot order matters because methods read fixed
		// indices up to 54.
		String[] sArr = new String[55];
		String s = "";
		// State -1 reaches default, which fills slot 0 and sets i to 0; each case n then fills
		// slot n+1 and moves to n+1, so slots fill in order 0 to 54.
		int i = -1;
		while (true) {
			String k = decode(unmask(s));
			switch (i) {
			case 0:
				sArr[1] = k;
				s = "";
				i = 1;
				continue;
			case 1:
				sArr[2] = k;
				s = "";
				i = 2;
				continue;
			case 2:
				sArr[3] = k;
				s = "";
				i = 3;
				continue;
			case 3:
				sArr[4] = k;
				s = "";
				i = 4;
				continue;
			case 4:
				sArr[5] = k;
				s = "";
				i = 5;
				continue;
			case 5:
				sArr[6] = k;
				s = "";
				i = 6;
				continue;
			case 6:
				sArr[7] = k;
				s = "";
				i = 7;
				continue;
			case 7:
				sArr[8] = k;
				s = "";
				i = 8;
				continue;
			case 8:
				sArr[9] = k;
				s = "";
				i = 9;
				continue;
			case 9:
				sArr[10] = k;
				s = "";
				i = 10;
				continue;
			case 10:
				sArr[11] = k;
				s = "";
				i = 11;
				continue;
			case 11:
				sArr[12] = k;
				s = "";
				i = 12;
				continue;
			case 12:
				sArr[13] = k;
				s = "";
				i = 13;
				continue;
			case 13:
				sArr[14] = k;
				s = "";
				i = 14;
				continue;
			case 14:
				sArr[15] = k;
				s = "";
				i = 15;
				continue;
			case 15:
				sArr[16] = k;
				s = "";
				i = 16;
				continue;
			case 16:
				sArr[17] = k;
				s = "";
				i = 17;
				continue;
			case 17:
				sArr[18] = k;
				s = "";
				i = 18;
				continue;
			case 18:
				sArr[19] = k;
				s = "";
				i = 19;
				continue;
			case 19:
				sArr[20] = k;
				s = "";
				i = 20;
				continue;
			case 20:
				sArr[21] = k;
				s = "";
				i = 21;
				continue;
			case 21:
				sArr[22] = k;
				s = "";
				i = 22;
				continue;
			case 22:
				sArr[23] = k;
				s = "";
				i = 23;
				continue;
			case 23:
				sArr[24] = k;
				s = "";
				i = 24;
				continue;
			case 24:
				sArr[25] = k;
				s = "";
				i = 25;
				continue;
			case 25:
				sArr[26] = k;
				s = "";
				i = 26;
				continue;
			case 26:
				sArr[27] = k;
				s = "";
				i = 27;
				continue;
			case 27:
				sArr[28] = k;
				s = "";
				i = 28;
				continue;
			case 28:
				sArr[29] = k;
				s = "";
				i = 29;
				continue;
			case 29:
				sArr[30] = k;
				s = "";
				i = 30;
				continue;
			case 30:
				sArr[31] = k;
				s = "";
				i = 31;
				continue;
			case 31:
				sArr[32] = k;
				s = "";
				i = 32;
				continue;
			case 32:
				sArr[33] = k;
				s = "";
				i = 33;
				continue;
			case 33:
				sArr[34] = k;
				s = "";
				i = 34;
				continue;
			case 34:
				sArr[35] = k;
				s = "";
				i = 35;
				continue;
			case 35:
				sArr[36] = k;
				s = "";
				i = 36;
				continue;
			case 36:
				sArr[37] = k;
				s = "";
				i = 37;
				continue;
			case 37:
				sArr[38] = k;
				s = "";
				i = 38;
				continue;
			case 38:
				sArr[39] = k;
				s = "";
				i = 39;
				continue;
			case 39:
				sArr[40] = k;
				s = "";
				i = 40;
				continue;
			case 40:
				sArr[41] = k;
				s = "";
				i = 41;
				continue;
			case 41:
				sArr[42] = k;
				s = "";
				i = 42;
				continue;
			case 42:
				sArr[43] = k;
				s = "";
				i = 43;
				continue;
			case 43:
				sArr[44] = k;
				s = "";
				i = 44;
				continue;
			case 44:
				sArr[45] = k;
				s = "";
				i = 45;
				continue;
			case 45:
				sArr[46] = k;
				s = "";
				i = 46;
				continue;
			case 46:
				sArr[47] = k;
				s = "";
				i = 47;
				continue;
			case 47:
				sArr[48] = k;
				s = "";
				i = 48;
				continue;
			case 48:
				sArr[49] = k;
				s = "";
				i = 49;
				continue;
			case 49:
				sArr[50] = k;
				s = "";
				i = 50;
				continue;
			case 50:
				sArr[51] = k;
				s = "";
				i = 51;
				continue;
			case 51:
				sArr[52] = k;
				s = "";
				i = 52;
				continue;
			case 52:
				sArr[53] = k;
				s = "";
				i = 53;
				continue;
			case 53:
				sArr[54] = k;
				// This break only leaves the switch; the break after the switch ends the while
				// loop after the 55th pass.
				break;
			default:
				sArr[0] = k;
				s = "";
				i = 0;
				continue;
			}
			break;
		}
		
		// Assigned here although declared below; a static final may be assigned before its
		// declaration, and this runs before any constructor or method reads the table.
		encodedStrings = sArr;
		
		s = "";
		i = -1;
		// Three passes in order: default creates debug, then state 0 sets className, then state 1
		// sets the code page and ends the loop.
		while (true) {
			String k = decode(unmask(s));
			switch (i) {
			case 0:
				RACFResults.className = k;
				s = "";
				i = 1;
				continue;
			case 1:
				RACFResults.CodePage_Cp1047 = k;
				break;
			default:
				RACFResults.debug = Debug.getInstance(k);
				s = "";
				i = 0;
				continue;
			}
			break;
		}
	}

	private static final String[] encodedStrings;

	/**
	 * Only traces entry and exit; no fields are set, so the byte arrays start null.
	 */
	public RACFResults() {
		if (RACFResults.debug != null) {
			RACFResults.debug.entry(16384L, RACFResults.className,
					RACFResults.encodedStrings[0]);
			RACFResults.debug.exit(16384L, RACFResults.className,
					RACFResults.encodedStrings[0]);
		}
	}

	public void checkResults() throws IOException {
		if (RACFResults.debug != null)
			RACFResults.debug.entry(16384L, RACFResults.className,
					RACFResults.encodedStrings[22]);
		// A null block counts as nothing to check, so the method returns normally instead of
		// throwing.
		if (resultsBytes == null) {
			if (RACFResults.debug != null) {
				RACFResults.debug.text(16384L, RACFResults.className,
						RACFResults.encodedStrings[22],
						RACFResults.encodedStrings[42]);
				RACFResults.debug.exit(16384L, RACFResults.className,
						RACFResults.encodedStrings[22]);
			}
			return;
		}
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		int rc1 = 0;
		int rc2 = 0;
		int rc3 = 0;
		int rc4 = 0;
		// DataInputStream reads big-endian ints, so bytes 00 00 00 08, 00 00 00 04, 00 00 00 04,
		// 00 00 00 00 give rc1=8, rc2=4, rc3=4, rc4=0; fewer than 16 bytes raise an IOException
		// that the catch rewraps with a prefix text.
		bais = new ByteArrayInputStream(resultsBytes);
		dis = new DataInputStream(bais);
		try {
			rc1 = dis.readInt();
			rc2 = dis.readInt();
			rc3 = dis.readInt();
			rc4 = dis.readInt();
			dis.close();
		} catch (IOException ioe) {
			if (RACFResults.debug != null)
				RACFResults.debug.exception(16384L, RACFResults.className,
						RACFResults.encodedStrings[22], ioe);
			throw new IOException(RACFResults.encodedStrings[23]
					+ ioe.getMessage());
		}
		// Success depends only on rc2 to rc4; rc1 is ignored here.
		if ((rc2 == 0) && (rc3 == 0) && (rc4 == 0)) {
			if (RACFResults.debug != null) {
				RACFResults.debug.text(16384L, RACFResults.className,
						RACFResults.encodedStrings[22],
						RACFResults.encodedStrings[33]);
				RACFResults.debug.exit(16384L, RACFResults.className,
						RACFResults.encodedStrings[22]);
			}
			return;
		}
		// Joins the three codes with separator entry 8, for example 8, 8, 32 gives "8", separator,
		// "8", separator, "32".
		String sRc = "" + rc2 + RACFResults.encodedStrings[8] + rc3
				+ RACFResults.encodedStrings[8] + rc4 + "";
		String sUserid = RACFResults.zByteArrayToString(useridBytes);
		String sAlias = RACFResults.zByteArrayToString(aliasBytes);
		// When the bytes are null the part is the empty string, so the message simply omits the
		// user id; the alias is treated the same way.
		String spUserid = sUserid == null ? ""
				: RACFResults.encodedStrings[45] + sUserid + "";
		String spAlias = sAlias == null ? ""
				: RACFResults.encodedStrings[13] + sAlias + "";
		String errorCategory = null;
		// Default verb; only function code 11 replaces it.
		String errorVerb = RACFResults.encodedStrings[46];
		// Generic categories come first from the codes alone; the function switch below may
		// overwrite them, and if it finds no match, as for rc1=7 with 8, 8, 4, the generic entry
		// 15 stays.
		if ((rc2 == 4) && (rc3 == 0) && (rc4 == 0)) {
			errorCategory = RACFResults.encodedStrings[21];
		} else if ((rc2 == 8) && (rc3 == 8)) {
			switch (rc4) {
			case 4:
				errorCategory = RACFResults.encodedStrings[15];
				break;
			case 8:
				errorCategory = RACFResults.encodedStrings[5];
				break;
			case 12:
				errorCategory = RACFResults.encodedStrings[34];
				break;
			case 16:
				errorCategory = RACFResults.encodedStrings[10];
				break;
			case 20:
				errorCategory = RACFResults.encodedStrings[26];
				break;
			case 24:
				errorCategory = RACFResults.encodedStrings[11];
				break;
			case 28:
				errorCategory = RACFResults.encodedStrings[4];
				break;
			case 72:
				errorCategory = RACFResults.encodedStrings[31];
			}
		}
		// Function-specific categories; for example rc1=8 with 8, 8, 32 gives entry 9, and rc1=9
		// with the same codes also gives entry 9.
		switch (rc1) {
		case functionNewRing:
			if ((rc2 == 8) && (rc3 == 8)) {
				switch (rc4) {
				case 32:
					errorCategory = RACFResults.encodedStrings[47];
					break;
				case 36:
					errorCategory = RACFResults.encodedStrings[39];
					break;
				case 40:
					errorCategory = RACFResults.encodedStrings[20];
					break;
				case 44:
					errorCategory = RACFResults.encodedStrings[6];
					break;
				}
			}
			break;
		case functionDataPut:
			if ((rc2 == 4) && (rc3 == 4)) {
				switch (rc4) {
				case 0:
					errorCategory = RACFResults.encodedStrings[25];
					break;
				case 4:
					errorCategory = RACFResults.encodedStrings[43];
					break;
				case 8:
					errorCategory = RACFResults.encodedStrings[16];
					break;
				case 12:
					errorCategory = RACFResults.encodedStrings[18];
					break;
				case 16:
					errorCategory = RACFResults.encodedStrings[28];
					break;
				}
			} else if ((rc2 == 8) && (rc3 == 8)) {
				switch (rc4) {
				case 32:
					errorCategory = RACFResults.encodedStrings[9];
					break;
				case 36:
					errorCategory = RACFResults.encodedStrings[29];
					break;
				case 40:
					errorCategory = RACFResults.encodedStrings[17];
					break;
				case 44:
					errorCategory = RACFResults.encodedStrings[24];
					break;
				case 48:
					errorCategory = RACFResults.encodedStrings[49];
					break;
				case 52:
					errorCategory = RACFResults.encodedStrings[27];
					break;
				case 56:
					errorCategory = RACFResults.encodedStrings[32];
					break;
				case 60:
					errorCategory = RACFResults.encodedStrings[37];
					break;
				case 64:
					errorCategory = RACFResults.encodedStrings[2];
					break;
				case 68:
					errorCategory = RACFResults.encodedStrings[50];
					break;
				case 76:
					errorCategory = RACFResults.encodedStrings[51];
					break;
				case 80:
					errorCategory = RACFResults.encodedStrings[48];
					break;
				case 84:
					errorCategory = RACFResults.encodedStrings[35];
					break;
				case 92:
					errorCategory = RACFResults.encodedStrings[14];
				}
			}
			break;
		case functionDataRemove:
			if ((rc2 == 4) && (rc3 == 4)) {
				switch (rc4) {
				case 0:
					errorCategory = RACFResults.encodedStrings[19];
					break;
				case 4:
					errorCategory = RACFResults.encodedStrings[44];
					break;
				case 8:
					errorCategory = RACFResults.encodedStrings[41];
					break;
				case 12:
					errorCategory = RACFResults.encodedStrings[40];
				}
			} else if ((rc2 == 8) && (rc3 == 8)) {
				switch (rc4) {
				case 32:
					errorCategory = RACFResults.encodedStrings[9];
					break;
				case 36:
					errorCategory = RACFResults.encodedStrings[38];
					break;
				case 40:
					errorCategory = RACFResults.encodedStrings[35];
				}
			}
			break;
		case functionDataRefresh:
			// The verb changes for function code 11 whatever the codes are, even when no category
			// matches.
			errorVerb = RACFResults.encodedStrings[1];
			if ((rc2 == 4) && (rc3 == 4) && (rc4 == 0)) {
				errorCategory = RACFResults.encodedStrings[12];
			}
			break;
		}
		// Fallback category for any code combination that no switch above matched.
		if (errorCategory == null) {
			errorCategory = RACFResults.encodedStrings[3];
		}
		// Message order: prefix, verb, category, entry 30, rc1, alias part, user id part, entry
		// 36, the joined codes.
		String errorMessage = new String(RACFResults.encodedStrings[7]
				+ errorVerb + errorCategory + RACFResults.encodedStrings[30]
				+ rc1 + "" + spAlias + spUserid
				+ RACFResults.encodedStrings[36] + sRc);
		if (RACFResults.debug != null) {
			RACFResults.debug.text(16384L, RACFResults.className,
					RACFResults.encodedStrings[22], errorMessage);
			RACFResults.debug.exit(16384L, RACFResults.className,
					RACFResults.encodedStrings[22]);
		}
		// Reached for every non-zero result, so callers see any failure as an IOException.
		throw new IOException(errorMessage);
	}

	/**
	 * Returns null for null input, which checkResults uses to omit parts; an unknown charset name
	 * becomes an IOException wrapping the UnsupportedEncodingException.
	 */
	public static String zByteArrayToString(byte[] byteIn) throws IOException {
		if (RACFResults.debug != null)
			RACFResults.debug.entry(16384L, RACFResults.className,
					RACFResults.encodedStrings[52]);
		String stringOut = null;
		if (byteIn == null) {
			if (RACFResults.debug != null) {
				RACFResults.debug.text(16384L, RACFResults.className,
						RACFResults.encodedStrings[52],
						RACFResults.encodedStrings[53]);
				RACFResults.debug.exit(16384L, RACFResults.className,
						RACFResults.encodedStrings[52]);
			}
			return null;
		}
		try {
			stringOut = new String(byteIn, RACFResults.CodePage_Cp1047);
		} catch (UnsupportedEncodingException uee) {
			if (RACFResults.debug != null) {
				RACFResults.debug.exception(16384L, RACFResults.className,
						RACFResults.encodedStrings[52], uee);
			}
			throw new IOException(RACFResults.encodedStrings[54] + uee);
		}
		if (RACFResults.debug != null) {
			RACFResults.debug.exit(16384L, RACFResults.className,
					RACFResults.encodedStrings[52], stringOut);
		}
		return stringOut;
	}

	// First step of string decoding: single-character input gets its char masked with 0x49.
	private static char[] unmask(String s) {
		// toCharArray returns a new array, so this step and decode change characters in place
		// without touching s.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x49;
		}
		return chars;
	}

	// Second step of string decoding: XOR with a repeating five-value key, then intern.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by position: index 0 uses 62, 1 uses 118, 2 uses 23, 3 uses 101, 4
			// uses 73; index 7 gives 7 % 5 = 2, so key 23.
			switch (i % 5) {
			case 0:
				key = 62;
				break;
			case 1:
				key = 118;
				break;
			case 2:
				key = 23;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the shared instance, so equal decoded texts are one String object.
		return new String(chars).intern();
	}

}
