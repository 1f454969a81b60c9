/*
 * Declares a start and stop pair for controlling an application's lifecycle.
 */
package com.zalvavio.foundation.base;

public interface fApplicationControl {
	void start();
	void stop();
}
