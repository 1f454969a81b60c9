package com.zalvavio.foundation.base;

/**
 * Default application class - defaults the application shutdown methods
 *
 */
public class fDefaultApplication extends fBaseApplication {
	public fDefaultApplication() {
		super("Northwind Application");
	}

	/**
	 * Every shutdown ends the JVM with status 1, and the reason text is ignored.
	 */
	public void shutdown(String reason) {
        System.exit(1);
    }

}
