/*
 * Inherits the v1_5 shutdown hook unchanged; registration and shutdown behave identically.
 */
package com.zalvavio.nirvana.server.jdk.v1_6;

public class nExitHandler extends com.zalvavio.nirvana.server.jdk.v1_5.nExitHandler {

}
