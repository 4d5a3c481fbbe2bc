package pelteno;

import java.util.Arrays;
import java.util.List;

/**
 * Text helpers for building SQL lists and for logging.
 */
public class StringUtil {

	/**
	 * Puts each item in place of every '%' of the pattern and joins the results with sep:
	 * ([a, b], "x.%", ",") gives "x.a,x.b".
	 */
	public static String formatList(List list, String pattern, String sep) {
		StringBuilder sb = new StringBuilder();
		for(Object item : list) {
			if(sb.length() > 0) sb.append(sep);
			sb.append(pattern.replace("%", String.valueOf(item)));
		}
		return sb.toString();
	}

	/**
	 * formatList on the comma separated items of csv.
	 */
	public static String formatCsv(String csv, String pattern, String sep) {
		return formatList(Arrays.asList(csv.split(",")), pattern, sep);
	}

	/**
	 * Trims the text and removes one pair of enclosing quotes (", ` or ').
	 */
	public static String stripQuotes(String s) {
		s = s.trim();
		if(s.length() >= 2 && "\"`'".indexOf(s.charAt(0)) >= 0 && s.charAt(s.length() - 1) == s.charAt(0))
			return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * The text with every character outside printable ASCII shown as \\uXXXX, for logging.
	 */
	public static String binDump(String s) {
		if(s == null) return "null";
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray()) {
			if(c >= 0x20 && c < 0x7f) sb.append(c);
			else sb.append(String.format("\\u%04x", (int)c));
		}
		return sb.toString();
	}
}
