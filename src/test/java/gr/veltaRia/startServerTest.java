/*
 * Checks every registered function end to end by posting a SPARQL query as form data and comparing
 * the CSV text of the answer with an expected string. One server, held in a static field, is
 * registered and started before the first test and stopped after the last. select does the HTTP
 * exchange and binds the inputs, while eval wraps a single expression in a SELECT with no pattern.
 * Bad inputs come back as ordinary values such as false, N/A, NaN or Long.MAX_VALUE, never as an
 * HTTP error.
 */
package gr.veltaRia;

import static org.junit.Assert.assertEquals;

import com.bigdata.rdf.sail.webapp.client.EncodeDecodeValue;
import com.bigdata.util.httpd.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;

/**
 * Sends each query over HTTP to the embedded server that startServer registers and starts. The
 * inputs go as the server's $a, $b, $c and $d binding parameters.
 */
public class startServerTest {

	/**
	 * Prepended to every query by select, so queries can write v:, tm:, t: and x: instead of full
	 * IRIs.
	 */
	static final String PREFIXES = "PREFIX v: <" + startServer.FUNCTION + "> PREFIX tm: <" + startServer.TEMPORAL
			+ "> PREFIX t: <" + startServer.TOPOLOGY + "> PREFIX x: <" + startServer.TEST + "> ";

	/**
	 * A 10 by 10 square: POINT(5 5) lies inside it, POINT(10 5) on its edge and POINT(20 20)
	 * outside.
	 */
	static final String SQUARE = "POLYGON((0 0, 10 0, 10 10, 0 10, 0 0))";

	/**
	 * Its underscore fields after the id carry unix time 1500000000 and position 23.7 37.9, which
	 * the extractor tests read back.
	 */
	static final String NODE = "node#v1_1500000000_23.7_37.9";

	static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// The factories have to be in the registry before any query reaches the server, so
		// registration comes first.
		startServer.register();
		server = startServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Runs a SELECT with its inputs bound to ?a, ?b, ... in order (a String as a plain literal)
	 * and returns its CSV answer without the header, one line a row.
	 */
	static String select(String query, Object... inputs) throws Exception {
		StringBuilder form = new StringBuilder("query=" + URLEncoder.encode(PREFIXES + query, "UTF-8"));
		for (int i = 0; i < inputs.length; i++) {
			Value v = inputs[i] instanceof String ? new LiteralImpl((String) inputs[i]) : (Value) inputs[i];
			// %24 is the encoded '$', so input i is sent as parameter $ followed by the letter 'a'
			// + i; the third input, i = 2, becomes $c.
			form.append("&%24" + (char) ('a' + i) + "=" + URLEncoder.encode(EncodeDecodeValue.encodeValue(v), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Config.DEFAULT_ENDPOINT + "/sparql").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Accept", "text/csv");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		// A non-200 status fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		// The \A delimiter makes the whole body one token; an empty body yields "".
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			String csv = s.hasNext() ? s.next() : "";
			// Drops the header up to its first CRLF, turns the remaining CRLFs into \n and trims,
			// so "r\r\ntrue\r\n" gives "true", and an unbound value leaves an empty field.
			return csv.substring(csv.indexOf("\r\n") + 2).replace("\r\n", "\n").trim();
		}
	}

	/**
	 * The value of one expression over the inputs, "" when it is unbound.
	 */
	static String eval(String expression, Object... inputs) throws Exception {
		// An empty WHERE yields exactly one solution, so the answer is a single row with a single
		// column.
		return select("SELECT (" + expression + " AS ?r) WHERE {}", inputs);
	}

	/**
	 * Columns in order are intersects, within, touches, crosses, disjoint, and equals, which
	 * compares ?a with ?c rather than ?b.
	 */
	static final String TOPOLOGY = "SELECT (t:intersects(?a, ?b) AS ?i) (t:within(?a, ?b) AS ?w) (t:touches(?a, ?b) AS ?to)"
			+ " (t:crosses(?a, ?b) AS ?cr) (t:disjoint(?a, ?b) AS ?dj) (t:equals(?a, ?c) AS ?e) WHERE {}";

	@Test
	public void topologyFilters() throws Exception {
		assertEquals("true,true,false,false,false,true", select(TOPOLOGY, "POINT(5 5)", SQUARE, "POINT(5 5)"));
		assertEquals("false,false,false,false,true,false", select(TOPOLOGY, "POINT(20 20)", SQUARE, "POINT(5 5)"));
		// A point on the square's edge intersects and touches it but is not within it.
		assertEquals("true,false,true,false,false,false", select(TOPOLOGY, "POINT(10 5)", SQUARE, "POINT(5 5)"));
		assertEquals("true,false,false,true,false,false", select(TOPOLOGY, "LINESTRING(-5 5, 15 5)", SQUARE, "POINT(5 5)"));
	}

	@Test
	public void buffer() throws Exception {
		// A radius 1 buffer around the origin holds POINT(0.9 0) but not POINT(1.1 0); the third
		// case shows that a CRS prefix on the input is kept on the output.
		assertEquals("true", eval("t:intersects(t:buffer(?a, ?b), ?c)", "POINT(0 0)", "1", "POINT(0.9 0)"));
		assertEquals("false", eval("t:intersects(t:buffer(?a, ?b), ?c)", "POINT(0 0)", "1", "POINT(1.1 0)"));
		assertEquals("<http://www.opengis.net/def/crs/EPSG/0/4326>",
				eval("STRBEFORE(STR(t:buffer(?a, ?b)), \" \")", "<http://www.opengis.net/def/crs/EPSG/0/4326> POINT(0 0)", "1"));
	}

	@Test
	public void spatialDistance() throws Exception {
		// The expected values match great-circle kilometres on a sphere of radius 6371: a quarter
		// circle is 6371 × π / 2 ≈ 10007.54, and ten degrees is 1111.95.
		assertEquals(10007.54, Double.parseDouble(eval("v:spatialDistance(?a, ?b)", "POINT(0 0)", "POINT(0 90)")), 0.01);
		assertEquals(1111.95, Double.parseDouble(eval("v:spatialDistance(?a, ?b)", "POINT(10 0)", "POINT(10 10)")), 0.01);
	}

	/**
	 * ?a and ?b are the first interval's start and end, ?c and ?d the second's.
	 */
	static final String INTERVALS = "SELECT (tm:during(?a, ?b, ?c, ?d) AS ?du) (tm:equals(?a, ?b, ?c, ?d) AS ?eq)"
			+ " (tm:finishes(?a, ?b, ?c, ?d) AS ?fi) (tm:meets(?a, ?b, ?c, ?d) AS ?me) (tm:overlaps(?a, ?b, ?c, ?d) AS ?ov)"
			+ " (tm:precedes(?a, ?b, ?c, ?d) AS ?pr) (tm:starts(?a, ?b, ?c, ?d) AS ?st) WHERE {}";

	@Test
	public void intervalFilters() throws Exception {
		assertEquals("true,false,false,false,false,false,false", select(INTERVALS, "10", "20", "5", "30"));
		assertEquals("false,true,false,false,false,false,false", select(INTERVALS, "5", "30", "5", "30"));
		assertEquals("false,false,true,false,false,false,false", select(INTERVALS, "15", "30", "5", "30"));
		// Each row makes exactly one relation true; here the first interval ends at 20, where the
		// second starts, so meets holds.
		assertEquals("false,false,false,true,false,false,false", select(INTERVALS, "10", "20", "20", "35"));
		assertEquals("false,false,false,false,true,false,false", select(INTERVALS, "10", "20", "15", "30"));
		assertEquals("false,false,false,false,false,true,false", select(INTERVALS, "10", "20", "25", "30"));
		assertEquals("false,false,false,false,false,false,true", select(INTERVALS, "10", "20", "10", "30"));
	}

	@Test
	public void temporalDistance() throws Exception {
		assertEquals("3600", eval("tm:temporalDistance(?a, ?b)", "2020-01-01 01:00:00", "2020-01-01 00:00:00"));
	}

	@Test
	public void dateTime2unixtime() throws Exception {
		// +2 means two hours ahead of UTC: midnight UTC is 1577836800, and 7200 less gives
		// 1577829600.
		assertEquals("1577829600", eval("tm:dateTime2unixtime(?a)", "2020-01-01 00:00:00+2"));
	}

	@Test
	public void extractUnixTimeFromNodeF() throws Exception {
		assertEquals("1500000000", eval("v:extractUnixTimeFromNodeF(?a)", NODE));
	}

	@Test
	public void extractPositionFromNodeF() throws Exception {
		assertEquals("<http://www.opengis.net/def/crs/EPSG/0/4326> POINT( 23.7 37.9)", eval("v:extractPositionFromNodeF(?a)", NODE));
	}

	@Test
	public void extractDateTimeFromNodeF() throws Exception {
		assertEquals("2017-07-14 02:40:00", eval("v:extractDateTimeFromNodeF(?a)", NODE));
		// 60 seconds gives 00:01:00, and the literal's language tag en is kept on the result; a
		// URI argument instead leaves the result unbound.
		assertEquals("1970-01-01 00:01:00,en", select("SELECT ?d (LANG(?d) AS ?l) WHERE { BIND(v:extractDateTimeFromNodeF(?a) AS ?d) }",
				new LiteralImpl("n#a_60_1_2", "en")));
		assertEquals("", eval("v:extractDateTimeFromNodeF(?a)", new URIImpl("http://ex/n#a_60_1_2")));
	}

	@Test
	public void toDatatype() throws Exception {
		assertEquals("43", eval("v:toDatatype(?a, ?b) + 1", "42", new URIImpl("http://www.w3.org/2001/XMLSchema#integer")));
	}

	@Test
	public void test1() throws Exception {
		assertEquals("1", select("SELECT ?a WHERE { FILTER(x:test1(?a, ?b)) }", "1", "2"));
	}

	@Test
	public void wktStripsCrsPrefixAndQuotes() throws Exception {
		assertEquals("true", eval("t:within(?a, ?b)", "<http://www.opengis.net/def/crs/EPSG/0/4326> POINT(5 5)", SQUARE));
		assertEquals("true", eval("t:within(?a, ?b)", "\"POINT(5 5)\"^^<http://www.opengis.net/ont/geosparql#wktLiteral>", SQUARE));
		// A CRS prefix on one side and plain quotes on the other are both stripped; the result
		// text shows three decimals.
		assertEquals("10007.543", eval("v:spatialDistance(?a, ?b)", "<http://www.opengis.net/def/crs/EPSG/0/4326> POINT(0 0)", "\"POINT(0 90)\""));
	}

	@Test
	public void timeOffsetsAndUnixSeconds() throws Exception {
		assertEquals("1577847600", eval("tm:dateTime2unixtime(?a)", "2020-01-01 00:00:00-3"));
		// Date-times and unix seconds mix within one call: 00:00+2 is 1577829600 and 04:00-1 is
		// 1577854800, so the two intervals are equal.
		assertEquals("true", eval("tm:equals(?a, ?b, ?c, ?d)", "2020-01-01 00:00:00+2", "2020-01-01 04:00:00-1", "1577829600", "1577854800"));
		assertEquals("false,false,false,false,false,true,false",
				select(INTERVALS, "2020-01-01 01:00:00+2", "2020-01-01 01:30:00+2", "1577836800", "1577840400"));
		// 02:00+2 and 00:00 with no offset both give 1577836800, so the shared start makes starts
		// true.
		assertEquals("false,false,false,false,false,false,true",
				select(INTERVALS, "2020-01-01 02:00:00+2", "2020-01-01 00:00:00-1", "2020-01-01 00:00:00", "1577844000"));
		// Here the second time is the later one, yet the result is still 3600, so the distance is
		// the absolute difference.
		assertEquals("3600", eval("tm:temporalDistance(?a, ?b)", "2020-01-01 02:00:00+2", "2020-01-01 00:00:00-1"));
	}

	/**
	 * The ISO form with T and Z, which the time functions do not parse.
	 */
	static final String BAD_TIME = "2020-01-01T00:00:00Z";

	@Test
	public void errorPaths() throws Exception {
		assertEquals("false", eval("t:intersects(?a, ?b)", "POINT(5", SQUARE));
		// Without the space after the CRS IRI the geometry does not parse, and disjoint reports
		// false rather than true.
		assertEquals("false", eval("t:disjoint(?a, ?b)", "<http://www.opengis.net/def/crs/EPSG/0/4326>POINT(20 20)", SQUARE));
		assertEquals("N/A", eval("t:buffer(?a, ?b)", "POINT(0 0)", "far"));
		assertEquals("NaN", eval("v:spatialDistance(?a, ?b)", "POINT(0 0)", "nowhere"));
		assertEquals("N/A", eval("v:extractPositionFromNodeF(?a)", "node_1_2"));
		// A node with no time field gives Long.MAX_VALUE, the same marker as an unparseable time,
		// while an empty time gives 0.
		assertEquals(String.valueOf(Long.MAX_VALUE), eval("v:extractUnixTimeFromNodeF(?a)", "node#v1"));
		assertEquals("false", eval("tm:during(?a, ?b, ?c, ?d)", "", "20", "5", "30"));
		assertEquals("0", eval("tm:dateTime2unixtime(?a)", ""));
		assertEquals(String.valueOf(Long.MAX_VALUE), eval("tm:dateTime2unixtime(?a)", BAD_TIME));
		// This pair of unix seconds and a date-time gives Long.MAX_VALUE here, though the interval
		// relations accept such mixes.
		assertEquals(String.valueOf(Long.MAX_VALUE), eval("tm:temporalDistance(?a, ?b)", "1577836800", "2020-01-01 00:00:00"));
		// One unparseable bound in any position is enough to make all seven relations false.
		String[][] unparseable = { { BAD_TIME, BAD_TIME, BAD_TIME, BAD_TIME }, { BAD_TIME, BAD_TIME, "10", "20" },
				{ BAD_TIME, "10", BAD_TIME, "20" }, { "10", BAD_TIME, "5", BAD_TIME }, { "10", "20", BAD_TIME, "30" },
				{ BAD_TIME, "20", "10", "30" } };
		for (String[] bounds : unparseable)
			assertEquals("false,false,false,false,false,false,false", select(INTERVALS, (Object[]) bounds));
		// Only ?a is bound, so t:within gets an unbound argument and ?r stays unbound, an empty
		// string.
		assertEquals("", eval("t:within(?a, ?b)", SQUARE));
	}
}
