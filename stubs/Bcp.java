/*
 * Stands in for SQL Server's bcp utility (queryout only), run by stubs/bcp. SqlServerExtractor.runBcpExport
 * calls: bcp QUERY queryout FILE -e ERRFILE -S host,port -d DB -U user [-c [-C 65001] | -w] -P {pwd}
 * -tTERM -rTERM -q -b N. The query runs on an H2 TCP server standing in for SQL Server:
 * jdbc:h2:tcp://host:port/mem:DB;MODE=MSSQLServer (port 1433 when -S has none). So a test keeps the in-memory
 * database DB open in its own JVM (e.g. jdbc:h2:mem:DB;MODE=MSSQLServer;DB_CLOSE_DELAY=-1, created with the
 * same user and password), with the tables in it, and starts org.h2.tools.Server.createTcpServer there;
 * with H2's default names (upper case) the catalog that the query quotes must be written as DB is.
 * The functions defined below run in that server's JVM, so it needs target/test-classes on its classpath.
 * The caller doubles every double quote of the query (as a quoted Windows command-line argument needs);
 * that is undone here. SQL Server's CONVERT(type, value, style) becomes BCP_CONVERT('type', value, style).
 * Char mode (-c): code page 65001 is UTF-8, another number N is Java's cpN, none is windows-1252;
 * -w writes UTF-16LE with no byte order mark. -t/-r take \0 (NUL), \n, \r, \t, \\ (defaults \t and \n).
 * As bcp does, NULL is written as an empty field and an empty string as one NUL character.
 * On an SQL error bcp's SQLState/NativeError/Error lines go to stdout and to the -e file, exit code 1.
 */
package pelteno.stubs;

import java.io.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.regex.*;

public class Bcp {
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String a = args[i], f = a.length() > 1 ? a.substring(0, 2) : a;
            if (f.matches("-[cwq]") && a.length() == 2) o.put(f, "");
            else if (f.matches("-[eSdUPCtrb]")) o.put(f, a.length() > 2 ? a.substring(2) : args[++i]);
            else fail(null, "Unknown option " + a);
        }
        if (args.length < 3 || !args[1].equalsIgnoreCase("queryout")) fail(null, "Usage: bcp QUERY queryout FILE ...");
        if (!o.containsKey("-c") && !o.containsKey("-w")) fail(null, "Only -c or -w is supported");
        String cp = o.get("-C");
        String cs = o.containsKey("-w") ? "UTF-16LE" : cp == null ? "windows-1252" : cp.equals("65001") ? "UTF-8" : "cp" + cp;
        String ft = unescape(o.getOrDefault("-t", "\\t")), rt = unescape(o.getOrDefault("-r", "\\n"));
        String[] hp = o.getOrDefault("-S", "localhost").split(",");
        String pwd = o.getOrDefault("-P", "");
        if (pwd.startsWith("{") && pwd.endsWith("}")) pwd = pwd.substring(1, pwd.length() - 1).replace("}}", "}");
        String url = "jdbc:h2:tcp://" + hp[0] + ":" + (hp.length > 1 ? hp[1] : "1433") + "/mem:" + o.get("-d") + ";MODE=MSSQLServer";
        String err = o.get("-e");
        long rows = 0;
        try (Connection con = DriverManager.getConnection(url, o.getOrDefault("-U", ""), pwd); Statement st = con.createStatement()) {
            st.execute("CREATE ALIAS IF NOT EXISTS STR FOR 'pelteno.stubs.Bcp.str'");
            st.execute("CREATE ALIAS IF NOT EXISTS BCP_CONVERT FOR 'pelteno.stubs.Bcp.convert'");
            ResultSet rs = st.executeQuery(rewriteConvert(args[0].replace("\"\"", "\"")));
            int n = rs.getMetaData().getColumnCount();
            try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[2]), cs))) {
                while (rs.next()) {
                    for (int i = 1; i <= n; i++) {
                        String v = rs.getString(i);
                        w.write(v == null ? "" : v.isEmpty() ? "\0" : v);
                        w.write(i < n ? ft : rt);
                    }
                    rows++;
                }
            }
        } catch (SQLException e) {
            fail(err, "SQLState = " + e.getSQLState() + ", NativeError = " + e.getErrorCode() + "\nError = [H2][SQL Server]" + e.getMessage());
        } catch (IOException e) {
            fail(err, "Error = Unable to open BCP host data-file: " + e.getMessage());
        }
        if (err != null) Files.writeString(Paths.get(err), "");
        System.out.println("\n" + rows + " rows copied.");
    }

    static void fail(String err, String msg) throws IOException {
        System.out.println(msg);
        if (err != null) Files.writeString(Paths.get(err), msg + "\n");
        System.exit(1);
    }

    static String unescape(String s) {
        return s.replace("\\\\", "\1").replace("\\0", "\0").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t").replace("\1", "\\");
    }

    /** Turns CONVERT(type, value, style) into BCP_CONVERT('type', value, style); two-argument CONVERT stays H2's. */
    static String rewriteConvert(String q) {
        Matcher m = Pattern.compile("(?i)\\bCONVERT\\s*\\(").matcher(q);
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (m.find(from)) {
            List<Integer> commas = new ArrayList<>();
            boolean quoted = false;
            for (int i = m.end(), depth = 0; i < q.length(); i++) {
                char c = q.charAt(i);
                if (c == '\'') quoted = !quoted;
                else if (quoted) continue;
                else if (c == '(') depth++;
                else if (c == ')' && depth-- == 0) break;
                else if (c == ',' && depth == 0) commas.add(i);
            }
            if (commas.size() == 2) {
                out.append(q, from, m.start()).append("BCP_CONVERT('").append(q.substring(m.end(), commas.get(0)).trim()).append("',");
                from = commas.get(0) + 1;
            } else {
                out.append(q, from, m.end());
                from = m.end();
            }
        }
        return out.append(q.substring(from)).toString();
    }

    /** SQL Server's STR(value, length, decimals): right-aligned, at most 16 decimals, fewer when they do not fit,
     *  asterisks when the whole part does not fit. */
    public static String str(double v, int len, int dec) {
        java.math.BigDecimal b = new java.math.BigDecimal(v);
        int whole = b.setScale(0, java.math.RoundingMode.HALF_UP).toPlainString().length();
        if (whole > len) return "*".repeat(len);
        String s = b.setScale(Math.max(0, Math.min(Math.min(dec, 16), len - whole - 1)), java.math.RoundingMode.HALF_UP).toPlainString();
        return " ".repeat(Math.max(0, len - s.length())) + s;
    }

    /** SQL Server's CONVERT with a style: binary to hex (1 with 0x, 2 without), dates and times to text. */
    public static String convert(String type, org.h2.value.Value v, int style) {
        if (v == null || v == org.h2.value.ValueNull.INSTANCE) return null;
        int vt = v.getValueType();
        if (vt == org.h2.value.Value.VARBINARY || vt == org.h2.value.Value.BINARY)
            return (style == 1 ? "0x" : "") + HexFormat.of().withUpperCase().formatHex(v.getBytes());
        String s = v.getString();
        Matcher d = Pattern.compile("^\\d{4}-\\d\\d-\\d\\d").matcher(s), t = Pattern.compile("(\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)?").matcher(s);
        boolean ht = t.find();
        String date = d.find() ? d.group() : "1900-01-01", hms = ht ? t.group(1) : "00:00:00", f = !ht || t.group(2) == null ? "." : t.group(2);
        f = (f + "000000").substring(0, f.length() <= 4 ? 4 : 8);
        if (type.toUpperCase().startsWith("DATE")) return date;
        switch (style % 100) {
            case 8: return hms;
            case 20: return date + " " + hms;
            case 21: return date + " " + hms + f;
            case 26: return date + "T" + hms + f;
            default: return s;
        }
    }
}
