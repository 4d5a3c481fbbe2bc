/*
 * Writes pipe-delimited row lines through AvroFileWriter and reads the files back with Avro's
 * generic reader to check the schema and the values. table builds a TableInfo from name/type
 * pairs. read turns a file into one header line of field names plus one comma-joined line per
 * record. The settings installed in each test give the writer its primary key and date column.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroFileWriterTest {
	/**
	 * Field order is op_, then the table's columns, then eff_dt for a date table, then seq_no_
	 * last.
	 */
	static final String FIELDS = "op_,id,note,img,raw,eff_dt,seq_no_";
	@TempDir
	Path dir;

	@AfterEach
	void reset() { TestSettings.reset(); }

	static TableInfo table(String name, String dbType, String... nameTypes) {
		TableInfo t = new TableInfo(name);
		for(int i = 0; i < nameTypes.length; i += 2) {
			ColumnInfo c = new ColumnInfo();
			c.name = nameTypes[i];
			c.type = nameTypes[i + 1];
			t.columns.add(c);
		}
		t.dbType = dbType;
		return t;
	}

	/** The field names, then one line per record (bytes as hex), read with Avro's own reader. */
	static List<String> read(String path) throws Exception {
		List<String> out = new ArrayList<>();
		try(DataFileReader<GenericRecord> r = new DataFileReader<>(new File(path), new GenericDatumReader<>())) {
			out.add(String.join(",", r.getSchema().getFields().stream().map(Schema.Field::name).toList()));
			for(GenericRecord g : r) {
				List<String> v = new ArrayList<>();
				for(Schema.Field f : g.getSchema().getFields()) {
					Object o = g.get(f.name());
					if(o instanceof ByteBuffer b) {
						byte[] x = new byte[b.remaining()];
						// duplicate() copies the bytes out without moving the record buffer's own
						// position.
						b.duplicate().get(x);
						o = HexFormat.of().formatHex(x);
					}
					v.add(String.valueOf(o));
				}
				out.add(String.join(",", v));
			}
		}
		return out;
	}

	@Test
	void rowLinesToAvroFiles() throws Exception {
		TestSettings.install("{\"source\":{\"date\":{\"src_date\":\"SRC_DATE\"}},"
				+ "\"tables\":{\"sales.orders\":{\"pkey\":\"id\",\"dbtype\":\"date\"}}}");
		TableInfo t = table("sales.orders", "date", "id", "NUMBER", "note", "VARCHAR2", "img", "BLOB", "raw", "binary");
		String f1 = dir.resolve("a.avro").toString(), f2 = dir.resolve("b.avro").toString();
		// Lines are table|op|values|. In them "\\|" is an escaped bar, an empty field becomes
		// null, and 0x1F2a in the BLOB column is stored as the bytes 1f2a.
		AvroFileWriter w = new AvroFileWriter(AppContext.getConfig(), t, null, f1);
		w.write("sales.orders|I|1|a\\|b|0x1F2a|ff|2021-01-02|");
		w.write("sales.orders|D|2|||00|2021-01-03|");
		w.close();
		// startFile opens a second file after close, and seq_no_ starts again at 1 there.
		w.startFile(1, f2);
		w.write("sales.orders|U|3|x|||2021-01-04|");
		w.close();
		assertEquals(List.of(FIELDS, "I,1,a|b,1f2a,ff,2021-01-02,1", "D,2,null,null,00,2021-01-03,2"), read(f1));
		assertEquals(List.of(FIELDS, "U,3,x,null,null,2021-01-04,1"), read(f2));
		assertEquals("id", w.getPrimaryKey());
		assertEquals("sales.orders", w.getOutputSchema() + "." + w.getOutputTable());
		assertEquals("sales.orders", w.getOutputName()); // no override: the source table

		// An output name sets the target schema and table. A file closed with no writes still
		// holds the full schema.
		AvroFileWriter e = new AvroFileWriter(AppContext.getConfig(), t, "tgt.orders_copy", dir.resolve("e.avro").toString());
		e.close();
		assertEquals(List.of(FIELDS), read(e.getFilePath()));
		assertEquals("tgt.orders_copy", e.getOutputSchema() + "." + e.getOutputTable());
		e.deleteOutput();
		assertFalse(new File(e.getFilePath()).exists());
	}

	@Test
	void tableWithNoMetadataEntry() throws Exception {
		TestSettings.install("{}");
		String f = dir.resolve("n.avro").toString();
		String out = TestSettings.captureOut(() -> {
			AvroFileWriter w = new AvroFileWriter(AppContext.getConfig(), table("x.nokey", null, "c", "CHAR"), null, f);
			assertNull(w.getPrimaryKey());
			w.write("x.nokey|A|v|");
			w.close();
		});
		// With no settings entry the writer logs STF70 and carries on with no primary key and no
		// eff_dt field.
		assertTrue(out.contains("Error(STF70): Entry for table x.nokey not found"), out);
		assertEquals(List.of("op_,c,seq_no_", "A,v,1"), read(f));
	}

	@Test
	void parseUndoesEscapedBarBackslashAndLineBreak() {
		// The trailing empty field after the last bar is dropped, but the empty one before it is
		// kept; \|, \\ and \n escapes are undone.
		assertArrayEquals(new String[] {"t", "U", "a|b", "c\\d", "e\nf", ""}, DriverBase.parse("t|U|a\\|b|c\\\\d|e\\nf||"));
	}
}
