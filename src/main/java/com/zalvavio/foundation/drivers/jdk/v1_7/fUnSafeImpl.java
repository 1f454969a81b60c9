/*
 * Extends the v1_5 fUnSafeImpl directly and adds no members of its own.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

public class fUnSafeImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fUnSafeImpl
{

}
