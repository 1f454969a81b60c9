package com.zalvavio.foundation.drivers.jdk.v1_6;

/**
 * fSocketHelper - socket creation and server drivers for this JDK version
 * (all behaviour comes from the v1_5 fSocketHelper)
 *
 */


public class fSocketHelper extends com.zalvavio.foundation.drivers.jdk.v1_5.fSocketHelper
{
}
