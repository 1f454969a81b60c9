package com.zalvavio.foundation.drivers.jdk.v1_6;

/**
 * Determine current URL from environment and get Certificate.
 */
public class fURLHelper extends com.zalvavio.foundation.drivers.jdk.v1_5.fURLHelper
{
}
