/*
 * Stands in for a SingleStore server in the tests: listens on a local port, speaks the MySQL
 * protocol and passes everything through to the MariaDB of stubs/services.sh, except what only
 * SingleStore knows:
 *  - the driver's SingleStore-only session variables (@@aggregator_id, @@memsql_version,
 *    @@table_name_case_sensitivity, SET of the driver's session options) are answered in the
 *    query text sent on;
 *  - information_schema.mv_nodes is served from the table proxy_info.mv_nodes that the proxy
 *    keeps (emptied on start, filled with addNode);
 *  - LOAD DATA LOCAL INFILE 'f' INTO TABLE t FORMAT AVRO (`col` <- %::field, ...) is run as a
 *    plain LOAD DATA LOCAL INFILE: the file the client sends is read as an Avro container and
 *    each record's mapped fields go on to MariaDB as a row of tab-separated text.
 */
package pelteno.stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;
import java.util.regex.*;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.*;

public class SingleStoreProxy {
    /** The user services.sh creates in MariaDB; the proxy uses it to keep mv_nodes. */
    static final String USER = "pelteno", PASSWORD = "pelteno";
    static final Map<String, String> VARIABLES = Map.of("aggregator_id", "0", "memsql_version", "'8.9.0'",
            "table_name_case_sensitivity", "(@@lower_case_table_names = 0)");
    static final Pattern VARIABLE = Pattern.compile("@@(?:session\\.)?(\\w+)", Pattern.CASE_INSENSITIVE);
    static final Pattern SET_OPTION = Pattern.compile(
            "\\s*SET\\s+@@SESSION\\.(enable_extended_types_metadata|vector_type_project_format)\\s*=.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** The driver's metadata queries leave out table functions by a FLAGS bit; MariaDB's tables are never such. */
    static final Pattern ROUTINE_FLAG = Pattern.compile("CAST\\((?:\\w+\\.)?FLAGS AS UNSIGNED INTEGER\\) & 1 = 0");
    static final Pattern MV_NODES = Pattern.compile("\\binformation_schema\\.mv_nodes\\b", Pattern.CASE_INSENSITIVE);
    static final Pattern LOAD_AVRO = Pattern.compile(
            "\\s*LOAD\\s+DATA\\s+LOCAL\\s+INFILE\\s+('(?:[^'\\\\]|\\\\.)*')\\s+INTO\\s+TABLE\\s+(\\S+)"
            + "\\s+FORMAT\\s+AVRO\\s*\\((.*)\\)\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern MAPPING = Pattern.compile("\\s*(\\S+)\\s*<-\\s*%::(\\w+)\\s*");

    private ServerSocket listener;
    private Connection admin;
    private String mariaHost;
    private int mariaPort;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());

    /** Starts listening on 127.0.0.1 (port 0 = a free one) and returns the port. */
    public int start(int listenPort, String mariaHost, int mariaPort) throws IOException, SQLException {
        this.mariaHost = mariaHost;
        this.mariaPort = mariaPort;
        admin = DriverManager.getConnection("jdbc:mariadb://" + mariaHost + ":" + mariaPort + "/", USER, PASSWORD);
        try (Statement st = admin.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS proxy_info");
            st.execute("CREATE TABLE IF NOT EXISTS proxy_info.mv_nodes (ID INT AUTO_INCREMENT PRIMARY KEY,"
                    + " TYPE VARCHAR(16) NOT NULL, NUM_CPUS INT NOT NULL)");
            st.execute("DELETE FROM proxy_info.mv_nodes");
        }
        listener = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "proxy-accept");
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    /** Adds a node (type "LEAF", "MA" or "CA") with its CPU count to information_schema.mv_nodes. */
    public void addNode(String type, int cpus) throws SQLException {
        try (PreparedStatement ps = admin.prepareStatement("INSERT INTO proxy_info.mv_nodes (TYPE, NUM_CPUS) VALUES (?, ?)")) {
            ps.setString(1, type);
            ps.setInt(2, cpus);
            ps.executeUpdate();
        }
    }

    public void stop() throws IOException, SQLException {
        listener.close();
        synchronized (sockets) {
            for (Socket s : sockets) s.close();
        }
        admin.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = listener.accept();
                Socket server = new Socket(mariaHost, mariaPort);
                client.setTcpNoDelay(true);
                server.setTcpNoDelay(true);
                sockets.add(client);
                sockets.add(server);
                pump(() -> server.getInputStream().transferTo(client.getOutputStream()), client, server);
                pump(() -> clientToServer(client.getInputStream(), server.getOutputStream()), client, server);
            }
        } catch (IOException closed) {
            // stop() closed the listener
        }
    }

    interface Pump { void run() throws IOException; }

    private void pump(Pump pump, Socket a, Socket b) {
        Thread t = new Thread(() -> {
            try {
                pump.run();
            } catch (IOException | RuntimeException e) {
                // a side closed, or a file that is no Avro container: the connection ends
            } finally {
                close(a);
                close(b);
            }
        }, "proxy-pump");
        t.setDaemon(true);
        t.start();
    }

    private void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
        sockets.remove(s);
    }

    /** Reads the client's packets, sends them on (queries translated) until the client leaves. */
    private void clientToServer(InputStream in, OutputStream out) throws IOException {
        DataInputStream din = new DataInputStream(in);
        String[] avroFields = null;
        ByteArrayOutputStream file = null;
        int fileSeq = 0;
        while (true) {
            byte[] header = new byte[4];
            din.readFully(header);
            int len = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16;
            byte[] payload = new byte[len];
            din.readFully(payload);
            int seq = header[3] & 0xff;
            if (avroFields != null && (file != null || seq != 0)) {
                // the content of the Avro file the server asked for (seq 2, 3, ... wrapping
                // round), ended by an empty packet
                if (file == null) {
                    file = new ByteArrayOutputStream();
                    fileSeq = seq;
                }
                file.write(payload);
                if (len == 0) {
                    byte[] rows = toRows(file.toByteArray(), avroFields);
                    for (int off = 0; off < rows.length; off += 0xfffffe) {
                        writePacket(out, fileSeq++, rows, off, Math.min(rows.length - off, 0xfffffe));
                    }
                    writePacket(out, fileSeq, rows, 0, 0);
                    out.flush();
                    avroFields = null;
                    file = null;
                }
                continue;
            }
            avroFields = null; // the server refused the load and asked for no file
            if (seq == 0 && len > 0 && payload[0] == 0x03) {
                String sql = new String(payload, 1, len - 1, StandardCharsets.UTF_8);
                Matcher load = LOAD_AVRO.matcher(sql);
                if (load.matches()) {
                    List<String> columns = new ArrayList<>(), fields = new ArrayList<>();
                    for (String item : load.group(3).split(",")) {
                        Matcher m = MAPPING.matcher(item);
                        if (!m.matches()) throw new IOException("unsupported AVRO mapping: " + item);
                        columns.add(m.group(1));
                        fields.add(m.group(2));
                    }
                    avroFields = fields.toArray(new String[0]);
                    sql = "LOAD DATA LOCAL INFILE " + load.group(1) + " INTO TABLE " + load.group(2)
                            + " CHARACTER SET binary (" + String.join(",", columns) + ")";
                } else {
                    sql = translate(sql);
                }
                byte[] text = sql.getBytes(StandardCharsets.UTF_8);
                payload = new byte[text.length + 1];
                payload[0] = 0x03;
                System.arraycopy(text, 0, payload, 1, text.length);
            }
            writePacket(out, seq, payload, 0, payload.length);
            out.flush();
        }
    }

    static String translate(String sql) {
        if (SET_OPTION.matcher(sql).matches()) return "DO 0";
        sql = ROUTINE_FLAG.matcher(sql).replaceAll("TRUE");
        sql = MV_NODES.matcher(sql).replaceAll("proxy_info.mv_nodes");
        return VARIABLE.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(
                VARIABLES.getOrDefault(m.group(1).toLowerCase(), m.group())));
    }

    /** The records of an Avro container as LOAD DATA's default text: tab, newline, \ escapes, \N null. */
    static byte[] toRows(byte[] avro, String[] fields) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (DataFileStream<GenericRecord> records = new DataFileStream<>(
                new ByteArrayInputStream(avro), new GenericDatumReader<>())) {
            for (GenericRecord r : records) {
                for (int i = 0; i < fields.length; i++) {
                    if (i > 0) rows.write('\t');
                    Object v = r.get(fields[i]);
                    if (v == null) {
                        rows.write('\\');
                        rows.write('N');
                        continue;
                    }
                    byte[] b;
                    if (v instanceof ByteBuffer) {
                        ByteBuffer buf = ((ByteBuffer) v).duplicate();
                        b = new byte[buf.remaining()];
                        buf.get(b);
                    } else {
                        b = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
                    }
                    for (byte c : b) {
                        if (c == '\\' || c == '\t' || c == '\n' || c == 0) rows.write('\\');
                        rows.write(c == '\t' ? 't' : c == '\n' ? 'n' : c == 0 ? '0' : c);
                    }
                }
                rows.write('\n');
            }
        }
        return rows.toByteArray();
    }

    static void writePacket(OutputStream out, int seq, byte[] b, int off, int len) throws IOException {
        byte[] p = new byte[len + 4];
        p[0] = (byte) len;
        p[1] = (byte) (len >> 8);
        p[2] = (byte) (len >> 16);
        p[3] = (byte) seq;
        System.arraycopy(b, off, p, 4, len);
        out.write(p);
    }
}
