/*
 * Inherits the v1_7 fThreadWaitImpl unchanged; this subclass adds no members.
 */
package com.zalvavio.foundation.drivers.jdk.v1_8;

public class fThreadWaitImpl extends com.zalvavio.foundation.drivers.jdk.v1_7.fThreadWaitImpl
{

}
