/*
 * Checks NameTemplate in three ways: main's printed lines against the tokens formatted again from
 * sampleRows, each format code with widths and scales, and a name that does not fit the template.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NameTemplateTest {

	@Test
	void mainPrintsEachNameAndTheValuesReadBack() {
		List<String> lines = TestSettings.captureOut(() -> NameTemplate.main(new String[0])).lines().toList();
		NameTemplate nt = new NameTemplate(lines.get(0).substring("Format: ".length()));
		List<String> names = new ArrayList<>();
		int r = 0;
		for(int i = 0; i < lines.size(); i++) {
			if(!lines.get(i).startsWith("Name:")) continue;
			names.add(lines.get(i).substring(5));
			List<String> written = new ArrayList<>(), readBack = new ArrayList<>();
			// Each token formats the current sample row. The lines after a Name: line must hold
			// the same values, read from their second character on.
			for(Object p : nt.getParts()) written.add(((ExpressionToken)p).format(NameTemplate.sampleRows[r]));
			for(String l : lines.subList(i + 1, i + 1 + written.size())) readBack.add(l.substring(1));
			assertEquals(written, readBack, "row " + r++);
		}
		assertEquals(List.of("/2018-01-01-01-03-01-06-23/00000000-00000001-0/MAJ-MAJ_part$#@!~",
				"/2018-07-01-07-09-07-12-12/00120000-00123345-123300/MAJOR-MAJ_part$#@!~",
				"/2018-10-10-10-12-07-12-11/00120000-00123456-123400/MINOR-MIN_part$#@!~"), names);
	}

	@Test
	void eachTokenCodeWithWidthsScalesAndEmptyValues() {
		NameTemplate nt = new NameTemplate("@1(%y,%M,%d,%H,%q,%Q,%r,%R)/@2(%i,%5i,%.2i,%6.3i)/@3(%s,%2s)");
		// %5i pads to five digits. %.2i zeroes the last two digits, so -98765 becomes -98700, and
		// %6.3i gives -098000. %s upper-cases the value and %2s keeps two characters.
		assertEquals("2021,05,17,08,04,06,01,06/-98765,-98765,-98700,-098000/AB C,AB",
				nt.formatRow(new String[] {"t", "A", "2021-05-17 08:09:10", "-98765", "ab c"}));
		assertEquals("2020,12,31,23,10,12,07,12/7,00007,0,000000/X,X",
				nt.formatRow(new String[] {"t", "A", "2020-12-31 23:59:59", "7", "x"}));
		// Empty values fall back to the date 1900-01-01, the number 0 and an underscore.
		assertEquals("1900,01,01,0,01,03,01,06/0,0,0,0/_,_", nt.formatRow(new String[] {"t", "A", "", "", ""}));
		// a date with no time has hour 00, as the dialects' SQL gives it
		assertEquals("00h", new NameTemplate("@1(%H)h").formatRow(new String[] {"t", "A", "2024-03-05"}));
		assertEquals("2024-03h", new NameTemplate("@1(%y-%Mh)").formatRow(new String[] {"t", "A", "2024-03-05"}));
	}

	@Test
	void nameThatDoesNotFitTheTemplate() {
		NameTemplate nt = new NameTemplate("p_@1(%y-%M)");
		// A name whose literal prefix differs is rejected.
		assertThrows(IllegalStateException.class, () -> nt.extractValues("q_2021-5"));
	}
}
