/*
 * Process-wide feature switches kept as static fields; setEmbeddedMode sets all four to true,
 * including isEmbedded.
 */
package com.zalvavio.nirvana.server.config;

public class cRuntime {
    public static boolean sSupportPlugins = true;
    public static boolean sEnableScheduling = true;
    public static boolean sEnableJMX = true;
    public static boolean isEmbedded = false;

    public static void setEmbeddedMode() {
    	sSupportPlugins = true;
    	sEnableScheduling = true;
    	sEnableJMX = true;
    	isEmbedded = true;
    }
}
