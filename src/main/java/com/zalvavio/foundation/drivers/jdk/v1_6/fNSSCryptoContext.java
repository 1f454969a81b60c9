/*
 * Loads the PKCS11 NSS crypto provider from the configured file and name, then builds the context
 * exactly as the inherited fSSLContext does.
 */
package com.zalvavio.foundation.drivers.jdk.v1_6;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fNSSHelper;

import java.io.IOException;

public class fNSSCryptoContext extends fSSLContext
{
	public Object getContext(fBaseSSLConfig config) throws IOException
	{
	  	fNSSHelper.loadPKCS11NSSCryptoProvider(config.getPKCS11NSSConfigFile(), config.getPKCS11NSSName());
	  	return super.getContext(config);
	}
}
