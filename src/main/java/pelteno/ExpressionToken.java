package pelteno;

import java.util.regex.Pattern;

/**
 * One part of a NameTemplate: literal text (index -1) or a token such as "%8.4i" that formats
 * source @N (index N), which is row[N + 1] of a row whose values start at row[2].
 */
public class ExpressionToken {
	int index = -1;
	private String text;
	private char code;
	private int width = -1;
	private int scale = -1;
	private String value;

	public ExpressionToken(String text) {
		this.text = text;
	}

	public ExpressionToken(String token, String source) {
		this(token);
		index = Integer.parseInt(source);
		code = token.charAt(token.length() - 1);
		String[] args = token.substring(1, token.length() - 1).split("\\.", -1);
		if(args[0].length() > 0) width = Integer.parseInt(args[0]);
		if(args.length > 1 && args[1].length() > 0) scale = Integer.parseInt(args[1]);
	}

	/** Index of the column in TableInfo.columns, -1 for literal text. */
	public int getColumnIndex() { return index == -1 ? -1 : index - 1; }

	/** {width, scale}, -1 where absent. */
	public int[] getFormatArgs() { return new int[] {width, scale}; }

	public char getFormatCode() { return code; }

	public String getText() { return text; }

	public void setValue(String value) { this.value = value; }

	public String getValue() { return value; }

	public String getIndexedValue() { return index == -1 ? null : value; }

	/**
	 * Formats the source value the way the dialects' formatDatePart SQL does. Dates are
	 * "yyyy-MM-dd HH:mm:ss" text.
	 */
	public String format(String[] row) {
		if(index == -1) return text;
		String v = row[index + 1];
		boolean empty = v == null || v.length() == 0;
		switch(code) {
		case 'y': return empty ? DateConstants.DEFAULT_YEAR : v.substring(0, 4);
		case 'M': return empty ? DateConstants.DEFAULT_MONTH : v.substring(5, 7);
		case 'd': return empty ? DateConstants.DEFAULT_DAY : v.substring(8, 10);
		case 'H': return empty ? DateConstants.ZERO : v.length() < 13 ? "00" : v.substring(11, 13);
		case 'q': return month(v, empty, 3, 1);
		case 'Q': return month(v, empty, 3, 3);
		case 'r': return month(v, empty, 6, 1);
		case 'R': return month(v, empty, 6, 6);
		case 'i':
			if(empty) return DateConstants.ZERO;
			long n = Long.parseLong(v.trim());
			if(scale != -1) {
				long p = (long)Math.pow(10, scale);
				n = n / p * p;
			}
			// width counts digits only, as the SQL masks do: -5 with width 3 gives "-005"
			return width == -1 ? Long.toString(n) : (n < 0 ? "-" : "") + String.format("%0" + width + "d", Math.abs(n));
		case 's':
			if(empty) return DateConstants.UNDERSCORE;
			v = v.toUpperCase();
			return width != -1 && v.length() > width ? v.substring(0, width) : v;
		default: return "?";
		}
	}

	private static String month(String v, boolean empty, int period, int offset) {
		int m = empty ? Integer.parseInt(DateConstants.DEFAULT_MONTH) : Integer.parseInt(v.substring(5, 7));
		return String.format("%02d", (m - 1) / period * period + offset);
	}

	/**
	 * A regular expression, with no capturing group, that matches what format produces.
	 */
	public String getPattern() {
		if(index == -1) return Pattern.quote(text);
		switch(code) {
		case 'y': return "[0-9]{4}";
		case 'H': return "[0-9]{1,2}";
		case 'i': return "-?[0-9]+";
		case 's': return width == -1 ? ".+" : ".{1," + width + "}";
		case 'M': case 'd': case 'q': case 'Q': case 'r': case 'R': return "[0-9]{2}";
		default: return "\\?";
		}
	}
}
