package com.zalvavio.foundation.drivers.jdk.v1_5;

/**
 * Base of the per-JVM fUnSafeImpl classes (v1_6, v1_7, v1_8 extend it unchanged). Nothing in the
 * tree calls a member of these classes, so it carries none.
 */
public class fUnSafeImpl
{
}
