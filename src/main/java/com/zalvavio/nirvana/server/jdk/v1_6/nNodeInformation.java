/*
 * Reports the same JVM properties and runtime figures as v1_5, unchanged.
 */
package com.zalvavio.nirvana.server.jdk.v1_6;

public class nNodeInformation extends com.zalvavio.nirvana.server.jdk.v1_5.nNodeInformation {

}
