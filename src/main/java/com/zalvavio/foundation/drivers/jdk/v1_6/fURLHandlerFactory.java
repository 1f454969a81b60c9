package com.zalvavio.foundation.drivers.jdk.v1_6;

/**
 * A thin wrapper for access to the default sun URLHandler factory.
 */
public class fURLHandlerFactory extends com.zalvavio.foundation.drivers.jdk.v1_5.fURLHandlerFactory
{
}
