package com.zalvavio.foundation.drivers.jdk.v1_6;

/**
 * fThreadWaitImpl - Implementation of thread wait and notify methods
 * (to cope with incompatability issues between JDK versions)
 * 
 */


public class fThreadWaitImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fThreadWaitImpl
{
}
