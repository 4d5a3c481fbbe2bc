/*
 * Reads entity sets from an OData v2 gateway and writes each entity as a pipe-delimited line for
 * an extract job. init loads the service catalog once as JSON, and getServiceUrl and
 * getMetadataUrl look a service up in it by title. readTableInfo and loadColumnDefinitions turn
 * that service's $metadata EDMX, parsed by MetadataParser, into columns; these are cached per
 * table name in static maps. readRecords builds a $filter/$select/$skip/$top query and fetches
 * Atom pages through openRequest, which throttles requests and picks plain HTTP or
 * client-certificate HTTPS. parseFeed builds each page into a DOM that parseEntryNode walks,
 * writing the lines and returning the next page link; the response field holds the stream of
 * whichever request ran last.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.client.core.http.BasicAuthHttpClientFactory;
import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SapODataSource extends BaseDialect {
	/**
	 * Read by throttleRequests; because it is static, the gap applies across every instance in the
	 * process.
	 */
	private static int minIntervalSeconds = 1; // min seconds between requests
	/**
	 * Outer retry limit in readRecords: how many times the whole paged read is restarted after a
	 * page has used up its own attempts.
	 */
	private static int maxRequestRetries = 3;
	/**
	 * Inner retry limit in readRecords: attempts for one page before the failure is passed to the
	 * outer loop.
	 */
	private static int maxPageRetries = 3;
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_GET = "GET";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_ACCEPT = "Accept";
	public static final String JSON_TYPE = "application/json";
	public static final String XML_TYPE = "application/xml";
	public static final String ATOM_TYPE = "application/atom+xml";
	public static final String FORM_TYPE = "application/x-www-form-urlencoded";
	public static final String METADATA_PATH = "$metadata";
	public static final String SLASH = "/";
	public static final String LANGUAGE_EN = "EN";
	/**
	 * Filled by readTableInfo and keyed only by the table name, so all instances share one
	 * TableInfo per name for the life of the process.
	 */
	private static HashMap tableCache = new HashMap();
	/**
	 * Created lazily by init with basic authentication; in this class it is only used to build
	 * request URIs, while the requests themselves go through HttpURLConnection.
	 */
	private ODataClient client;
	
	
	
	@Override
	public String getSourceName() {
		return null;
	}

	@Override
	public String getConnectionName() {
		return null;
	}

	@Override
	public String formatDatePart(ExpressionToken token, String val) {
		return null;
	}

	@Override
	protected void appendCreateTable(StringBuffer buf, TableInfo ti) {

	}

	
	/**
	 * Each row is a parameter name, an input kind with width, a label and a Y/N flag; getUrl, init
	 * and the request methods read host, port, client, uid, pwd, ssl and certPath from params.
	 */
	String[][] parameterDefinitions = { { "host", "text40", "Host name", "N" },
			{ "port", "text5", "Port", "N" }, { "client", "text5", "Client", "N" }, { "uid*", "text20", "User Id", "Y" },
			{ "pwd*", "pass20", "Password", "Y" }, { "pwd2*", "pass20", "Confirm Password", "Y" },
			{ "ssl", "pass20", "Enable SSL", "Y" }, { "certPath", "text40", "SSL certificate path", "N" } };

	String feedContentType = ATOM_TYPE;

	@Override
	public String[][] getParamDefs() {
		return parameterDefinitions;
	}

	public String getUrl() {
		String schema = "http://"; // "http://" without ssl otherwise https://
		String ssl = params.get("ssl");

		if (ssl.equalsIgnoreCase("Y")) {
			schema = "https://";
		}
		String host = params.get("host");
		String port = params.get("port");
		String catalog = "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection";
		String url = schema + host + ":" + port + catalog;
		return url;

	}

	@Override
	protected String quoteTableName(TableInfo ti, String schema) {
		return null;
	}

	@Override
	protected String getQueryPrefix() {
		return null;
	}

	@Override
	protected String getSelectSql(TableInfo ti, String schema) {
		return null;
	}

	@Override
	public boolean supportsTable(TableInfo ti, String schema) {
		return false;
	}

	@Override
	protected boolean requiresSelect(TableInfo ti, String allCols) {
		return false;
	}

	@Override
	public boolean hasWhereClause(TableInfo ti, String filter) {
		return false;
	}

	@Override
	public ColumnType getDefaultType() {
		return ColumnType.TYPE_CHAR;
	}

	/**
	 * Sets currentTable and count from an unfiltered $count request; any failure is logged and
	 * rethrown wrapped with the table error code.
	 */
	@Override
	public void loadRowCount(String tname) {
		try {
			currentTable = readTableInfo(null, tname);
			count = countRecords(currentTable, null);

		} catch (Exception e) {
			AppContext.logException(e);
			throw new RuntimeException("Error(SOE202): Error - " + e, e);
		}

	}

	@Override
	public void countRowsInRange(String tname, String sql, String column, String startDateStr, String endDateStr,
			String filter) {
		// The caller's filter is joined to the date range with "and", and each "=" becomes " eq ".
		// Example: "A=1" becomes "A=1 and " and then "A eq 1 and ".
		if (filter != null && filter.length() > 0) {
			filter += " and ";
			filter = filter.replaceAll("=", " eq "); // OData uses eq instead of =
		}
		// Replaces the incoming sql with an OData expression; the range is half-open (ge start, lt
		// end), so ranges that share an end and a start do not count the same row twice.
		sql = (filter != null ? filter : "") + "(" + column + " ge '" + startDateStr + "' and " + column + " lt '"
				+ endDateStr + "')";
		try {

			currentTable = readTableInfo(null, tname);
			count = countRecords(currentTable, sql);
		} catch (Exception e) {
			AppContext.logException(e);
			throw new RuntimeException("Error(SOE202): Error - " + e, e);
		}

	}

	@Override
	public void fetchRows(String sql, String tname, int limit, int offset, String filter) {

	}
	@Override
	public void clearTable(String sql, String type, String user) {

	}

	@Override
	public void fetchRowsInRange(String sql, String file, String type, String user, String filter) {

	}

	/**
	 * Reads the table's rows through readRecords, which writes them out; the returned value is
	 * always 0, and the number of rows ends up in rowsFetched.
	 */
	@Override
	public long readRows(String tname, String idColumn, String startRow, String endRow, String sql, String type,
			String filter, ExtractJob job) {
		
		setJob(job);
        setOffset("0");
         if (filter != null && filter.length() > 0) {
             filter = filter.replaceAll("=", " eq "); // OData uses eq instead of =
         }
         // With no startRow, size becomes -1 - 0 = -1, so readRecords adds no $skip/$top and
         // follows the server's pages to the end. Example: startRow "100", endRow "150" gives
         // $skip=100&$top=50; endRow must parse whenever startRow is given.
         long startAt = 0, endAt = -1;
         if (startRow != null) {
             startAt = Long.parseLong(startRow);
             endAt = Long.parseLong(endRow);
         }

        try {
        	currentTable = readTableInfo(null, tname);
        	readRecords(currentTable, filter, startAt, endAt - startAt);
        } catch (Exception e) {
            throw new RuntimeException("Error(SOE215): Error - " + e, e);
        }
        return 0;
	}

	
	/**
	 * Same as openConnection: makes sure the client and catalog exist and returns the client.
	 */
	public Object getClient() {
		return openConnection();
	}

	@Override
	public Object openConnection() {
		init();
		return client;
	}

	/**
	 * Two separate guards: the client is built once per instance, and the catalog is loaded once
	 * it is still null. A failed catalog load leaves catalog null, so the next call tries again.
	 */
	private void init() {
		if (client == null) {
			client = ODataClientFactory.getClient();
			String uid = params.get("uid");
			String pwd = params.get("pwd");
			// Basic authentication
			client.getConfiguration().setHttpClientFactory(new BasicAuthHttpClientFactory(uid, pwd));
		}

		// Make sure this only gets loaded once per source
		if (catalog != null) {
			return;
		}

		try {
			String url = getUrl();
			String cl = params.get("client");
			// The catalog is requested as JSON with the client and language query parameters; its
			// shape is {"d": {"results": [...]}}, and each entry carries the Title, ServiceUrl and
			// MetadataUrl keys read later.
			InputStream in = openRequest(url + "?$format=json&sap-client=" + cl + "&sap-language=" + LANGUAGE_EN,
					JSON_TYPE, METHOD_GET);
			String json = IOUtils.toString(in, StandardCharsets.UTF_8.name());
			in.close();
			// A response without "d" or "results" fails on the casts or lookups and surfaces as
			// the SOE271 error below.
			HashMap map = (HashMap) JsonParser.parse(json);
			map = (HashMap) map.get("d");
			catalog = (List) map.get("results");
			AppContext.log(2, "Info(SOE268): [" + Thread.currentThread().getName() + "] Retrieve catalog complete");
		} catch (Exception e) {
			throw new RuntimeException("Error(SOE271): " + e, e);
		}
	}

	/**
	 * Service entries from the catalog, searched by title in getMetadataUrl and getServiceUrl;
	 * null until init succeeds.
	 */
	List catalog = null;

	/**
	 * clearCache has an empty body in this class, so refresh leaves tableCache, columnsCache and
	 * catalog as they are.
	 */
	public void refresh(Object con) {
		clearCache(con);
	}

	@Override
	public void clearCache(Object con) {

	}

	/**
	 * Maps a table name to the key property names of its entity type, filled by
	 * getColumnDefinitions.
	 */
	static HashMap columnsCache = new HashMap(); // Cached for the process lifetime

	/**
	 * Stream of the most recent request; countRecords, readRecords, listEntitySets,
	 * loadColumnDefinitions and getColumnDefinitions all overwrite it.
	 */
	InputStream response = null;
	List bufferedRows = new ArrayList();
	List warnings = new ArrayList();

	/**
	 * Gets the row count from the entity set's /$count segment, whose body is a bare number.
	 */
	@SneakyThrows
	public long countRecords(TableInfo ti, String filter) {
		String cl = params.get("client");
		String query = "/$count?sap-client=" + cl + "&sap-language=" + LANGUAGE_EN;

		if (filter != null && filter.length() > 0) {
			// URLEncoder form-encodes spaces as "+", and a literal "+" in the filter is already
			// encoded as %2B, so this replace turns only the spaces into %20. Example: "A eq 1"
			// becomes "A%20eq%201".
			query = (query + "&$filter=" + URLEncoder.encode(filter, "UTF-8")).replaceAll("\\+", "%20");
		}
		String cols = "";
		
		// $select is added only when at least one column is hidden; otherwise the server returns
		// all properties anyway. Example: columns A, B (hidden) and C give "&$select=A,C".
		boolean hasHiddenCols = false;
		for (ColumnInfo column : (List<ColumnInfo>) ti.columns) {
		    if (column.hidden == 1) {
		            hasHiddenCols = true;
		            continue;
		    }
			cols += column.name + ",";
		}
		// Drops the trailing comma; this needs at least one visible column, because with none,
		// substring(0, -1) throws.
		cols = cols.substring(0, cols.length() - 1);
		if (cols != "" && hasHiddenCols == true) {
			cols = "&$select=" + cols; // Limit to columns we want
			query += cols;
		}
		// getPrefix is "" here; a subclass can override it to change the entity set name used in
		// every request.
		String entity = getPrefix() + ti.tableName;
		String serviceUrl = getServiceUrl(ti.schema);
		URI read = client.newURIBuilder(serviceUrl).appendEntitySetSegment(entity + query).build();
		response = openRequest(read.toString(), XML_TYPE, METHOD_GET);
		BufferedReader in = new BufferedReader(new InputStreamReader(response));
		String inputLine;
		String xml = "";
		// Lines are joined and trimmed before parsing. A body that is not a number is logged and
		// counts as 0, so a result of 0 can also mean an unreadable reply.
		while ((inputLine = in.readLine()) != null) {
			xml += "\n" + inputLine;
		}
		in.close();
		try {
			return Long.parseLong(xml.trim());
		} catch (NumberFormatException e) {
			AppContext.log(0, "Error(375):" + " Invalid number <" + xml + ">");
			return 0;
		}
	}

	/**
	 * Reads every page of the entity set for the filter and range and writes one line per entity
	 * through parseFeed. It returns a PageResult whose rows counts the lines written, and that
	 * count is also stored in rowsFetched.
	 */
	@SneakyThrows
	public PageResult readRecords(TableInfo ti, String filter, long from, long size) {
		PageResult pr = new PageResult();
		String cl = params.get("client");
		String query = "?sap-client=" + cl + "&sap-language=" + LANGUAGE_EN;
		if (filter != null && filter.length() > 0) {
			query = (query + "&$filter=" + URLEncoder.encode(filter, "UTF-8")).replaceAll("\\+", "%20");
		}


		String cols = "";		
		boolean hasHiddenCols = false;
		for (ColumnInfo column : (List<ColumnInfo>) ti.columns) {
		    if (column.hidden == 1) {
		            hasHiddenCols = true;
		            continue;
		    }
			cols += column.name + ",";
		}
		cols = cols.substring(0, cols.length() - 1);

		
		if (cols.length() > 0 && hasHiddenCols == true) {
			cols = "&$select=" + cols; // Limit to columns we want
			query += cols;
		}

		// Paging parameters are added only for a positive size. Example: from 100, size 50 gives
		// "&$skip=100&$top=50"; with 0 or less, the server's own page size and $skiptoken links
		// decide how the rows are split.
		if (size > 0) {
			query += "&$skip=" + from + "&$top=" + size;
		}

		String entity = getPrefix() + ti.tableName;
		String serviceUrl = getServiceUrl(ti.schema);

		// Two retry levels. Each page gets up to maxPageRetries attempts. When those are used up,
		// the whole request is retried up to maxRequestRetries times, and it goes on from the page
		// that failed, so the rows of the pages already read are not written again. With both
		// limits at 3, a page can be tried up to 9 times.
		int retry = 1;
		// Kept outside both loops, so a restarted request goes on from the last link that was read
		// successfully instead of from the first page.
		String nextLink = null;
		int page = 0;
		while (retry <= maxRequestRetries) {
			try {

				// Read all pages, following the $skiptoken links
				do {
					// A successful page breaks out of this loop. The last failed attempt rethrows
					// to the outer catch, which counts one request retry.
					for (int pageRetry = 1; pageRetry <= maxPageRetries; pageRetry++) {
						try {
							URI read;
							if (nextLink == null) {
								// First request
								read = client.newURIBuilder(serviceUrl).appendEntitySetSegment(entity + query).build();
							} else {
								// Follow-up request with the next link
								read = client.newURIBuilder(serviceUrl).appendEntitySetSegment(nextLink).build();
							}

							response = openRequest(read.toString(), XML_TYPE, METHOD_GET);
							// parseFeed returns the href of the last link element among the feed's
							// direct children, or null when there is none.
							nextLink = parseFeed(response, pr, ti, true);
							break;
						} catch (Exception e) {
							if (pageRetry == maxPageRetries) {
								AppContext.log(0,
										"Info(SOE418): Page " + page + " failed after " + pageRetry + " retries, abort");
								throw e;
							} else {
								AppContext.log(0,
										"Info(SOE418): Page " + page + " failed after " + pageRetry + " retries, retry");
								continue;
							}
						}
					}
				} while (nextLink != null && nextLink.contains("$skiptoken"));

				// Reached only when the last page's link has no $skiptoken, which ends the outer
				// retry loop.
				break;
			} catch (Exception e) {
				if (retry == maxRequestRetries) {
					AppContext.log(0,
							"Info(SOE518): Request failed after " + retry + " retries, abort");
					throw e;
				} else {
					AppContext.log(0,
							"Info(SOE518): Request failed after " + retry + " retries, retry");
					retry++;
					continue;
				}
			}
		}
		rowsFetched = pr.rows;
		return pr;
	}


	/**
	 * Parses one Atom page with SAX into a DOM through FeedHandler; the lines are written as the
	 * document ends, and the next link is returned. Any failure is printed and rethrown, so
	 * readRecords can retry the page.
	 */
	@SneakyThrows
	public String parseFeed(InputStream xml, PageResult pr, TableInfo ti, boolean rowCol) {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With this feature set, any page that contains a DOCTYPE declaration fails to parse.
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser sp = spf.newSAXParser(); 
	

			LinkedList columns = getColumnNames(ti);
			FeedHandler feedHandler = new FeedHandler(xml, pr, ti, true, columns, output);
            sp.parse( xml, feedHandler );  // parse the XML
			return feedHandler.result;
 
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Walks the DOM depth-first and writes one line for each m:properties element: the table name,
	 * an operation code, one field per column in ti.columns order, an optional timestamp, and a
	 * closing pipe. It returns the href of the last link child at this level.
	 */
	public String parseEntryNode(Node entryNode, int level, PageResult pr, TableInfo ti, boolean rowCol) {

		List columnDefinitions = null;
		try {

			// Holds the key property names of the entity type, which the check below uses to write
			// empty key values as blanks.
			columnDefinitions = getColumnDefinitions(ti);
		} catch (Exception e) {
			// Only an SQLException is ignored here
			if (!(e instanceof SQLException)) {
				throw e;
			}
		}

		NodeList entryNodeList = entryNode.getChildNodes();
		HashMap valueMap = null;
		// A fresh copy of the column names for each call; names are removed from it as properties
		// arrive, which tracks which columns are still unfilled.
		LinkedList columns = getColumnNames(ti);
		String nextLink = null;

		valueMap = getColumnMap(ti);

		for (int i = 0; i < entryNodeList.getLength(); i++){

			Node entry = entryNodeList.item(i);
			String level1EntryName = "m:properties";
			if (entry.getNodeType() == Node.ELEMENT_NODE) {
				if (entry.getNodeName().equals(level1EntryName)) {

					nextLink = null;
					List actualValues = new ArrayList();
					// The operation code starts as "A" when rowCol is set (parseFeed always passes
					// true) or "I" otherwise, and the ODQ_CHANGEMODE handling below may replace
					// it.
					if (rowCol)
						actualValues.add("A");
					else
						actualValues.add("I");

					NodeList level3List = entry.getChildNodes();

					String rocancel = "";
					for (int j = 0; j < level3List.getLength(); j++) {
						if (level3List.item(j) instanceof Element) {
							Element level3Element = (Element) level3List.item(j);

							// Each property consumes the remaining names up to its own, writing a
							// blank for each one skipped. Example: names [A, B, C] with properties
							// d:A then d:C give valueA, " ", valueC. A property whose name is not
							// in the list pads and removes every remaining name.
							final Iterator iterator = columns.iterator();
							while (iterator.hasNext()) {
								String colName = (String) iterator.next();
								// Pad columns missing from this entry with blanks
								if(level3Element.getNodeName().equalsIgnoreCase("d:ROCANCEL")) break;
								if(level3Element.getNodeName().equalsIgnoreCase("d:ODQ_CHANGEMODE")) break;
								if(level3Element.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")) break;
								if (colName.equalsIgnoreCase(level3Element.getNodeName().replace("d:", "")))
									break;
								actualValues.add(" ");
								iterator.remove();
							}
							columns.remove(level3Element.getNodeName().replace("d:", ""));
							String content = null;
							// Empty key columns are written as blanks
							if (columnDefinitions.contains(level3Element.getNodeName().replace("d:", ""))
									&& level3Element.getTextContent().length() == 0)
								actualValues.add(" ");
							else {

								{
									// When resolveValue returns a value, it is written as is, and
									// none of the checks below run for that property.
									content = resolveValue(valueMap, level3Element.getNodeName(),
											level3Element.getTextContent());
									if (content != null) {
										actualValues.add(content);
										continue;
									}
								}

								// ROCANCEL adds no field; its value is kept for the ODQ_CHANGEMODE
								// element, which must come after it in the entry. Example: R then
								// D gives "I", D alone gives "D", U gives "U", and anything else
								// keeps the starting code.
								if (level3Element.getNodeName().equalsIgnoreCase("d:ROCANCEL")) {
									rocancel = level3Element.getTextContent();
								} else if (level3Element.getNodeName().equalsIgnoreCase("d:ODQ_CHANGEMODE")) {
									if (rocancel.equalsIgnoreCase("R")
											&& level3Element.getTextContent().equalsIgnoreCase("D"))
										actualValues.set(0, "I");
									else if (level3Element.getTextContent().equalsIgnoreCase("D"))
										actualValues.set(0, "D");
									else if (level3Element.getTextContent().equalsIgnoreCase("U"))
										actualValues.set(0, "U");

								} else if (level3Element.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")) {

								} else if (level3Element.getTextContent() != null) {
									// A 19-character value is tried as a local date-time; on
									// success the "T" becomes a space, and otherwise the text is
									// escaped like any other field.
									if (level3Element.getTextContent().trim().length() == 19) {

										try {
											DateTimeFormatter formatter = DateTimeFormatter
													.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
											LocalDateTime.parse(level3Element.getTextContent(), formatter);

											actualValues.add(level3Element.getTextContent().replace("T",
													" ")); // push date to csv
										} catch (Exception e) {
											actualValues.add(escapeField(level3Element.getTextContent()));
										}
									} else if (level3Element.getTextContent().startsWith("PT")
											&& level3Element.getTextContent().trim().length() == 11) {

										try {
											long s = parseDuration(
													level3Element.getTextContent().replace("PT", ""));
											Date date = new Date(s * DateConstants.MILLIS_PER_SECOND);
											SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
											sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
											actualValues.add(DateConstants.DEFAULT_DATE + " " + sdf.format(date));

										} catch (Exception e) {
											actualValues.add(escapeField(level3Element.getTextContent()));
										}

									} else
										actualValues.add(escapeField(level3Element.getTextContent()));
								} else {
									actualValues.add("null");
								}
							}
						}
					}

					// Columns left after the last property the entry holds are padded the same way.
					for (Object left : columns)
						actualValues.add(" ");

					// When the table has an effective date, the current time is added as one more
					// field.
					if (AppContext.hasEffectiveDate(ti))
						actualValues.add(new SimpleDateFormat(DateConstants.TIMESTAMP_MILLIS_FORMAT).format(new java.util.Date()));

					
					// Example: table T, code "A", values "x" and " " give "T|A|x| |". Each line is
					// flushed as soon as it is written.
					String joinString = String.join("|", actualValues);
					write(ti.getName()+"|"+joinString + "|");
					output.flush();
					this.recordsRead++;
					pr.rows++;
				} else {
					// Each link child at this level overwrites nextLink, so the last one is
					// returned; at the feed level this is the paging link that readRecords
					// follows.
					if (entry.getNodeName().equals("link")) {
						Node node = entry.getAttributes().getNamedItem("href");
						nextLink = node.getNodeValue();
					}
				}
				// Recursing into every element child is how the walk gets from feed to entry to
				// content to m:properties; the return values of these nested calls are ignored.
				parseEntryNode(entry, level + 1, pr, ti, rowCol);
			}
		}

		return nextLink;
	}

	

	/**
	 * Copies the names into a new LinkedList so parseEntryNode can remove entries without changing
	 * ti.columns.
	 */
	private LinkedList getColumnNames(TableInfo ti) {
		List cols = ti.columns;
		LinkedList columns = new LinkedList();
		for (Object column : cols) {
			ColumnInfo cInfo = (ColumnInfo) column;
			columns.add(cInfo.name);
		}
		return columns;
	}

	/**
	 * Maps an Edm type name, compared case-insensitively, to a DDL type, with a length only for
	 * strings. Example: Edm.String with length 10 gives VARCHAR(10). Unknown types are logged and
	 * returned lowercased.
	 */
	protected String mapEdmType(ColumnInfo col) {
		String type = col.type.toLowerCase();
		if (type.equals("edm.string")) {
			return "VARCHAR(" + col.length + ")";
		} else if (type.equals("edm.date") || type.equals("edm.datetimeoffset") || type.equals("edm.datetime")
				|| type.equals("edm.time")) {
			return "TIMESTAMP";
		} else if (type.equals("edm.byte") || type.equals("edm.int16") || type.equals("edm.int32")
				|| type.equals("edm.int64")) {
			return "INT8";
		} else if (type.equals("edm.single") || type.equals("edm.double") || type.equals("edm.decimal")) {
			return "DOUBLE";
		} else if (type.equals("edm.boolean")) {
			return "BOOLEAN";
		} else if (type.equals("_src_date")) {
			return "TIMESTAMP";
		} else {
			AppContext.log(0, "Warning(SFE297): Unknown type " + type);
			return type;
		}
	}

	/**
	 * Same mapping as mapEdmType but without the length. loadColumnDefinitions stores its result
	 * in ColumnInfo.type, so columns hold VARCHAR, TIMESTAMP, INT8, DOUBLE, BOOLEAN or the
	 * lowercased unknown name.
	 */
	protected String mapEdmTypeName(String type) {
		type = type.toLowerCase();
		if (type.equals("edm.string")) {
			return "VARCHAR";
		} else if (type.equals("edm.date") || type.equals("edm.datetimeoffset") || type.equals("edm.datetime")
				|| type.equals("edm.time")) {
			return "TIMESTAMP";
		} else if (type.equals("edm.byte") || type.equals("edm.int16") || type.equals("edm.int32")
				|| type.equals("edm.int64")) {
			return "INT8";
		} else if (type.equals("edm.single") || type.equals("edm.double") || type.equals("edm.decimal")) {
			return "DOUBLE";
		} else if (type.equals("edm.boolean")) {
			return "BOOLEAN";
		} else if (type.equals("_src_date")) {
			return "TIMESTAMP";
		} else {
			AppContext.log(0, "Warning(SFE299): Unknown type " + type);
			return type;
		}
	}

	/**
	 * Adds the length only for VARCHAR. Example: VARCHAR with length 40 gives VARCHAR(40); any
	 * other type is returned unchanged.
	 */
	@Override
	protected String getColumnType(ColumnInfo col) {
		String type = col.type;
		if (type.equalsIgnoreCase("VARCHAR")) {
			return "VARCHAR(" + col.length + ")";
		} else {
			return type;
		}
	}

	/**
	 * Accepts both Edm names and the names mapEdmTypeName produces, so it works on ColumnInfo.type
	 * after mapping. Example: "INT8" lowercases to "int8" and gives BIGINT; "UNKNOWN" logs a
	 * warning and falls back to VARCHAR.
	 */
	protected int getSqlType(ColumnInfo col) {
		String type = col.type.toLowerCase();
		if (type.equals("edm.string") || type.equals("varchar")) {
			return Types.VARCHAR;
		} else if (type.equals("edm.date") || type.equals("edm.datetimeoffset") || type.equals("edm.datetime")
				|| type.equals("timestamp") || type.equals("edm.time")) {
			return Types.TIMESTAMP;
		} else if (type.equals("edm.byte") || type.equals("edm.int16") || type.equals("edm.int32")
				|| type.equals("edm.int64") || type.equals("int8")) {
			return Types.BIGINT;
		} else if (type.equals("edm.single") || type.equals("edm.double") || type.equals("edm.decimal")
				|| type.equals("float") || type.equals("double")) {
			return Types.DOUBLE;
		} else if (type.equals("edm.boolean") || type.equals("boolean")) {
			return Types.BOOLEAN;
		} else if (type.equals("_src_date") || type.equals("timestamp")) {
			return Types.TIMESTAMP;
		}
		AppContext.log(0, "Warning(SFE298): Unknown type " + type);
		return Types.VARCHAR;
	}

	/**
	 * The source exposes one fixed schema, "default".
	 */
	public List listSchemas(Object con) {
		List ret = new ArrayList();
		ret.add("default");
		return ret;
	}

	/**
	 * Returns the sorted entity set names of the service whose catalog title matches serviceTitle,
	 * leaving out names that start with "Delta".
	 */
	public List listEntitySets(Object con, String schema, String serviceTitle) {
		String metadataUrl = getMetadataUrl(serviceTitle);
		List res = new ArrayList();
		response = openRequest(metadataUrl, XML_TYPE, METHOD_GET);

		MetadataParser mp = new MetadataParser(response);

		for (Map.Entry nameEntry : (Set<Map.Entry>) mp.entityTypes.entrySet()) {
			
			if (!((String) mp.entitySets.get(nameEntry.getKey())).startsWith("Delta")) {
				res.add(mp.entitySets.get(nameEntry.getKey()));
			}

		}
		Collections.sort(res);
		return res;
	}

	/**
	 * Returns the first catalog entry whose Title matches, ignoring case, with its MetadataUrl
	 * plus client and language parameters; null when no title matches.
	 */
	public String getMetadataUrl(String serviceTitle) {
		init();
		String ret = null;
		for (Object entry : catalog) {
			HashMap item = (HashMap) entry;
			if (((String) item.get("Title")).equalsIgnoreCase(serviceTitle)) {
				String cl = params.get("client");
				ret = (String) item.get("MetadataUrl") + "?sap-client=" + cl + "&sap-language=" + LANGUAGE_EN;
				break;
			}
		}
		return ret;
	}

	/**
	 * Like getMetadataUrl, but returns the entry's ServiceUrl with no query parameters added; null
	 * when no title matches.
	 */
	public String getServiceUrl(String serviceTitle) {
		init();
		String ret = null;
		for (Object entry : catalog) {
			HashMap item = (HashMap) entry;
			if (((String) item.get("Title")).equalsIgnoreCase(serviceTitle)) {
				ret = (String) item.get("ServiceUrl");
				break;
			}
		}
		return ret;
	}

	/**
	 * Paging is done by readRecords through $skip/$top and the server's $skiptoken links.
	 */
	protected boolean supportsPaging() {
		return true;
	}

	@Override
	public boolean supportsBatch() {
		return true;
	}

	/**
	 * On a cache miss, the columns are read from the service metadata; then any stored table entry
	 * replaces the mask and dbtype. The result is cached by tname.
	 */
	@Override
	public TableInfo readTableInfo(Object con, String tname) {
		TableInfo ti = (TableInfo) tableCache.get(tname);
		if (ti == null) {
			ti = new TableInfo(tname);
			loadColumnDefinitions(ti);

			MetaDataReader m = new MetaDataReader(AppContext.getConfig());
			Map entry = m.getTableEntry(ti.getName());
			if (entry != null) { // Overwrite with any existing mask on disk
				String mask = (String) entry.get("mask");
				if (mask != null)
					ti.applyMask(mask);
				ti.dbType = (String) entry.get("dbtype");
			}
			tableCache.put(tname, ti);
		}
		return ti;
	}

	/**
	 * Fetches the service's $metadata, saves a copy to the spool folder, finds the entity type
	 * behind the set named prefix plus table name, and turns its properties, in document order,
	 * into ColumnInfo entries. These are added to ti.columns and also returned.
	 */
	public List loadColumnDefinitions(TableInfo ti) {
		response = openRequest(getMetadataUrl(ti.schema), XML_TYPE, METHOD_GET);
		MetadataParser met = new MetadataParser(response);
		met.saveSpoolFile(ti); // Save any raw node structures to spool file
		String name = null;

		List columnDefinitions = new ArrayList();
		for (Map.Entry e : (Set<Map.Entry>) met.entitySets.entrySet()) {
			if (((String) e.getValue()).equals(getPrefix() + ti.tableName)) {
				name = (String) e.getKey();
				break;
			}
		}

		HashMap entityType = (HashMap) met.entityTypes.get(name);
		for (Map.Entry e : (Set<Map.Entry>) entityType.entrySet()) {
			// The three change-tracking properties are left out of the columns; parseEntryNode
			// uses them only to set the operation code.
			if (!((String) e.getKey()).equals("ODQ_CHANGEMODE") && !((String) e.getKey()).equals("ODQ_ENTITYCNTR")
					&& !((String) e.getKey()).equals("ROCANCEL")) {
				ColumnInfo ci = new ColumnInfo();
				HashMap metaData = (HashMap) e.getValue();
				Integer length = null;
				if (metaData.get("Max Length") != null) {
					// MaxLength is parsed as an int only when the metadata has it; otherwise
					// ci.length keeps its default.
					length = Integer.parseInt((String) metaData.get("Max Length"));
				}

				ci.name = (String) e.getKey();

				try {
					if (metaData.get("Type") == null) {
						ci.type = "UNKNOWN";
					} else {
						ci.type = mapEdmTypeName((String) metaData.get("Type"));
					}
					if (length != null) {
						ci.length = length;
					}
					ti.columns.add(ci);

				} catch (Exception ex) {
					AppContext.log(0,
							"Error(SOE202): in getMDTableCols(). table is :" + ti.getName() + " column " + ci.name
									+ " Exception " + ex.getMessage());
					// If mapping or adding fails, the column is still added, typed as TIMESTAMP.
					ci.type = mapEdmTypeName("Edm.DateTime");
					ti.columns.add(ci);
				}

				ci.sqlType = getSqlType(ci);

				columnDefinitions.add(ci);

			}
		}
		return columnDefinitions;
	}

	/**
	 * Returns the key property names (PropertyRef) of the table's entity type, cached by table
	 * name. A null result is cached too, but it reads as a miss, so the metadata is fetched again
	 * on the next call.
	 */
	public List getColumnDefinitions(TableInfo ti) {
		// Check cache
		List cols = (List) columnsCache.get(ti.getName());
		if (cols != null)
			return cols;

		// Not found, retrieve
		String metadataUrl = getMetadataUrl(ti.schema);
		try {
			response = openRequest(metadataUrl, XML_TYPE, METHOD_GET);
		} catch (Exception ex) {
			// Only an IOException is logged and ignored here
			if (!(ex instanceof IOException)) {
				throw ex;
			}
			AppContext.log(0, "Error(SOE891): : ex=" + ex);
		}
		MetadataParser mp = new MetadataParser(response);

		String name = null;
		for (Map.Entry e : (Set<Map.Entry>) mp.entitySets.entrySet()) {

			if (((String) e.getValue()).equals(getPrefix() + ti.tableName)) {
				name = (String) e.getKey();
				break;
			}
		}

		// The set-to-type lookup above finds the type whose set is named prefix plus table name,
		// as loadColumnDefinitions does.
		List columnDefinitions = (List) mp.entityKeys.get(name);

		columnsCache.put(ti.getName(), columnDefinitions);
		return columnDefinitions;
	}

	// Wait so we do not hammer the system
	static long lastRequestMillis = System.currentTimeMillis();

	/**
	 * Sleeps in whole seconds until minIntervalSeconds have passed since the last request, then
	 * stamps the time. Example: 300 ms after the last request it sleeps once for 1 s, so the real
	 * gap is about 1.3 s. An interrupt ends the wait early.
	 */
	public void throttleRequests() {
		while (System.currentTimeMillis() - lastRequestMillis < (minIntervalSeconds * DateConstants.MILLIS_PER_SECOND)) {
			try {
				Thread.sleep(DateConstants.MILLIS_PER_SECOND);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt(); // keep the cancellation for the caller
				break;
			}
		}
		lastRequestMillis = System.currentTimeMillis();
	}

	/**
	 * The client-certificate path is taken only when ssl is "Y" and certPath is not empty; both
	 * must be present. Otherwise the plain path is used, which still opens an https URL with
	 * default TLS and basic authentication.
	 */
	private InputStream openRequest(String spec, String conType, String method) {

		String ssl = params.get("ssl");
		String certPath = params.get("certPath");
		
		  if(  ssl.equalsIgnoreCase("Y") && !certPath.equalsIgnoreCase("")) return
		  openHttpsStream(spec, conType, method); else return openHttpStream(spec,
		  conType, method);
	}
	
	/**
	 * Throttles, then sends the request with basic authentication and a Prefer header carrying
	 * change tracking and the page size. It returns the body stream, and throws for status codes
	 * 400 to 599 after logging the error body.
	 */
	@SneakyThrows
	private InputStream openHttpStream(String spec, String conType, String method) {
		HttpStatusCodes statusCode;

		// Wait so we do not hammer the system
		throttleRequests();

		HttpURLConnection conn = createHttpConnection(spec, conType, method);

		String uid = params.get("uid");
		String pwd = params.get("pwd");
		
		// Page size sent in the Prefer header
		int configPreferMaxPageSize = 50000;
		// The page size comes from the "sodata_page" key; if the value cannot be parsed as an int,
		// the default of 50000 is kept.
		String configPreferMaxPageSizeStr=ConfigKeys.getInstance().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.SAP_GROUP, "sodata_page", configPreferMaxPageSize+"");
		
		try {
			configPreferMaxPageSize = Integer.parseInt(configPreferMaxPageSizeStr);

		} catch (NumberFormatException nfe) {

		}
		
		String userCredentials = uid + ":" + pwd;
		// The credentials "uid:pwd" are Base64-encoded from the platform's default charset bytes.
		String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userCredentials.getBytes()));
		conn.setRequestProperty("Authorization", basicAuth);
		conn.setRequestProperty("Prefer",
				"odata.track-changes;odata.maxpagesize=" + configPreferMaxPageSize); // Prefer header with change tracking and page size
		IOException exception = null;
		InputStream response = null;
		try {
			conn.connect();
			statusCode = checkStatus(conn);
			
			// Both ends are inclusive: any code from 400 to 599 counts as a failure.
			if (HttpStatusCodes.BAD_REQUEST.getStatusCode() <= statusCode.getStatusCode()
					&& statusCode.getStatusCode() <= 599) {
				String resString = IOUtils.toString(conn.getErrorStream(), StandardCharsets.UTF_8.name());
				AppContext.log(0, "Error(CDS901): [" + Thread.currentThread().getName() + "] Response code is " + statusCode.getStatusCode());
				AppContext.log(1, "Error(CDS901): Response of API: " + resString);
				throw new RuntimeException("Error(CDS965): Response code is " + statusCode.getStatusCode());
			}
			response = conn.getInputStream();
		} catch (final UnknownHostException e) {
			exception = e;
			e.printStackTrace();
			throw new RuntimeException("Error(CDS963): Host error - " + exception);
		} catch (final ConnectException e) {
			exception = e;
			e.printStackTrace();
			throw new RuntimeException("Error(CDS964): Connection failed - " + exception);
		} catch (final SSLException e) {
			exception = e;
			e.printStackTrace();
			throw new RuntimeException("Error(CDS965): SSL is not supported. Please uncheck Enable SSL check box. Error is " + exception);
		}
		return response;

	}

	
	
	/**
	 * Authenticates with a client certificate rather than basic authentication. It loads a PKCS#12
	 * file from certPath, using pwd for both the store and the key, and rereads that file on every
	 * request. Error bodies are not logged on this path.
	 */
	@SneakyThrows
	private InputStream openHttpsStream(String spec, String conType, String method) {
		HttpStatusCodes statusCode;

		// Wait so we do not hammer the system
		throttleRequests();

		HttpsURLConnection conn = createHttpsConnection(spec, conType, method);

		int configPreferMaxPageSize = 50000;
		String configPreferMaxPageSizeStr=ConfigKeys.getInstance().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.SAP_GROUP, "sodata_page", configPreferMaxPageSize+"");
		
		try {
			configPreferMaxPageSize = Integer.parseInt(configPreferMaxPageSizeStr);

		} catch (NumberFormatException nfe) {

		}
		
		conn.setRequestProperty("Prefer",
				"odata.track-changes;odata.maxpagesize=" + configPreferMaxPageSize); 
		IOException exception = null;
		InputStream response = null;

		String certPath = params.get("certPath");
		String pwd = params.get("pwd");

		try {

			// read the pkcs12 file
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(new FileInputStream(certPath), pwd.toCharArray());
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, pwd.toCharArray());

			// create an SSL context and set the key manager
			SSLContext sslContext = SSLContext.getInstance("TLS"); // TLS protocol
			// Null trust managers make the context use the platform's default trust store to check
			// the server.
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

			// Set up SSL context factory and connect to the service
			SSLSocketFactory sslFactory = sslContext.getSocketFactory();
			conn.setSSLSocketFactory(sslFactory);

			conn.connect();
			 
			statusCode = checkStatus(conn);
			if (HttpStatusCodes.BAD_REQUEST.getStatusCode() <= statusCode.getStatusCode()
					&& statusCode.getStatusCode() <= 599) {
				AppContext.log(0, "Error(CDS911): [" + Thread.currentThread().getName() + "] Response code is " + statusCode.getStatusCode());
				throw new RuntimeException("Error(CDS977): Response code is " + statusCode.getStatusCode());
			}
			response = conn.getInputStream();
		} catch (final UnknownHostException e) {
			exception = e;
			e.printStackTrace();
			throw new RuntimeException("Error(CDS973): Host error - " + exception);
		} catch (final ConnectException e) {
			exception = e;
			e.printStackTrace();
			throw new RuntimeException("Error(CDS974): Connection failed - " + exception);
		} catch (final SSLException e) {
			exception = e;
			e.printStackTrace();
			throw new RuntimeException("Error(CDS965): SSL is not supported. Please uncheck Enable SSL check box. Error is " + exception);
		} catch (KeyStoreException e) {
			throw new RuntimeException("Error(CDS975): Key Store Exception."+e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Error(CDS975): No Such Algorithm Exception."+e.getMessage());
		} catch (CertificateException e) {
			throw new RuntimeException("Error(CDS975): Certificate Exception."+e.getMessage());
		} catch (UnrecoverableKeyException e) {
			throw new RuntimeException("Error(CDS975): Unrecoverable Key Exception."+e.getMessage());
		} catch (KeyManagementException e) {
			throw new RuntimeException("Error(CDS975): Key Management Exception."+e.getMessage());
		}

		return response;
	}

	/**
	 * Sets Accept to the requested type; only POST and PUT also enable output and send
	 * Content-Type. Every call in this class uses GET.
	 */
	@SneakyThrows
	private HttpURLConnection createHttpConnection(String spec, String conType, String method) {
		URL url = new URL(spec);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty(HEADER_ACCEPT, conType);
		if (METHOD_POST.equals(method) || METHOD_PUT.equals(method)) {
			conn.setDoOutput(true);
			conn.setRequestProperty(HEADER_CONTENT_TYPE, conType);
		}
		return conn;
	}

	/**
	 * getResponseCode sends the request if it has not gone yet and waits for the status line.
	 */
	@SneakyThrows
	private HttpStatusCodes checkStatus(HttpURLConnection connection) {
		return HttpStatusCodes.fromStatusCode(connection.getResponseCode());
	}

	// Https
	@SneakyThrows
	private HttpsURLConnection createHttpsConnection(String spec, String conType, String method) {
		URL url = new URL(spec);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty(HEADER_ACCEPT, conType);
		if (METHOD_POST.equals(method) || METHOD_PUT.equals(method)) {
			conn.setDoOutput(true);
			conn.setRequestProperty(HEADER_CONTENT_TYPE, conType);
		}
		return conn;
	}

	/**
	 * Prepended to the table name wherever the entity set name is built; it is empty here.
	 */
	protected String getPrefix() {
		return "";
	}

	/** Builds the feed as a DOM from the SAX events and hands its root to parseEntryNode. */
	class FeedHandler extends DefaultHandler {
		/**
		 * Passed on to parseEntryNode once the whole page has been built.
		 */
		private final PageResult pr;
		private final TableInfo ti;
		private final boolean rowCol;
		private final Document doc;
		/**
		 * The node that new elements and text attach to; it moves down in startElement and back up
		 * in endElement.
		 */
		private Node current;
		/**
		 * Set in endDocument; null until the whole page has been parsed.
		 */
		String result; // the next link

		/**
		 * Starts from an empty DOM document, which is also the first current node.
		 */
		@SneakyThrows
		FeedHandler(InputStream xml, PageResult pr, TableInfo ti, boolean rowCol, LinkedList columns, PrintWriter out) {
			this.pr = pr;
			this.ti = ti;
			this.rowCol = rowCol;
			current = doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}

		/**
		 * Uses qName because the factory in parseFeed is not namespace-aware, so prefixed names
		 * such as m:properties and d:FIELD stay as parseEntryNode expects. Attributes are copied
		 * the same way, so link href values are kept.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			Element e = doc.createElement(qName);
			for (int i = 0; i < atts.getLength(); i++)
				e.setAttribute(atts.getQName(i), atts.getValue(i));
			current = current.appendChild(e);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Returns to the parent so later siblings attach at the right level.
			current = current.getParentNode();
		}

		/**
		 * Text outside the root element is dropped. SAX may split one value into several calls;
		 * each chunk becomes its own text node, and getTextContent joins them again.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			if (current != doc)
				current.appendChild(doc.createTextNode(new String(ch, start, length)));
		}

		/**
		 * The whole page is held as a DOM, and every line for it is written here, in one pass,
		 * once the document has ended.
		 */
		@Override
		public void endDocument() {
			result = parseEntryNode(doc.getDocumentElement(), 0, pr, ti, rowCol);
		}
	}

	/** The entity types, sets and keys of a service's $metadata (EDMX). */
	static class MetadataParser {
		Map entityTypes = new LinkedHashMap(); // type -> property -> {"Type", "Max Length"}, in document order
		Map entitySets = new HashMap(); // type -> set name
		Map entityKeys = new HashMap(); // type -> key names
		/**
		 * The bytes are kept so saveSpoolFile can write the exact EDMX after the stream has been
		 * read and closed.
		 */
		private final byte[] raw;

		/**
		 * Reads and closes the stream, then parses it namespace-aware, matching elements by local
		 * name in any namespace. Properties and keys are collected from each EntityType's
		 * descendants, and a later type with the same name replaces an earlier one.
		 */
		@SneakyThrows
		MetadataParser(InputStream in) {
			raw = IOUtils.toByteArray(in);
			in.close();
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(raw));
			NodeList types = doc.getElementsByTagNameNS("*", "EntityType");
			for (int i = 0; i < types.getLength(); i++) {
				Element type = (Element) types.item(i);
				HashMap props = new LinkedHashMap();
				List keys = new ArrayList();
				NodeList nl = type.getElementsByTagNameNS("*", "Property");
				for (int j = 0; j < nl.getLength(); j++) {
					Element p = (Element) nl.item(j);
					HashMap meta = new HashMap();
					meta.put("Type", p.getAttribute("Type"));
					// When MaxLength is absent, no "Max Length" entry is added, so
					// loadColumnDefinitions leaves the column length unset.
					if (p.hasAttribute("MaxLength"))
						meta.put("Max Length", p.getAttribute("MaxLength"));
					props.put(p.getAttribute("Name"), meta);
				}
				nl = type.getElementsByTagNameNS("*", "PropertyRef");
				for (int j = 0; j < nl.getLength(); j++)
					keys.add(((Element) nl.item(j)).getAttribute("Name"));
				entityTypes.put(type.getAttribute("Name"), props);
				entityKeys.put(type.getAttribute("Name"), keys);
			}
			NodeList sets = doc.getElementsByTagNameNS("*", "EntitySet");
			for (int i = 0; i < sets.getLength(); i++) {
				Element set = (Element) sets.item(i);
				String type = set.getAttribute("EntityType");
				// The qualified type name is cut after its last dot so it matches the entityTypes
				// keys. Example: EntityType "NS.Orders" on set "OrdersSet" stores "Orders" ->
				// "OrdersSet".
				entitySets.put(type.substring(type.lastIndexOf('.') + 1), set.getAttribute("Name"));
			}
		}

		/** Writes the EDMX to the spool folder as <table>.metadata.xml. */
		@SneakyThrows
		void saveSpoolFile(TableInfo table) {
			Files.write(Paths.get(NameUtil.getSourcePath(), table.getName() + ".metadata.xml"), raw);
		}
	}
}
