package pelteno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a template once into an ordered list of parts, literal text and % tokens alike. formatRow
 * joins the parts in that order to build a name, and extractValues matches a name against the same
 * parts.
 */
public class NameTemplate {
	List parts = new ArrayList();

	/**
	 * Demo that formats each sample row, parses the resulting name back and prints the value
	 * recovered for each part.
	 */
	public static void main(String[] args) {
		String template = "/@3(%y-%M-%d-%q-%Q-%r-%R-%H)/@1(%8.4i-%8i-%.2i)/@2(%s-%3s)_part$#@!~";
		NameTemplate nameTemplate = new NameTemplate(template);
		System.out.println("Format: " + template);
		for(int i = 0; i < sampleRows.length; i++) {
			System.out.println(Arrays.asList(sampleRows[i]));
			String fileName = nameTemplate.formatRow(sampleRows[i]);
			System.out.println("Name:" + fileName);
			nameTemplate.extractValues(fileName);
			for(Iterator j = nameTemplate.parts.iterator(); j.hasNext();) {
				ExpressionToken ex = (ExpressionToken)j.next();
				System.out.println("\t" + ex.getValue());
			}
			System.out.println();
		}
	}
	
	public NameTemplate(String templateStr) {
		// Matches "@N(...)": group 1 is the source number and group 2 the content. The content
		// stops at the first ')' and so cannot contain one.
		Pattern sourceReference = Pattern.compile("@([0-9]+)\\(([^)]+)\\)");
		// A token is '%', optional digits and dots, then one letter from yMdqQrRHis. For "%8.4i",
		// group 1 is "8.4" and group 2 is "i".
		Pattern fileToken = Pattern.compile("%([0-9\\.]*)([yMdqQrRHis])");
		Matcher outerMatcher = sourceReference.matcher(templateStr);
		
		// End of the previous reference (start of template at first)
		int rightPos = 0;
		
		// Find and process source references in template (e.g. @1(%2M-%y))
		while(outerMatcher.find()) {
			// Start and end of the whole reference within template. Example: @1(%8.4i-%8i-%.2i)
			int leftPos = outerMatcher.start();
			int rightPosNext = outerMatcher.end();

			// Process text between last reference and current one. Necessary as it may contain special characters like '*'. Example: "/" in @3(%y-%M-%d-%q-%Q-%r-%R-%H)/@1(%8.4i-%8i-%.2i)/@2(%s-%3s)_part$#@!~
			if(leftPos > rightPos) {
				// Literal text between references becomes a part of its own so that it keeps its
				// place in the name.
				ExpressionToken token = new ExpressionToken(templateStr.substring(rightPos, leftPos));
				parts.add(token);
			}
			
			// Iterate through current reference. Example: %8.4i-%8i-%.2i
			String innerContent = outerMatcher.group(2);
			Matcher innerMatcher = fileToken.matcher(innerContent);
			// Start of inner reference
			int innerRightPos = 0;
			while(innerMatcher.find()) {
				// Start and end of token in innerContent
				int innerLeft = innerMatcher.start();
				int innerRight = innerMatcher.end();
				// Whole token including '%'. Example: %8.4i
				String token = innerMatcher.group();
				
				// Process text between the previous token and this one. Necessary as this text may contain special characters like '*'
				if(innerLeft > innerRightPos) {
					ExpressionToken ex = new ExpressionToken(innerContent.substring(innerRightPos, innerLeft));
					parts.add(ex);
				}

				// Skip source references such as '@1'
				if(token.startsWith("@")) {
					innerRightPos = innerRight;
				}
				else {
				// If this is a token element ex. '%8.4i' then process it
					ExpressionToken ex = new ExpressionToken(token, outerMatcher.group(1));
					parts.add(ex);
					innerRightPos = innerRight;
				}
			}
			// Process text after the last token. Example: "h" in @1(%Hh)
			if(innerContent.length() > innerRightPos) {
				ExpressionToken ex = new ExpressionToken(innerContent.substring(innerRightPos));
				parts.add(ex);
			}
			rightPos = rightPosNext;
		}
		// Process text after last reference
		if(templateStr.length() > rightPos) {
			ExpressionToken ex = new ExpressionToken(templateStr.substring(rightPos));
			parts.add(ex);
		}
	}
	
	// Generate file name from template 
	public String formatRow(String[] row) {
		StringBuffer fileName = new StringBuffer();
		for(Iterator i = parts.iterator(); i.hasNext();) {
			ExpressionToken part = (ExpressionToken)i.next();
			fileName.append(part.format(row));
		}
		return fileName.toString();
	}
	
	// Extract values from file name based on pattern
	public void extractValues(String fileName) {
		StringBuilder sb = new StringBuilder();
		for(Iterator i = parts.iterator();i.hasNext();) {
			ExpressionToken part = (ExpressionToken)i.next();
			// Each part's pattern is wrapped in one group, so group i + 1 belongs to part i. This
			// holds only while no part pattern adds a capturing group of its own.
			sb.append("(" + part.getPattern() + ")");
		}
		
		Pattern p = Pattern.compile(sb.toString());
		Matcher matcher = p.matcher(fileName);
		// If the name does not match, the group() calls below throw IllegalStateException.
		matcher.find();
		for(int i = 0; i < parts.size(); i++) {
			((ExpressionToken)parts.get(i)).setValue(matcher.group(i + 1));
		}
	}
	
	// Return map (number -> value)
	public HashMap getIndexedValues() {
		HashMap values = new HashMap();
		for(Iterator i = parts.iterator(); i.hasNext();) {
			ExpressionToken token = (ExpressionToken)i.next();
			// Parts with index -1 are left out. When two parts share an index, the later one
			// overwrites the earlier.
			if(token.index != -1)
				values.put(token.index, token.getIndexedValue());
		}
		return values;
	}
	
	public List getParts() {
		return parts;
	}
	
	static String[][] sampleRows = {
		new String[] {"tab", "A", "1", "MAJ", "2018-01-01 23:45:16"},
		new String[] {"tab", "A", "123345", "MAJOR", "2018-07-01 12:34:23"},
		new String[] {"tab", "A", "123456", "MINOR", "2018-10-10 11:33:55"},
	};
	
	static String[] columnNames = new String[] {"cust_id", "cust_code", "cust_date"};
}
