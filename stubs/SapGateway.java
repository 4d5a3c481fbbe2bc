/*
 * Stands in for the SAP NetWeaver Gateway (OData V2) that SapODataSource reads: the catalog (JSON), $metadata
 * (EDMX) and entity sets as Atom feeds with $filter (eq, ge, lt, and), $select, $skip/$top, /$count and paging
 * by $skiptoken at the Prefer odata.maxpagesize, from a data file (stubs/sap-data.json). HTTP checks basic
 * authentication; HTTPS on a second port requires a client certificate (key pairs made by keytool at start-up).
 */
package pelteno.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;

@SuppressWarnings("unchecked")
public class SapGateway {
	public static final String TRUST_PASSWORD = "changeit";
	private static final String ROOT = "/sap/opu/odata/sap/", M = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	private static final Pattern PATH = Pattern.compile(ROOT + "([^/]+)/([^/]+)(/\\$count)?"),
			TOKEN = Pattern.compile("\\G\\s*('(?:[^']|'')*'|[()]|[^\\s()']+)"), PAGE = Pattern.compile("odata\\.maxpagesize=(\\d+)");
	private final Map<String, Object> services;
	private final String auth;
	private final Path dir;
	private final HttpServer http, https;
	/** The next this many requests for a following page ($skiptoken) are answered 503, as by a busy gateway. */
	public volatile int failPages;

	/** Starts both servers on localhost; a port of 0 takes a free one. The password needs 6 characters (keytool). */
	public SapGateway(Path data, String user, String password, int httpPort, int httpsPort) throws Exception {
		services = new ObjectMapper().readValue(data.toFile(), Map.class);
		auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		dir = Files.createTempDirectory("sapgw");
		KeyStore server = keyPair("server", "CN=localhost", "gateway", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
		KeyStore client = keyPair("client", "CN=" + user, password);
		try (OutputStream o = Files.newOutputStream(trustStore())) {
			certs(server.getCertificate("server")).store(o, TRUST_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(server, "gateway".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(certs(client.getCertificate("client")));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters p) {
				SSLParameters sp = ssl.getDefaultSSLParameters();
				sp.setNeedClientAuth(true);
				p.setSSLParameters(sp);
			}
		});
		https = s;
		for (HttpServer h : List.of(http, https)) {
			h.createContext("/", this::handle);
			h.start();
		}
	}

	public int httpPort() { return http.getAddress().getPort(); }
	public int httpsPort() { return https.getAddress().getPort(); }
	/** PKCS12 key store with the client's key pair; its password is the one the gateway accepts. */
	public Path clientKeyStore() { return dir.resolve("client.p12"); }
	/** PKCS12 trust store (password TRUST_PASSWORD) with the server certificate, for javax.net.ssl.trustStore. */
	public Path trustStore() { return dir.resolve("trust.p12"); }

	public void stop() {
		http.stop(0);
		https.stop(0);
		for (File f : dir.toFile().listFiles()) f.delete();
		dir.toFile().delete();
	}

	private static KeyStore certs(java.security.cert.Certificate c) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("cert", c);
		return ks;
	}

	private KeyStore keyPair(String alias, String dname, String pw, String... more) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "EC", "-validity", "2", "-storetype", "PKCS12", "-alias", alias,
				"-dname", dname, "-keystore", dir.resolve(alias + ".p12").toString(), "-storepass", pw));
		cmd.addAll(List.of(more));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(dir.resolve(alias + ".p12"))) {
			ks.load(in, pw.toCharArray());
		}
		return ks;
	}

	private static class Fail extends RuntimeException {
		final int code;
		Fail(int code, String msg) { super(msg); this.code = code; }
	}

	private static Map<String, Object> get(Object map, String key, String what) {
		Object o = ((Map<String, Object>) map).get(key);
		if (o == null) throw new Fail(404, what + " " + key + " not found");
		return (Map<String, Object>) o;
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/xml", body;
		try {
			boolean tls = ex instanceof HttpsExchange; // the TLS layer has checked the client certificate
			if (!tls && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Gateway\"");
				throw new Fail(401, "Logon failed");
			}
			String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
			Map<String, String> q = new HashMap<>();
			for (String p : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			if (q.containsKey("$skiptoken") && failPages > 0) { failPages--; throw new Fail(503, "Service unavailable"); }
			String base = (tls ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + ROOT;
			Matcher m = PATH.matcher(path);
			if (path.equals("/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection")) {
				List<Map<String, String>> list = new ArrayList<>();
				for (String s : services.keySet())
					list.add(Map.of("Title", s, "ServiceUrl", base + s, "MetadataUrl", base + s + "/$metadata"));
				type = "application/json";
				body = new ObjectMapper().writeValueAsString(Map.of("d", Map.of("results", list)));
			} else if (!m.matches()) {
				throw new Fail(404, "No service at " + path);
			} else if (m.group(2).equals("$metadata") && m.group(3) == null) {
				body = metadata(m.group(1), get(services, m.group(1), "Service"));
			} else {
				Map<String, Object> svc = get(services, m.group(1), "Service"), set = get(svc.get("sets"), m.group(2), "Entity set");
				List<List<Object>> props = (List<List<Object>>) get(svc.get("types"), (String) set.get("type"), "Type").get("props");
				Predicate<List<Object>> where = r -> true;
				if (q.containsKey("$filter")) {
					Deque<String> t = new ArrayDeque<>();
					Matcher tm = TOKEN.matcher(q.get("$filter"));
					int end = 0;
					while (tm.find()) { t.add(tm.group(1)); end = tm.end(); }
					where = expr(t, props);
					if (!t.isEmpty() || !q.get("$filter").substring(end).isBlank()) throw new Fail(400, "Invalid $filter");
				}
				List<List<Object>> rows = ((List<List<Object>>) set.get("rows")).stream().filter(where)
						.skip(Long.parseLong(q.getOrDefault("$skip", "0"))).limit(Long.parseLong(q.getOrDefault("$top", "" + Long.MAX_VALUE)))
						.collect(Collectors.toList());
				if (m.group(3) != null) {
					type = "text/plain";
					body = String.valueOf(rows.size());
				} else {
					List<String> sel = Arrays.asList(q.getOrDefault("$select", "*").split(","));
					for (String c : sel) if (!c.equals("*")) index(props, c);
					Matcher pm = PAGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Prefer")));
					int from = Integer.parseInt(q.getOrDefault("$skiptoken", "0"));
					int to = pm.find() ? Math.min(rows.size(), from + Integer.parseInt(pm.group(1))) : rows.size();
					StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xml:base=\"" + base + m.group(1)
							+ "/\" xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"" + M + "\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">");
					for (List<Object> r : rows.subList(from, to)) {
						x.append("<entry><content type=\"application/xml\"><m:properties>");
						for (int i = 0; i < props.size(); i++) {
							Object n = props.get(i).get(0);
							if (sel.contains("*") || sel.contains(n)) x.append("<d:" + n + ">" + esc(String.valueOf(r.get(i))) + "</d:" + n + ">");
						}
						x.append("</m:properties></content></entry>");
					}
					if (to < rows.size()) {
						String keep = Arrays.stream(raw.split("&")).filter(p -> !p.startsWith("$skiptoken=")).collect(Collectors.joining("&"));
						x.append("<link rel=\"next\" href=\"" + esc(m.group(2) + "?" + keep + "&$skiptoken=" + to) + "\"/>");
					}
					body = x.append("</feed>").toString();
				}
			}
		} catch (RuntimeException e) {
			// Errors go back as a text/plain message, whereas SAP Gateway answers with an OData
			// error document.
			code = e instanceof Fail f ? f.code : 400;
			type = "text/plain";
			body = e instanceof Fail ? e.getMessage() : "Bad request: " + e;
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + ";charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static String metadata(String name, Map<String, Object> svc) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><edmx:Edmx Version=\"1.0\""
				+ " xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\" xmlns:m=\"" + M + "\"><edmx:DataServices"
				+ " m:DataServiceVersion=\"2.0\"><Schema Namespace=\"" + name + "\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">");
		for (Map.Entry<String, Object> t : ((Map<String, Object>) svc.get("types")).entrySet()) {
			Map<String, Object> type = (Map<String, Object>) t.getValue();
			x.append("<EntityType Name=\"" + t.getKey() + "\"><Key>");
			for (Object k : (List<Object>) type.get("key")) x.append("<PropertyRef Name=\"" + k + "\"/>");
			x.append("</Key>");
			for (List<Object> p : (List<List<Object>>) type.get("props"))
				x.append("<Property Name=\"" + p.get(0) + "\" Type=\"" + p.get(1) + (p.size() > 2 ? "\" MaxLength=\"" + p.get(2) : "") + "\"/>");
			x.append("</EntityType>");
		}
		x.append("<EntityContainer Name=\"" + name + "_Entities\" m:IsDefaultEntityContainer=\"true\">");
		for (Map.Entry<String, Object> s : ((Map<String, Object>) svc.get("sets")).entrySet())
			x.append("<EntitySet Name=\"" + s.getKey() + "\" EntityType=\"" + name + "." + ((Map<String, Object>) s.getValue()).get("type") + "\"/>");
		return x.append("</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>").toString();
	}

	private static int index(List<List<Object>> props, String name) {
		for (int i = 0; i < props.size(); i++) if (props.get(i).get(0).equals(name)) return i;
		throw new Fail(400, "Property " + name + " not found");
	}

	private static Predicate<List<Object>> expr(Deque<String> t, List<List<Object>> props) {
		Predicate<List<Object>> p = term(t, props);
		while ("and".equals(t.peek())) {
			t.pop();
			p = p.and(term(t, props));
		}
		return p;
	}

	private static Predicate<List<Object>> term(Deque<String> t, List<List<Object>> props) {
		if ("(".equals(t.peek())) {
			t.pop();
			Predicate<List<Object>> p = expr(t, props);
			if (!")".equals(t.poll())) throw new Fail(400, "Invalid $filter: ) expected");
			return p;
		}
		int i = index(props, t.pop());
		String op = t.pop(), lit = t.pop(), type = (String) props.get(i).get(1);
		// A literal is one token, quoted or bare, so OData V2's typed form datetime'...' is not
		// accepted here. Edm.DateTime values are compared as text against a plain quoted string.
		String v = lit.startsWith("'") ? lit.substring(1, lit.length() - 1).replace("''", "'") : lit;
		IntPredicate test = switch (op) {
			case "eq" -> c -> c == 0;
			case "ge" -> c -> c >= 0;
			case "lt" -> c -> c < 0;
			default -> throw new Fail(400, "Operator " + op + " not supported");
		};
		return r -> test.test(compare(type, String.valueOf(r.get(i)), v));
	}

	private static int compare(String type, String v, String lit) {
		if (type.matches("Edm\\.(Int\\d+|Decimal|Double|Single|Byte)")) return new BigDecimal(v).compareTo(new BigDecimal(lit));
		if (type.equals("Edm.DateTime")) return v.replace(' ', 'T').compareTo(lit.replace(' ', 'T'));
		return v.compareTo(lit);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
