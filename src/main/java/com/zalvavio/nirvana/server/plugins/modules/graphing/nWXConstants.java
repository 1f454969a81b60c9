/*
 * Holds one global mutable debug flag, which is off by default.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

public class nWXConstants {

	public static boolean debug = false;
}
