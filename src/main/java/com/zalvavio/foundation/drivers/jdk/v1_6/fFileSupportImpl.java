package com.zalvavio.foundation.drivers.jdk.v1_6;

import com.zalvavio.foundation.drivers.jdk.fDefaultFileSupport;

/**
 * Default driver for fFileSupport.
 */
public class fFileSupportImpl extends fDefaultFileSupport
{
}
