/*
 * Wraps an X509 key manager so that alias selection can be pinned. Each choose method first asks
 * getAlias, which prefers the constructor alias, then the global
 * fConnectionSettings.sCertificateAlias, and treats null and empty as unset. Only when neither is
 * set does the call go on to the wrapped manager. Certificate, private key and alias listing calls
 * always pass straight through.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.io.fConnectionSettings;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Wraps a key manager so that the end point always presents the certificate of one alias:
 * the alias given, or else the configured fConnectionSettings.sCertificateAlias. With no alias
 * at all the wrapped manager chooses as it would on its own.
 */
public class fCustomKeyManager extends X509ExtendedKeyManager
{
	private final X509KeyManager myKeyManager;
	/**
	 * Null or empty means no fixed alias, and getAlias then falls back to the global setting.
	 */
	private final String myAlias;

	public fCustomKeyManager(X509KeyManager aKeyManager)
	{
		this(aKeyManager, null);
	}

	public fCustomKeyManager(X509KeyManager aKeyManager, String anAlias)
	{
		myKeyManager = aKeyManager;
		myAlias = anAlias;
	}

	private String getAlias()
	{
		if (myAlias != null && myAlias.length() != 0)
		{
			return myAlias;
		}
		// The setting is read on every call rather than cached in the constructor, so a change to
		// it affects the next handshake.
		String alias = fConnectionSettings.sCertificateAlias;
		if (alias != null && alias.length() != 0)
		{
			return alias;
		}
		return null;
	}

	public String chooseClientAlias(String[] aKeyType, Principal[] anIssuers, Socket aSocket)
	{
		String alias = getAlias();
		// A pinned alias is returned without checking aKeyType or anIssuers, so it is used even
		// when the peer asked for another key type or issuer.
		if (alias != null)
		{
			return alias;
		}
		return myKeyManager.chooseClientAlias(aKeyType, anIssuers, aSocket);
	}

	public String chooseServerAlias(String aKeyType, Principal[] anIssuers, Socket aSocket)
	{
		String alias = getAlias();
		if (alias != null)
		{
			return alias;
		}
		return myKeyManager.chooseServerAlias(aKeyType, anIssuers, aSocket);
	}

	public String chooseEngineClientAlias(String[] aKeyType, Principal[] anIssuers, SSLEngine anEngine)
	{
		String alias = getAlias();
		if (alias != null)
		{
			return alias;
		}
		// A plain X509KeyManager has no engine variant, so the socket method is used instead with
		// a null socket.
		if (myKeyManager instanceof X509ExtendedKeyManager)
		{
			return ((X509ExtendedKeyManager) myKeyManager).chooseEngineClientAlias(aKeyType, anIssuers, anEngine);
		}
		return myKeyManager.chooseClientAlias(aKeyType, anIssuers, null);
	}

	public String chooseEngineServerAlias(String aKeyType, Principal[] anIssuers, SSLEngine anEngine)
	{
		String alias = getAlias();
		if (alias != null)
		{
			return alias;
		}
		if (myKeyManager instanceof X509ExtendedKeyManager)
		{
			return ((X509ExtendedKeyManager) myKeyManager).chooseEngineServerAlias(aKeyType, anIssuers, anEngine);
		}
		return myKeyManager.chooseServerAlias(aKeyType, anIssuers, null);
	}

	/**
	 * Resolves whichever alias was chosen, pinned or not, against the wrapped manager's own
	 * entries.
	 */
	public X509Certificate[] getCertificateChain(String anAlias)
	{
		return myKeyManager.getCertificateChain(anAlias);
	}

	public String[] getClientAliases(String aKeyType, Principal[] anIssuers)
	{
		return myKeyManager.getClientAliases(aKeyType, anIssuers);
	}

	public PrivateKey getPrivateKey(String anAlias)
	{
		return myKeyManager.getPrivateKey(anAlias);
	}

	public String[] getServerAliases(String aKeyType, Principal[] anIssuers)
	{
		return myKeyManager.getServerAliases(aKeyType, anIssuers);
	}
}
