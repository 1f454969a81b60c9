/*
 * Callback interface whose single accept method is handed an fDriver together with the
 * fServerDriver.
 */
package com.zalvavio.foundation.drivers.handlers;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;

public interface fAcceptHandler {

    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.5 $";

    public void accept(fDriver fDriver, fServerDriver fServerDriver);
}
