/*
 * The README's example (no stand-in of its own): starts the SAP gateway stand-in (SapGateway) on a free port, reads
 * the entity set ZSALES_SRV.Orders with SapODataSource, hands its row lines to AvroFileWriter and prints the
 * records of the Avro file it wrote (spool/ZSALES_SRV.Orders.avro).
 */
package pelteno.stubs;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;

import pelteno.*;

public class SapToAvroExample {
	public static void main(String[] args) throws Exception {
		SapGateway gateway = new SapGateway(Path.of("stubs/sap-data.json"), "sapuser", "secret1", 0, 0);
		try {
			// settings: the table's key for the Avro writer, three rows per page from the gateway
			Path settings = Files.createTempFile("settings", ".json");
			settings.toFile().deleteOnExit();
			Files.writeString(settings, "{\"tables\": {\"ZSALES_SRV.Orders\": {\"pkey\": \"OrderId\"}}, \"extract\": {\"sap\": {\"sodata_page\": \"3\"}}}");
			AppContext.setConfig(new ConfigKeys(settings.toString()));
			AppContext.setLogger(new Logger(1));

			SapODataSource source = new SapODataSource();
			source.configure(Map.of("host", "localhost", "port", "" + gateway.httpPort(), "client", "100", "uid", "sapuser",
					"pwd", "secret1", "ssl", "N", "certPath", ""));
			String table = "ZSALES_SRV.Orders";
			StringWriter rows = new StringWriter();
			source.readRows(table, null, null, null, null, null, null, new ExtractJob("orders", new PrintWriter(rows)));

			String file = new File(NameUtil.getSourcePath(), table + ".avro").getPath();
			AvroFileWriter avro = new AvroFileWriter(AppContext.getConfig(), source.readTableInfo(null, table), null, file);
			for (String line : rows.toString().split("\\R"))
				avro.write(line);
			avro.close();

			System.out.println(source.recordsRead + " rows read from " + table + ", written to " + file + ":");
			try (DataFileReader<GenericRecord> in = new DataFileReader<>(new File(file), new GenericDatumReader<>())) {
				for (GenericRecord r : in)
					System.out.println(r);
			}
		} finally {
			gateway.stop();
		}
	}
}
