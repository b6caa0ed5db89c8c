package com.bigdata.util.httpd;

/**
 * All fields are compile-time constants, the concatenated endpoint included, so classes using them
 * inline the values and need recompiling after a change.
 */
public final class Config
{

	/**
	 * The port on which the embedded Blazegraph HTTP server listens.
	 */
	public static final int BLAZEGRAPH_HTTP_PORT = 9999;

	/**
	 * The path on which the embedded Blazegraph HTTP server is located.
	 */
	public static final String BLAZEGRAPH_PATH = "blazegraph";

	/**
	 * The default host of the Blazegraph HTTP server. <code>{@value}</code>
	 */

	@Deprecated
	public static final String DEFAULT_HOST = "localhost";

	/**
	 * The default SPARQL end point URL, built from the default host, port and
	 * path.
	 */

	@SuppressWarnings("deprecation")
	public static final String DEFAULT_ENDPOINT = "http://" + Config.DEFAULT_HOST + ':'
			+ BLAZEGRAPH_HTTP_PORT + '/' + BLAZEGRAPH_PATH;
	
}
