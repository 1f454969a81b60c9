/*
 * Inherits the v1_6 fURLHandlerFactory unchanged; this subclass adds no members.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

public class fURLHandlerFactory extends com.zalvavio.foundation.drivers.jdk.v1_6.fURLHandlerFactory
{

}
