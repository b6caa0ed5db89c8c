/*
 * Fills Blazegraph's static FunctionRegistry with one factory per SPARQL extension function, then
 * launches the server whose queries look functions up there. Each factory is a lambda over (c, g,
 * s, a) that converts the call's arguments a[0], a[1], ... with toVE and hands them, together with
 * g, to the constructor of the matching function class. Registration must come before the first
 * query that calls one of these IRIs, so main and the tests both call register before start.
 */
package gr.veltaRia;

import static com.bigdata.rdf.sparql.ast.eval.AST2BOpUtility.toVE;

import com.bigdata.rdf.sail.webapp.ConfigParams;
import com.bigdata.rdf.sail.webapp.NanoSparqlServer;
import com.bigdata.rdf.sparql.ast.FunctionRegistry;
import com.bigdata.util.httpd.Config;

import gr.veltaRia.temporal.dateTime2unixtime;
import gr.veltaRia.temporal.during;
import gr.veltaRia.temporal.finishes;
import gr.veltaRia.temporal.meets;
import gr.veltaRia.temporal.overlaps;
import gr.veltaRia.temporal.precedes;
import gr.veltaRia.temporal.starts;
import gr.veltaRia.temporal.temporalDistance;
import gr.veltaRia.test.test1;
import gr.veltaRia.topology.buffer;
import gr.veltaRia.topology.crosses;
import gr.veltaRia.topology.disjoint;
import gr.veltaRia.topology.intersects;
import gr.veltaRia.topology.touches;
import gr.veltaRia.topology.within;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.openrdf.model.impl.URIImpl;

/**
 * Registers every function of this project with Blazegraph and starts the embedded Blazegraph
 * HTTP server on Config.BLAZEGRAPH_HTTP_PORT, serving SPARQL at Config.DEFAULT_ENDPOINT/sparql.
 */
public class startServer {

	/**
	 * Namespace IRIs for the four groups; each registered IRI is one of these plus the function
	 * name, and the tests build their query prefixes from the same constants.
	 */
	public static final String FUNCTION = "http://veltaria.gr/function#";
	public static final String TEMPORAL = "http://veltaria.gr/function/temporal#";
	public static final String TOPOLOGY = "http://veltaria.gr/function/topology#";
	public static final String TEST = "http://veltaria.gr/function/test#";

	/**
	 * The registry takes a URI value, not a string, so the IRI is wrapped here once for every
	 * registration.
	 */
	private static void add(String iri, FunctionRegistry.Factory factory) {
		FunctionRegistry.add(new URIImpl(iri), factory);
	}

	/**
	 * Adds each function under its IRI: the namespace of its package and its class name.
	 */
	public static void register() {
		// Each factory reads a fixed count of arguments from a, so a call must pass at least that
		// many: one for the three extractors, two for spatialDistance and toDatatype.
		add(FUNCTION + "spatialDistance", (c, g, s, a) -> new spatialDistance(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(FUNCTION + "toDatatype", (c, g, s, a) -> new toDatatype(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(FUNCTION + "extractDateTimeFromNodeF", (c, g, s, a) -> new extractDateTimeFromNodeF(toVE(c, g, a[0]), g));
		add(FUNCTION + "extractPositionFromNodeF", (c, g, s, a) -> new extractPositionFromNodeF(toVE(c, g, a[0]), g));
		add(FUNCTION + "extractUnixTimeFromNodeF", (c, g, s, a) -> new extractUnixTimeFromNodeF(toVE(c, g, a[0]), g));

		// Interval relations take four bounds: start and end of the first interval, then start and
		// end of the second. With 10, 20, 5, 30, during holds because 10 to 20 lies inside 5 to
		// 30.
		add(TEMPORAL + "during", (c, g, s, a) -> new during(toVE(c, g, a[0]), toVE(c, g, a[1]), toVE(c, g, a[2]), toVE(c, g, a[3]), g));
		// Fully qualified because temporal and topology each have a class named equals, and
		// importing either would clash with the other.
		add(TEMPORAL + "equals", (c, g, s, a) -> new gr.veltaRia.temporal.equals(toVE(c, g, a[0]), toVE(c, g, a[1]), toVE(c, g, a[2]), toVE(c, g, a[3]), g));
		add(TEMPORAL + "finishes", (c, g, s, a) -> new finishes(toVE(c, g, a[0]), toVE(c, g, a[1]), toVE(c, g, a[2]), toVE(c, g, a[3]), g));
		add(TEMPORAL + "meets", (c, g, s, a) -> new meets(toVE(c, g, a[0]), toVE(c, g, a[1]), toVE(c, g, a[2]), toVE(c, g, a[3]), g));
		add(TEMPORAL + "overlaps", (c, g, s, a) -> new overlaps(toVE(c, g, a[0]), toVE(c, g, a[1]), toVE(c, g, a[2]), toVE(c, g, a[3]), g));
		add(TEMPORAL + "precedes", (c, g, s, a) -> new precedes(toVE(c, g, a[0]), toVE(c, g, a[1]), toVE(c, g, a[2]), toVE(c, g, a[3]), g));
		add(TEMPORAL + "starts", (c, g, s, a) -> new starts(toVE(c, g, a[0]), toVE(c, g, a[1]), toVE(c, g, a[2]), toVE(c, g, a[3]), g));
		add(TEMPORAL + "temporalDistance", (c, g, s, a) -> new temporalDistance(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(TEMPORAL + "dateTime2unixtime", (c, g, s, a) -> new dateTime2unixtime(toVE(c, g, a[0]), g));

		// Topology functions take two arguments; for buffer the second is the radius.
		add(TOPOLOGY + "buffer", (c, g, s, a) -> new buffer(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(TOPOLOGY + "crosses", (c, g, s, a) -> new crosses(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(TOPOLOGY + "disjoint", (c, g, s, a) -> new disjoint(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(TOPOLOGY + "equals", (c, g, s, a) -> new gr.veltaRia.topology.equals(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(TOPOLOGY + "intersects", (c, g, s, a) -> new intersects(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(TOPOLOGY + "touches", (c, g, s, a) -> new touches(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
		add(TOPOLOGY + "within", (c, g, s, a) -> new within(toVE(c, g, a[0]), toVE(c, g, a[1]), g));

		add(TEST + "test1", (c, g, s, a) -> new test1(toVE(c, g, a[0]), toVE(c, g, a[1]), g));
	}

	/**
	 * Starts the server with the jetty.xml, web app and RWStore.properties that the Blazegraph jar
	 * ships, on namespace kb, and returns once it answers.
	 */
	public static Server start() throws Exception {
		// Points jetty.home at the /war folder on the classpath, set before newInstance so it is
		// in place when jetty.xml is loaded.
		System.setProperty("jetty.home", startServer.class.getResource("/war").toExternalForm());
		final Map<String, String> initParams = new HashMap<String, String>();
		initParams.put(ConfigParams.PROPERTY_FILE, "RWStore.properties");
		initParams.put(ConfigParams.NAMESPACE, "kb");
		// No existing index manager is passed, so the server opens its own store from
		// RWStore.properties.
		final Server server = NanoSparqlServer.newInstance(Config.BLAZEGRAPH_HTTP_PORT, "jetty.xml", null, initParams);
		// Blocks until the server is running, so callers can send requests as soon as start
		// returns.
		NanoSparqlServer.awaitServerStart(server);
		return server;
	}

	public static void main(String[] args) throws Exception {
		register();
		// join keeps the main thread waiting until the server stops.
		start().join();
	}
}
