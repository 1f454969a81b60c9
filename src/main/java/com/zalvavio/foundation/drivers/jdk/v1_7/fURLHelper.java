/*
 * Inherits the v1_6 fURLHelper unchanged; this subclass adds no members.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

public class fURLHelper extends com.zalvavio.foundation.drivers.jdk.v1_6.fURLHelper
{

}
