package com.zalvavio.foundation.drivers.jdk.v1_6;

/**
 * 
 * fUnSafeImpl - Implementation of write methods for Byte Buffers 
 * Methods included in the Unsafe class (to cope with incompatability issues between JDK versions)
 * 
 */
public class fUnSafeImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fUnSafeImpl
{
}
