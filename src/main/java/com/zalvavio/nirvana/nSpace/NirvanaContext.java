/*
 * Implements a JNDI Context whose bindings are stored as persistent events on one channel, the
 * naming channel, of a realm session. The constructor builds the session from the environment
 * (credentials, SSL settings and daemon threads), connects, then finds or creates the naming
 * channel. Lookups read the event whose "alias" property matches the name and rebuild the object
 * according to "alias.type": 0 for a string, 1 for a Reference resolved through an ObjectFactory,
 * 2 for Java-serialised bytes. Bind and rename publish events in a transaction, and unbind and
 * rename purge them. When caching is on, lookup results are kept in myMap, which a
 * NamingChannelMonitor subscriber clears on every channel event or purge.
 */
package com.zalvavio.nirvana.nSpace;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nChannelWatcher;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Objects;

import javax.jms.JMSException;
import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

public class NirvanaContext implements Context, nReconnectHandler, nAsyncExceptionListener {

	/**
	 * Default naming channel name, "naming" joined to "defaultContext" by nNameImpl.SEPARATOR,
	 * used by the one-argument constructor and the environment constructor.
	 */
	private static final String DFLT_NAMING_CHANNEL = "naming" + nNameImpl.SEPARATOR + "defaultContext";
	/**
	 * Built from a copy of the constructor's environment and the realm name, so contexts made with
	 * the same realm and equal environments get equal keys; getKey exposes it.
	 */
	private final NirvanaContextCacheKey contextCacheKey;
	
	/**
	 * Returned by tryAgain, so the session is always told to keep attempting reconnection.
	 */
	private static final boolean retryReconnection = true;

	/**
	 * When this system property is true, lookups of ConnectionFactory references replace the
	 * stored address with this context's realm name.
	 */
	private final boolean cfURLOverrideWithProviderURL = fSystemConfiguration.getBoolean("com.softwareag.um.jndi.cf.url.override", false);
	/**
	 * Lookup cache keyed by the name string. It is filled only while enableCaching is set, and
	 * cleared by resetCache on unbind and on every event or purge the monitor sees. Both lookup
	 * and resetCache hold the context lock while touching it.
	 */
	private final LinkedHashMap<String,Object> myMap = new LinkedHashMap<String,Object>();
	/**
	 * When an environment is passed in, this is the caller's own table and not a copy, so the
	 * constructor's SECURITY_PRINCIPAL writes and addToEnvironment change the caller's table too.
	 */
	private final Hashtable<String,Object> environment;
	private final nSession nsession;
	private final String myrname;
	/**
	 * Name of the channel that holds this context's bindings; getNameInNamespace appends it to the
	 * realm name.
	 */
	private final String NAMING_CHANNEL;
	/**
	 * Whether the session threads run as daemon threads; it is true only if the setting reads
	 * "true", ignoring case.
	 */
	private final boolean isRunLoopDaemon;

	/**
	 * Assigned by initNamingChannel during construction; every lookup and bind path dereferences
	 * it.
	 */
	private nChannel namingchan;
	/**
	 * Reference count that starts at 1. decrementUsage never takes it below zero, and the monitor
	 * forces it to zero.
	 */
	private int myUsage;
	/**
	 * Starts from Constants, but initNamingChannel turns it off if the monitor cannot be
	 * subscribed.
	 */
	private boolean enableCaching = Constants.getEnableContextCaching(); 

	/**
	 * Default constructor, uses nsp://localhost:9000
	 * @throws NamingException
	 */
	public NirvanaContext() throws NamingException {
		// Uses the literal local realm URL as the realm name and the default naming channel, with
		// no environment.
		this("nsp://localhost:9000/");
	}

	/**
	 * Creates a context with a specific Realm name
	 * @param rname the realm name for this context
	 * @throws NamingException
	 */
	public NirvanaContext(String rname) throws NamingException {
		this(rname,DFLT_NAMING_CHANNEL,null);
	}

	/**
	 * Creates a context with a specific Realm name and Naming channel name
	 * @param rname the realm name for this context
	 * @param namingChannel the naming channel name
	 * @throws NamingException
	 */
	public NirvanaContext(String rname, String namingChannel) throws NamingException {
		this(rname,namingChannel,null);
	}

	/**
	 * Creates a context with default naming channel
	 * @param env the environment for this context
	 * @param rname the realm name for this context
	 * @throws NamingException
	 */
	public NirvanaContext(Hashtable<String,Object> env, String rname)
			throws NamingException {
		this(rname, DFLT_NAMING_CHANNEL, env);
	}

	/**
	 * Creates a context with a specific naming channel and environment 
	 * @param env the environment for this context
	 * @param myrname the realm name for this context
	 * @param namingChannel the naming channel name
	 * @throws NamingException
	 */
	private NirvanaContext(String myrname, String namingChannel,Hashtable<String,Object> env) throws NamingException {
		// Sets up credentials, session attributes and the naming channel. If any setup step fails,
		// the session is closed and a NamingException subclass that matches the failure is thrown.
		this.myrname = myrname;
		this.NAMING_CHANNEL = namingChannel;
		String username = null;
		String password = null;
		// The key is built from the env argument before defaulting. With a null env the key holds
		// no environment, even though `environment` is given a PROVIDER_URL below.
		contextCacheKey = new NirvanaContextCacheKey(env, myrname);
		// Without an environment, a fresh table carries only PROVIDER_URL, the user comes from the
		// user.name property, no password is used and threads are not daemons.
		if (env == null) {
			isRunLoopDaemon = false;

			environment = new Hashtable<String,Object>();
			environment.put(Context.PROVIDER_URL,myrname);
			username = fSystemConfiguration.getProperty("user.name");
		} else {
			environment = env;
			// The system property takes precedence over the environment entry of the same name;
			// the environment value is read only when the property is absent.
			String useRLDaemon = fSystemConfiguration
					.getProperty("nirvana.setReadThreadDaemon");
			if (useRLDaemon == null) {
				useRLDaemon = (String) environment
						.get("nirvana.setReadThreadDaemon");
			}

			if (useRLDaemon != null) {
				isRunLoopDaemon = useRLDaemon.equalsIgnoreCase("true");
			} else {
				isRunLoopDaemon = false;
			}
			username = (String) environment.get(Context.SECURITY_PRINCIPAL);
			password = (String) environment.get(Context.SECURITY_CREDENTIALS);

			// Empty strings count as absent, so an empty principal falls through to the user.name
			// fallback below.
			if (username != null && username.length() == 0) {
				username = null;
			}
			if (password != null && password.length() == 0) {
				password = null;
			}

			// With no principal, the password is dropped even if one was supplied. For example,
			// credentials "x" with no principal connect as user.name with no password.
			if (username == null) {
				username = fSystemConfiguration.getProperty("user.name");
				password = null;
			}
		}

		// The creating caller holds the first usage.
		myUsage = 1;

		try {
			nSessionAttributes nsAttrs = new nSessionAttributes(myrname);

			nsAttrs.setSessionThreadsAsDaemon(isRunLoopDaemon);
			// Names the session so that the JNDI connection can be told apart from the others.
			nsAttrs.setName("UM JNDI Connection");
			
		    // SSL Config
            String keystore_path = (String)environment.get("nirvana.ssl.keystore.path");
            String keystore_pass = (String)environment.get("nirvana.ssl.keystore.pass");
            String keystore_cert = (String)environment.get("nirvana.ssl.keystore.cert");
            String truststore_path = (String)environment.get("nirvana.ssl.truststore.path");
            String truststore_pass = (String)environment.get("nirvana.ssl.truststore.pass");
            String ciphers = (String)environment.get("nirvana.ssl.ciphersuite");
            String protocol = (String)environment.get("nirvana.ssl.protocol");
            // SSL setup runs if any one of the seven keys is present. Keystore and truststore are
            // then set even when some of their parts are null.
            if (keystore_path!=null||keystore_pass!=null||keystore_cert!=null||
                    truststore_path!=null||truststore_pass!=null||ciphers!=null||protocol!=null) {
                nsAttrs.setKeystore(keystore_path, keystore_pass, keystore_cert);
                nsAttrs.setTruststore(truststore_path, truststore_pass);

                if (ciphers!=null) {
                    // The split is on a bare comma with no trimming, so "A, B" yields "A" and "
                    // B".
                    String[] cipherArray = ciphers.split(",");
                    if (cipherArray!=null&&cipherArray.length>0) {
                        nsAttrs.setEnabledCiphers(cipherArray);
                    }
                }
                // The protocol is passed even when it is null, as long as some other SSL key
                // triggered this block.
                nsAttrs.setSSLProtocol(protocol);
                
            }
			// Picks the factory overload by which credentials remain. The principal is removed
			// from the environment when there is no user name, and otherwise written back, so the
			// environment shows the user name actually used, including the user.name fallback.
			if (username == null) {
				environment.remove(Context.SECURITY_PRINCIPAL);
				this.nsession = nSessionFactory.create(nsAttrs, this);
			} else {
				environment.put(Context.SECURITY_PRINCIPAL, username);

				if (password == null) {
					this.nsession = nSessionFactory.create(nsAttrs, this,
							username);
				} else {
					this.nsession = nSessionFactory.create(nsAttrs, this,
							username, password);
				}
			}
			// Asynchronous client errors reach handleException, which only logs them.
			nsession.addAsyncExceptionListener(this);

			// Set only after both init and initNamingChannel succeed; the finally block below uses
			// it to decide whether to close the session.
			boolean _init = false;

			try {
				// The naming channel monitor takes the context lock, so it must not run on the read thread
				nsession.enableThreading();
				nsession.init();

				// Create the naming channel if it doesn't exist
				initNamingChannel();
				_init = true;
			} finally {
				// To make sure that we close the nirvana session
				// so that the reader thread isn't left
				// running.
				if (_init == false) {
					try {
						nSessionFactory.close(nsession);
					} catch (nIllegalArgumentException e) {
						// ignore
					}
				}
			}
		} catch (nIllegalArgumentException e) {
			// The failures are mapped as follows: bad arguments become CannotProceedException,
			// security failures become NoPermissionException, and anything else becomes
			// CommunicationException. Each keeps the cause and names the realm.
			NamingException nEx = new CannotProceedException("JNDI setup failed on RNAME=" + this.myrname);
			nEx.setRootCause(e);
			throw nEx;
		} catch (nSecurityException e) {
			NamingException nEx = new NoPermissionException("JNDI setup failed on RNAME=" + this.myrname);
			nEx.setRootCause(e);
			throw nEx;
		} catch (Exception e) {
			NamingException nEx = new CommunicationException("JNDI setup failed on RNAME=" + this.myrname);
			nEx.setRootCause(e);
			throw nEx;
		}
	}

	@Override
	public void handleException(nBaseClientException ex) {
		// Asynchronous errors are logged and nothing else; the context state is not changed.
		Constants.logger.error("NirvanaContext : Got async exception..."+ex);
	}

	/**
	 * Retrieves the named object.
	 * 
	 */
	@Override
	public Object lookup(Name name) throws NamingException {
		// Flattens the Name through nNameImpl.toString, so Name and String lookups share one cache
		// entry.
		return lookup(nNameImpl.toString(name));
	}

	/**
	 * Retrieves the named object.
	 * 
	 */
	@Override
	public synchronized Object lookup(String name) throws NamingException {
        // With caching on, a miss calls internalLookup and stores the result only when it is
        // non-null, so entries of an unknown alias.type are fetched again on every call. Every
        // result, whether from a hit or a miss, passes through partialDefensiveCopy. With caching
        // off, the object is returned as decoded, with no copy.
        Object rc = null;
        if (enableCaching) {
            Object obj = myMap.get(name);
            if ( obj==null ) {
                obj = internalLookup(name);
                if ( obj!=null ) {
                    myMap.put(name,obj);
                }
            }
            rc = partialDefensiveCopy(obj);
        } else {
            rc = internalLookup(name);
        }
        return rc;
    }

	/**
	 * Ensures that the returned JMS destination is not the same instance to prevent synchronisation lock issues between JMS destinations.
	 * Only creates a new instance of the Trinity JMS destination but other JMS destinations are returned as before.  
	 * @param obj the object to attempt to clone
	 * @return a new instance or the same instance of the object based on its type.
	 */
	private static Object partialDefensiveCopy(Object obj) {
        // Only TopicImpl and QueueImpl are rebuilt from their names; any other object is returned
        // as the same instance. If the rebuild throws JMSException, the original is returned.
        Object rc = obj;
        try {
            if ( obj instanceof com.zalvavio.nirvana.nJMS.TopicImpl ) {
                rc = new com.zalvavio.nirvana.nJMS.TopicImpl(((com.zalvavio.nirvana.nJMS.TopicImpl)obj).getTopicName());
            } else if ( obj instanceof com.zalvavio.nirvana.nJMS.QueueImpl ) {
                rc = new com.zalvavio.nirvana.nJMS.QueueImpl(((com.zalvavio.nirvana.nJMS.QueueImpl)obj).getQueueName());
            } 
        } catch (JMSException e) {
            // swallow the exception and just return original object.
        }
        return rc;
    }

    private Object internalLookup(String name) throws NamingException {
		// Blocks while the session is paused before the channel is queried.
		checkForPausedSession();
		Object o = null;
		nChannelIterator iter = null;

		try {
			// The selector matches events whose alias equals the name. Failures to create the
			// iterator are reported as "Name not found" with the client exception as the root
			// cause.
			iter = namingchan.createIterator("alias = `" + name + "'");
		} catch (nSessionPausedException |  nSessionNotConnectedException |  nUnexpectedResponseException | nRequestTimedOutException
				| nSelectorParserException e) {
			NamingException nEx = new NamingException("Name not found during lookup for " + name + ", reason: "
					+ e.getMessage());
			nEx.setRootCause(e);
			throw nEx;
		}

		try {
			// Only the first matching event is decoded, even if the selector matches more than
			// one.
			nConsumeEvent ev = iter.getFirst();
			// This not-found exception is raised inside the try, so the catch below rewraps it as
			// "Internal lookup failed", with it as the root cause.
			if (ev == null)
				throw new NamingException("Name not found during lookup for "
						+ name);

			nEventProperties props = ev.getProperties();
			switch (props.getInt("alias.type")) {
			case 0:
				// String Object...
				return props.getString("alias.val");

			case 1:
				// Referenceable Object..
				Reference ref;
				ref = null;
				ObjectFactory objFact = null;
				// A substring test on the stored class name, so any class name containing
				// "ConnectionFactory", such as one ending in TopicConnectionFactory, counts.
				boolean isCF = props.getString("alias.reference.classname")
						.indexOf("ConnectionFactory") > -1;

				String refType = props.getString("alias.stringRefAddr.type");
				String refAddr = props.getString("alias.stringRefAddr.addr");
				// Applies the system-property override that points the factory at this context's
				// realm instead of the stored address.
				if (isCF && cfURLOverrideWithProviderURL ) {
					refAddr = myrname;
				}
				String refClassName = props.getString("alias.reference.classname");
				String refFactory = props
						.getString("alias.reference.factoryclass");
				String refClass3 = null;
				String refFactoryLocation = props.getString("alias.reference.url");
				StringRefAddr strAddr = null;
				ExtendedStringRefAddr strExtAddr = null;

				// Connection factories get an ExtendedStringRefAddr that also carries every event
				// property, so their factory can see the extra settings stored by bind. Other
				// references get a plain StringRefAddr.
				if (isCF) {
					strExtAddr = new ExtendedStringRefAddr(refType, refAddr,
							props);
					ref = new Reference(refClassName, strExtAddr, refFactory,
							refFactoryLocation);
				} else {
					strAddr = new StringRefAddr(refType, refAddr);
					ref = new Reference(refClassName, strAddr, refFactory,
							refFactoryLocation);
				}

				// The factory class is loaded by name and created through its no-argument
				// constructor. It then receives the Reference, the name, this context and the live
				// environment.
				@SuppressWarnings("rawtypes")
				Class c = Class.forName(refFactory);
				objFact = (ObjectFactory) c.newInstance();
				return objFact.getObjectInstance(ref, new nNameImpl(name),
						this, environment);

			case 2:
				// Java Object.. Serializable... will assume hope its
				// Serializable
				ByteArrayInputStream in = new ByteArrayInputStream(
						props.getByteArray("alias.val"));
				ObjectInputStream oin = null;
				try {
					oin = new ObjectInputStream(in);
				} catch (IOException ioe) {
					NamingException nEx = new NamingException("Failed to open InputStream for name=" + name);
					nEx.setRootCause(ioe);
					throw nEx;
				}

				try {
					o = oin.readObject();
					oin.close();
					in.close();
					return o;
				} catch (IOException ioe) {
					NamingException nEx = new NamingException("Failed to read InputStream for name=" + name);
					nEx.setRootCause(ioe);
					throw nEx;
				} catch (ClassNotFoundException cnfe) {
					NamingException nEx = new NamingException("Failed to read InputStream for name=" + name);
					nEx.setRootCause(cnfe);
					throw nEx;
				}

			// An unrecognised alias.type yields null rather than an error.
			default:
				return null;

			}
		} catch (Exception e) {
			// Every failure in decoding, including the NamingExceptions thrown above, is wrapped
			// once more with the original as its root cause.
			NamingException nEx = new NamingException("Internal lookup failed for name=" + name);
			nEx.setRootCause(e);
			throw nEx;
		} finally {
			// The iterator is closed on every exit path; it is non-null here because a failed
			// creation already threw.
			iter.close();
		}
	}

	/**
	 * Decodes properties that were already fetched, for listBindings, using the same type rules as
	 * internalLookup but taking the name from the "alias" property. Errors are turned into
	 * NamingExceptions that carry only the message, with no root cause.
	 */
	protected Object get(nEventProperties props) throws NamingException {
		Object result = null;
		ObjectInputStream oin = null;
		try {
			switch (props.getInt("alias.type")) {
			case 0:
				// String Object...
				return props.getString("alias.val");

			case 1:
				// Referenceable Object..
				Reference ref = null;
				ObjectFactory objFact = null;
				boolean isCF = props.getString("alias.reference.classname")
						.indexOf("ConnectionFactory") > -1;

				String refType = props.getString("alias.stringRefAddr.type");
				String refAddr = props.getString("alias.stringRefAddr.addr");
				if (isCF && cfURLOverrideWithProviderURL ) {
					refAddr = myrname;
				}
				String refClassName = props.getString("alias.reference.classname");
				String refFactory = props
						.getString("alias.reference.factoryclass");
				String refClass3 = null;
				String refFactoryLocation = props.getString("alias.reference.url");
				StringRefAddr strAddr = null;
				ExtendedStringRefAddr strExtAddr = null;

				if (isCF) {
					strExtAddr = new ExtendedStringRefAddr(refType, refAddr,
							props);
					ref = new Reference(refClassName, strExtAddr, refFactory,
							refFactoryLocation);
				} else {
					strAddr = new StringRefAddr(refType, refAddr);
					ref = new Reference(refClassName, strAddr, refFactory,
							refFactoryLocation);
				}

				@SuppressWarnings("rawtypes")
				Class c = Class.forName(refFactory);
				objFact = (ObjectFactory) c.newInstance();
				return objFact.getObjectInstance(ref,
						new nNameImpl(props.getString("alias")), this,
						environment);

			// Unlike the other cases, this one breaks out of the switch and returns through
			// `result` after the streams are closed.
			case 2:
				// Java Object.. Serializable... will assume hope its
				// Serializable
				ByteArrayInputStream in = new ByteArrayInputStream(
						props.getByteArray("alias.val"));
				try {
					oin = new ObjectInputStream(in);
				} catch (IOException ioe) {
					throw new NamingException(ioe.getMessage());
				}

				try {
					result = oin.readObject();
					oin.close();
					in.close();
					break;
				} catch (IOException ioe) {
					throw new NamingException(ioe.getMessage());
				} catch (ClassNotFoundException cnfe) {
					throw new NamingException(cnfe.getMessage());
				}

			default:
				return null;

			}
		} catch (Exception e) {
			// Also catches the case-2 NamingExceptions, so their messages gain the suffix, for
			// example "msg for object jms/q1".
			throw new NamingException(e.getMessage() + " for object "
					+ props.getString("alias"));
		}
		return result;
	}

	/**
	 * Binds a name to an object.
	 * 
	 */
	@Override
	public synchronized void bind(Name name, Object value) throws NamingException {
		// Flattens the Name and delegates to the String form.
		bind(nNameImpl.toString(name), value);

	}

	/**
	 * Binds a name to an object.
	 * 
	 */
	@Override
	public synchronized void bind(String name, Object value)
			throws NamingException {
		// Plain bind never overwrites; an existing name raises NameAlreadyBoundException.
		bind(name, value, false);
	}

	/**
	 * Binds a name to an object, overwriting any existing binding.
	 * 
	 */
	public synchronized void bind(String name, Object value, boolean rebind)
			throws NamingException {
		// Encodes the value into event properties, then publishes it as a persistent event on the
		// naming channel. bind does not touch myMap; the monitor clears the cache when the event
		// arrives.
		checkForPausedSession();
		// The existence check runs only when not rebinding. containsKey answers false on any
		// channel error, so in that case the bind goes ahead.
		if (rebind == false && containsKey(name))
			throw new NameAlreadyBoundException("Name already bound : " + name);

		nEventProperties props = null;
		boolean done = false;
		fEventDictionary dict = null;
		nConsumeEvent ev = null;

		// The stored type follows a fixed order: String first, then Referenceable, then
		// Serializable. The done flag stops later branches, so a String is never serialised, and a
		// value that is both Referenceable and Serializable is stored as type 1.
		if (value instanceof String) {
			props = new nEventProperties();
			props.put("alias.type", 0);
			props.put("alias", name);
			props.put("alias.val", (String) value);
			done = true;
		}

		if (value instanceof Referenceable && done == false) {
			// A ConnectionFactoryImpl's own property dictionary seeds the event properties, and
			// lookup later hands these to ExtendedStringRefAddr.
			if (value instanceof ConnectionFactoryImpl) {
				dict = ((ConnectionFactoryImpl) value).getProperties();
			    props = new nEventProperties(dict);
			} else {
			    props = new nEventProperties();
			}
			props.put("alias.type", 1);
			props.put("alias", name);

			Reference ref = ((Referenceable) value).getReference();
			props.put("alias.reference.classname", ref.getClassName());
			props.put("alias.reference.factoryclass", ref.getFactoryClassName());
			props.put("alias.reference.url", ref.getFactoryClassLocation());
			// Only the Reference's first address is stored, with its content cast to String.
			props.put("alias.stringRefAddr.type", ref.get(0)
					.getType());
			props.put("alias.stringRefAddr.addr", (String) ref.get(0)
					.getContent());
			done = true;
		}

		// The value is serialised into a byte array under alias.val; any serialisation error
		// becomes a NamingException with only its message.
		if (value instanceof Serializable && done == false) {
			props = new nEventProperties();
			props.put("alias.type", 2);
			props.put("alias", name);

			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(out);

				oos.writeObject(value);
				oos.flush();
				out.flush();
				props.put("alias.val", out.toByteArray());
				oos.close();
				out.close();
			} catch (Exception e) {
				throw new NamingException(e.getMessage());
			}
		}

		// Reached with no properties when the value is none of the three kinds, for example a
		// plain Object or null.
		if (props == null)
			throw new NamingException("Object cannot be bound : " + name);

		// The event tag is the name's bytes in the platform default charset; the event is marked
		// persistent so the binding is kept.
		ev = new nConsumeEvent(props, name.getBytes());
		ev.setPersistant(true);
		try {
			// Publishes and commits in a transaction on the naming channel. Any failure surfaces
			// as a NamingException with only the message.
			nTransactionAttributes attrs = new nTransactionAttributes(namingchan, 500L);
			nTransaction t = nTransactionFactory.create(attrs);
			t.publish(ev);
			t.commit();
		} catch (Exception e) {
			throw new NamingException(e.getMessage());
		}

	}

	/**
	 * Rebinds a name to an object.
	 * 
	 */
	@Override
	public synchronized void rebind(Name name, Object value) throws NamingException {
		// Flattens the Name and delegates to the String form.
		rebind(nNameImpl.toString(name), value);
	}

	/**
	 * Rebinds a name to an object, overwriting any existing binding.
	 * 
	 */
	@Override
	public synchronized void rebind(String name, Object value)
			throws NamingException {
		// Same encoding as bind, with the existence check skipped.
		bind(name, value, true);
	}

	/**
	 * Unbinds the named object.
	 * 
	 */
	@Override
	public synchronized void unbind(Name name) throws NamingException {
		// Flattens the Name and delegates to the String form.
		unbind(nNameImpl.toString(name));

	}

	/**
	 * Unbinds the named object.
	 * 
	 */
	@Override
	public synchronized void unbind(String name) throws NamingException {
		// Removal happens in deleteKey, which also clears the cache.
		deleteKey(name);
	}

	/**
	 * Binds a new name to the object bound to an old name, and unbinds the old
	 * name.
	 * 
	 */
	@Override
	public synchronized void rename(Name oldName, Name newName) throws NamingException {
		rename(nNameImpl.toString(oldName), nNameImpl.toString(newName));
	}

	/**
	 * Binds a new name to the object bound to an old name, and unbinds the old
	 * name.
	 * 
	 */
	@Override
	public synchronized void rename(String oldName, String newName)
			throws NamingException {
		// Reads the first event under the old name, retags its properties with the new name, and
		// publishes them as a new persistent event. It then purges the old event by ID. Because
		// the purge comes after the commit, a failed publish leaves the old binding in place. The
		// new name is not checked for an existing binding.
		checkForPausedSession();
		nChannelIterator iter = null;

		try {
			iter = namingchan.createIterator("alias = `" + oldName + "'");
			nConsumeEvent ev = iter.getFirst();
			nEventProperties props = ev.getProperties();
			
			props.remove("alias");
			props.put("alias", newName);
			long oldId = ev.getEventID();

			ev = new nConsumeEvent(props, newName.getBytes());
			ev.setPersistant(true);
			nTransactionAttributes attrs = new nTransactionAttributes(namingchan, 500L);
			nTransaction t = nTransactionFactory.create(attrs);
			t.publish(ev);
			t.commit();
			namingchan.purgeEvent(oldId);
		} catch (Exception e) {
			throw new NamingException(e.getMessage());
		} finally {
			if (iter != null)
				iter.close();
		}
	}

	/**
	 * Enumerates the names bound in the named context, along with the class
	 * names of objects bound to them.
	 * 
	 */
	@Override
	public NamingEnumeration list(Name name) throws NamingException {
		// Flattens the Name and delegates to the String form.
		return list(nNameImpl.toString(name));
	}

	/**
	 * Enumerates the names bound in the named context, along with the class
	 * names of objects bound to them.
	 * 
	 */
	@Override
	public NamingEnumeration list(String name)
			throws NamingException {
		// A null or empty name lists every binding; any other name lists at most the one entry
		// bound under it.
		checkForPausedSession();
		nNamingEnumerationImpl<NameClassPair> result = new nNamingEnumerationImpl<NameClassPair>();
		boolean hasName = true;
		nChannelIterator iter = null;

		if (name == null || name.equals("") == true)
			hasName = false;

		// Makes sure the naming channel exists before it is iterated.
		if (namingchan == null)
			initNamingChannel();

		if (hasName == false) {
			try {
				// Pulls events with getNext(1000). A null event, or any of the listed client
				// exceptions, ends the loop, so a timeout ends the listing instead of failing it.
				iter = namingchan.createIterator();
				nConsumeEvent ev = null;
				while (true) {
					try {
						ev = iter.getNext(1000);
					} catch (nUnexpectedResponseException | nRealmNotFoundException | nRequestTimedOutException
					| nSessionNotConnectedException | nChannelNotFoundException | nSecurityException | nSelectorParserException
					| nSessionPausedException e) {
						ev = null;
					}
					if (ev == null)
						break;

					nEventProperties props = ev.getProperties();
					// Type 0 reports java.lang.String and type 2 reports java.io.Serializable.
					// Type 1 reports the reference class and, when one is stored, sets the factory
					// class as the pair's name in namespace. Unknown types are skipped.
					switch (props.getInt("alias.type")) {
					case 0:
						result.add(new NameClassPair(props.getString("alias"),
								"java.lang.String"));
						break;

					case 1:
						NameClassPair p = new NameClassPair(props
								.getString("alias"), props
								.getString("alias.reference.classname"));
						if (props.containsKey("alias.reference.factoryclass")) {
							p.setNameInNamespace(props
									.getString("alias.reference.factoryclass"));
						}
						result.add(p);
						break;

					case 2:
						result.add(new NameClassPair(props.getString("alias"),
								"java.io.Serializable"));
						break;

					default:

					}
				}
			} catch (nSessionPausedException |  nSessionNotConnectedException |  nUnexpectedResponseException
					| nRequestTimedOutException e) {
				Constants.logger.error(e);
				// Only failures to create the iterator reach here, and they become a
				// CommunicationException.
				NamingException nEx = new CommunicationException("Failed to list names, reason: " + e.getMessage());
				nEx.setRootCause(e);
				throw nEx;
			} finally {
				if (iter != null)
					iter.close();
			}
		} else {
			try {
				// The named branch reads a single event and does not set the factory class on the
				// pair. Channel errors are logged, and the result gathered so far, which is empty
				// here, is returned instead of thrown.
				iter = namingchan.createIterator("alias = `" + name + "'");
				nConsumeEvent ev = iter.getNext(1000);
				if (ev == null)
					return result;

				nEventProperties props = ev.getProperties();
				switch (props.getInt("alias.type")) {
				case 0:
					result.add(new NameClassPair(props.getString("alias"),
							"java.lang.String"));
					break;

				case 1:
					result.add(new NameClassPair(props.getString("alias"),
							props.getString("alias.reference.classname")));
					break;

				case 2:
					result.add(new NameClassPair(props.getString("alias"),
							"java.io.Serializable"));
					break;

				default:

				}
			} catch (nSessionPausedException |  nSessionNotConnectedException |  nUnexpectedResponseException
					| nRequestTimedOutException | nSelectorParserException | nChannelNotFoundException
					| nSecurityException | nRealmNotFoundException e) {
				Constants.logger.error(e);
				return result;
			} finally {
				if (iter != null)
					iter.close();
			}
		}

		return result;
	}

	/**
	 * Enumerates the names bound in the named context, along with their bindings.
	 * 
	 */
	@Override
	public NamingEnumeration listBindings(Name name) throws NamingException {
		// Flattens the Name and delegates to the String form.
		return listBindings(nNameImpl.toString(name));
	}
	/**
	 * Enumerates the names bound in the named context, along with their bindings.
	 * 
	 */
	@Override
	public NamingEnumeration listBindings(String name)
			throws NamingException {
		// Has the same shape as list, but each Binding carries the object decoded by get. Every
		// entry is therefore deserialised or built by its factory during listing, and a
		// NamingException from get propagates out of the method.
		checkForPausedSession();
		nNamingEnumerationImpl<Binding> result = new nNamingEnumerationImpl<Binding>();
		boolean hasName = true;
		nChannelIterator iter = null;

		if (name == null || name.equals("") == true)
			hasName = false;

		if (hasName == false) {
			nEventProperties props;
			try {
				iter = namingchan.createIterator();
				nConsumeEvent ev = null;
				boolean more = true;
				while (more == true) {
					try {
						// As in list, a timeout or client error ends the loop.
						ev = iter.getNext(1000);
					} catch (nUnexpectedResponseException | nRealmNotFoundException | nRequestTimedOutException
					| nSessionNotConnectedException | nChannelNotFoundException | nSecurityException | nSelectorParserException
					| nSessionPausedException e) {
						ev = null;
					}
					if (ev == null)
						break;

					props = ev.getProperties();
					switch (props.getInt("alias.type")) {
					case 0:
						result.add(new Binding(props.getString("alias"),
								"java.lang.String", get(props)));
						break;

					case 1:
						result.add(new Binding(props.getString("alias"), props
								.getString("alias.reference.classname"),
								get(props)));
						break;

					case 2:
						result.add(new Binding(props.getString("alias"),
								"java.io.Serializable", get(props)));
						break;

					default:

					}

				}
			} catch (nSessionPausedException |  nSessionNotConnectedException |  nUnexpectedResponseException
					| nRequestTimedOutException e) {
				// Only failures to create the iterator reach here, and they become a
				// CommunicationException.
				Constants.logger.error(e);
				NamingException nEx = new CommunicationException("Failed to list bindings, reason: " + e.getMessage());
				nEx.setRootCause(e);
				throw nEx;
			} finally {
				if (iter != null)
					iter.close();
			}
			return result;
		} else {
			nEventProperties props;
			try {
				iter = namingchan.createIterator("alias = `" + name + "'");
				nConsumeEvent ev = null;
				try {
					// The single event is read and the iterator closed before decoding starts;
					// read errors are treated as no event.
					ev = iter.getNext(1000);
				} catch (nRequestTimedOutException | nUnexpectedResponseException
				| nRealmNotFoundException | nSessionNotConnectedException | nChannelNotFoundException | nSecurityException
				| nSelectorParserException | nSessionPausedException e1) {
					ev = null;
				} finally {
					iter.close();
				}

				// An unknown name yields an empty enumeration, not an exception.
				if (ev == null)
					return result;

				props = ev.getProperties();
				switch (props.getInt("alias.type")) {
				case 0:
					result.add(new Binding(props.getString("alias"),
							"java.lang.String", get(props)));
					break;

				case 1:
					result.add(new Binding(props.getString("alias"), props
							.getString("alias.reference.classname"),
							get(props)));
					break;

				case 2:
					result.add(new Binding(props.getString("alias"),
							"java.io.Serializable", get(props)));
					break;

				default:

				}
			} catch (nSessionPausedException |  nSessionNotConnectedException |  nUnexpectedResponseException
					| nRequestTimedOutException | nSelectorParserException e) {
				// Errors creating the iterator are logged and give an empty result.
				Constants.logger.error(e);
				return result;
			} finally {
				if (iter != null)
					iter.close();
			}
		}

		return result;
	}

	/**
	 * Destroys the named context and removes it from the namespace.
	 * 
	 */
	@Override
	public void destroySubcontext(Name name) throws NamingException {
		destroySubcontext(nNameImpl.toString(name));
	}

	/**
	 * Destroys the named context and removes it from the namespace.
	 * 
	 */
	@Override
	public void destroySubcontext(String name) throws NamingException {
		// The channel name is formed by replacing each "." with nNameImpl.SEPARATOR, so "a.b"
		// becomes "a", SEPARATOR, "b". Name errors are ignored, and a missing channel counts as
		// success; the other delete failures become NamingException.
		checkForPausedSession();
		nChannelAttributes ch = new nChannelAttributes();

		try {
			ch.setName(name.replace(".", nNameImpl.SEPARATOR));
		} catch (nIllegalArgumentException e1) {
			// ignored
		}

		try {
			nsession.deleteChannel(ch);
		} catch (nUnknownRemoteRealmException | nSecurityException | nSessionNotConnectedException |  
				nUnexpectedResponseException | nRequestTimedOutException | nIllegalArgumentException |
				nSessionPausedException e) {
			NamingException nEx = new NamingException("Failed to destroy subcontext " + name);
			nEx.setRootCause(e);
			throw nEx;
		} catch (nChannelNotFoundException e) {
			// ignored
		}
	}

	/**
	 * Creates and binds a new context.
	 * 
	 */
	@Override
	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(nNameImpl.toString(name));
	}

	/**
	 * Creates and binds a new context.
	 * 
	 */
	@Override
	public Context createSubcontext(String name) throws NamingException {
		try {
			// Opens a separate context, with its own session, on the same realm, using the given
			// name as its naming channel and no environment. The user therefore defaults to
			// user.name.
			return new NirvanaContext(this.myrname, name);
		} catch (Exception e) {
			throw new NamingException(e.getMessage());
		}
	}

	/**
	 * Retrieves the named object.
	 * 
	 */
	@Override
	public Object lookupLink(Name link) throws NamingException {
		return lookupLink(nNameImpl.toString(link));
	}

	/**
	 * Retrieves the named object.
	 * 
	 */
	@Override
	public Object lookupLink(String link) throws NamingException {
		// No link resolution is done; this is a plain lookup, with its caching.
		return lookup(link);
	}

	/**
	 * Retrieves the parser associated with the named context.
	 * 
	 */
	@Override
	public NameParser getNameParser(Name name) throws NamingException {
		// Each call builds a new parser for the given name.
		return new nNameParserImpl(name);
	}

	/**
	 * Retrieves the parser associated with the named context.
	 * 
	 */
	@Override
	public NameParser getNameParser(String name) throws NamingException {
		// Wraps the string in an nNameImpl so that both forms build the parser the same way.
		return new nNameParserImpl(new nNameImpl(name));
	}

	/**
	 * Composes the name of this context with a name relative to this context.
	 * 
	 */
	@Override
	public Name composeName(Name name, Name prefix) throws NamingException {
		// Prefix components come first, then the name components, for example prefix [a] and name
		// [b] give [a, b].
		nNameImpl result = new nNameImpl();
		result.addAll(prefix);
		result.addAll(name);
		return result;
	}

	/**
	 * Composes the name of this context with a name relative to this context.
	 * 
	 */
	@Override
	public String composeName(String name, String prefix) throws NamingException {
		// Builds both strings as nNameImpl values and renders the composed Name back to a string.
		return (composeName(new nNameImpl(name), new nNameImpl(prefix))).toString();
	}

	/**
	 * Adds a new environment property to the environment of this context.
	 * 
	 */
	@Override
	public Object addToEnvironment(String propName, Object propVal)
			throws NamingException {
		// Writes into the live table, which is the caller's when one was given. The session is not
		// reconnected, and the value passed in is returned.
		environment.put(propName, propVal);
		return propVal;
	}

	/**
	 * Removes an environment property from the environment of this context.
	 * 
	 */
	@Override
	public Object removeFromEnvironment(String propName) throws NamingException {
		// Returns the removed value, or null if the key was absent.
		Object o = environment.get(propName);
		environment.remove(propName);
		return o;
	}

	/**
	 * Retrieves the environment in effect for this context.
	 * 
	 */
	@Override
	public Hashtable<String,Object> getEnvironment() throws NamingException {
		// Returns the live table itself, so changes made by the caller affect this context.
		return environment;
	}

	/**
	 * Closes this context.
	 * 
	 */
	@Override
	public synchronized void close() throws NamingException {
		try {
			// Hands the context to NirvanaContextFactory.closeContext rather than closing the
			// session here; the session itself is closed by actualClose.
			NirvanaContextFactory.closeContext(this);
		} catch (Exception e) {
			throw new NamingException(e.getMessage());
		}
	}

	/**
	 * Retrieves the name of this context within its own namespace.
	 * For a nirvana JNDI context, the naming context, which is the same for all contexts using the same realm, is returned.
	 * to get the context's name, obtain the javax.naming.Context.PROVIDER_URL property from the context environment.
	 */
	@Override
	public String getNameInNamespace() throws NamingException {
		// Avoids a doubled separator when the realm name already ends with nNameImpl.SEPARATOR.
		if (myrname.endsWith(nNameImpl.SEPARATOR)) {
			return myrname + NAMING_CHANNEL;
		}
		return myrname + nNameImpl.SEPARATOR + NAMING_CHANNEL;
	}

	/**
	 * Builds attributes for a mixed-type channel with an "alias" publish key of 1. Errors while
	 * setting the attributes are only logged at info level. It looks the channel up, creates it
	 * only on channel-not-found, and turns any other failure into a NamingException with the cause
	 * attached.
	 */
	private void initNamingChannel() throws NamingException {
		checkForPausedSession();
		nChannelAttributes nca = new nChannelAttributes();

		try {
			nca.setName(NAMING_CHANNEL);
			nca.setType(nChannelAttributes.MIXED_TYPE);

			nChannelPublishKeys nk = new nChannelPublishKeys("alias", 1);
			nChannelPublishKeys[] keys = { nk };
			nca.setPublishKeys(keys);
		} catch (Exception e) {
			Constants.logger.info("Error setting JNDI Channel attributes for RName=" + myrname + " - " + e);
		}

		try {
			namingchan = nsession.findChannel(nca);
		} catch (nChannelNotFoundException e) {
			try {
				namingchan = nsession.createChannel(nca);
			} catch (Exception ex) {
				Constants.logger.error("Failed to create channel for RName=" + myrname + " with clusterwide=" + nRuntime.sEnableClustering + " - " + ex);
				NamingException nEx = new NamingException();
				nEx.setRootCause(ex);
				throw nEx;
			}
		} catch (Exception e1) {
			Constants.logger.error("Failed to find channel for RName=" + myrname + " - " + e1);
			NamingException nEx = new NamingException();
			nEx.setRootCause(e1);
			throw nEx;
		}
		
		// The monitor subscribes to the naming channel so that cached lookups are dropped on
		// change. If the subscription fails, this context stops caching.
		if (enableCaching) {
		    NamingChannelMonitor m = new NamingChannelMonitor(this);
		    		    
		    try {
	            namingchan.addSubscriber(m);
	        } catch (nBaseClientException e) {
	            //no-op.  fallback to not caching
	            enableCaching = false;
	        }
		}
	}

	/**
	 * Returns true only when the iterator yields an event; any error while creating or reading it
	 * answers false.
	 */
	private boolean containsKey(String name) {
		checkForPausedSession();
		nChannelIterator iter = null;

		try {
			iter = namingchan.createIterator("alias = `" + name + "'");
		} catch (nSessionPausedException |  nSessionNotConnectedException |  nUnexpectedResponseException
				| nRequestTimedOutException | nSelectorParserException e1) {
			Constants.logger.error(e1);
			return false;
		}

		try {
			nConsumeEvent ev = iter.getFirst();
			if (ev == null)
				return false;
		} catch (Exception e) {
			Constants.logger.debug(
					"Failed to check if jndi entry is present: " + name, e);
			return false;
		} finally {
			iter.close();
		}

		return true;
	}

	/**
	 * Purges the first event bound to the name. A missing entry is only logged, while errors
	 * creating the iterator or purging raise NamingException.
	 */
	private void deleteKey(String name) throws NamingException {
		checkForPausedSession();
		nChannelIterator iter = null;

		try {
			iter = namingchan.createIterator("alias = `" + name + "'");
		} catch (nSessionPausedException |  nSessionNotConnectedException |  nUnexpectedResponseException
				| nRequestTimedOutException | nSelectorParserException e1) {
			Constants.logger.error(e1);
			NamingException nEx = new NamingException("Failed to delete key, reason: " + e1.getMessage());
			nEx.setRootCause(e1);
			throw nEx;
		}
		try {
			// The cache is cleared before the purge, so it is emptied even when the entry is
			// missing or the purge fails.
			resetCache();
			nConsumeEvent ev = iter.getFirst();
			if (ev != null) {
				namingchan.purgeEvent(ev.getEventID());
			} else {
				Constants.logger.info("Failed to delete jndi entry: " + name + " as entry was not present.");
			}
		} catch (Exception ex) {
			Constants.logger.debug("Failed to delete jndi entry: " + name, ex);
			NamingException nEx = new NamingException("Failed to delete jndi entry: " + name);
			nEx.setRootCause(ex);
			throw nEx;
		} finally {
			iter.close();
		}
	}
	
	/**
	 * Polls every 100 ms with no time limit and swallows interrupts. The calling thread, and any
	 * context lock it holds, stays blocked until the session resumes.
	 */
	private void checkForPausedSession() {
	    while( nsession.isPaused() ) {
	        try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
	    }
	}
	
	protected void actualClose() throws nIllegalArgumentException {
		// Closes the session created in the constructor.
		nSessionFactory.close(nsession);
	}

	protected void incrementUsage() {
		// Counts one more holder of this context.
		myUsage++;
	}

	protected void decrementUsage() {
		// The count floors at zero instead of going negative.
		if (myUsage != 0) {
			myUsage--;
		}
	}

	/**
	 * Returns the current holder count, which the monitor can force to zero.
	 */
	protected int getUsage() {
		return myUsage;
	}

	protected NirvanaContextCacheKey getKey() {
		// Returns the key built in the constructor from the realm name and the environment copy.
		return this.contextCacheKey;
	}

	@Override
	public void disconnected(nSession session) {
		// NO OP
	}

	@Override
	public void reconnected(nSession session) {
		// NO OP
	}

	@Override
	public boolean tryAgain(nSession session) {
		return retryReconnection;
	}
	
	/**
	 * Synchronized on the context, so a monitor callback waits for any lookup in progress; the
	 * constructor turns threading on so these callbacks do not run on the read thread.
	 */
	private synchronized void resetCache() {
	    this.myMap.clear();
	}
	
	/**
	 * Channel subscriber that keeps the lookup cache consistent by clearing it on any change to
	 * the naming channel.
	 */
	private static class NamingChannelMonitor implements nChannelWatcher {
	    
	    private final NirvanaContext myCtx;
	    
        public NamingChannelMonitor(NirvanaContext ctx) {
            // Keeps the owning context so the callbacks can clear its cache or close it.
            this.myCtx = ctx;
        }

        @Override
        public void go(nConsumeEvent ev) {
            // An event ID of -2 zeroes the usage count and passes the context to closeContext; an
            // nIllegalArgumentException from that call is ignored.
            if ( ev.getEventID()==-2) {
                //we've been destroyed?
                try {
                    myCtx.myUsage = 0;
                    NirvanaContextFactory.closeContext(this.myCtx);
                } catch (nIllegalArgumentException e) {
                    //no-op
                }
            } else {
                // Any other event clears the whole cache, not only the entry for the changed name.
                myCtx.resetCache();
            }
        }

        @Override
        public void purge(long id1, long id2, String reason) {
            // Purges also clear the whole cache, whatever the range or reason.
            myCtx.resetCache();                
        }
	}
	
	/**
	 * Identifies a context by realm name and environment. The environment is copied at
	 * construction, so later changes to the caller's table do not alter the key; the environment
	 * stays null when none was given.
	 */
	static class NirvanaContextCacheKey {
	     
	    public NirvanaContextCacheKey(Hashtable env, String rname) {
	        // The copy is shallow; it copies the table but not the values it holds.
	        if ( env!=null ) {
	            this.environment = new Hashtable(env);
	        }
	        this.rname = rname;
	    }
	    String rname;
	    Hashtable environment;
	        

        @Override
        public boolean equals(Object obj) {
            if ( this==obj) {
                return true;
            } else if ( obj==null|| getClass()!=obj.getClass() ) {
                return false;
            } else {
                NirvanaContextCacheKey key = (NirvanaContextCacheKey) obj;
                // Null-tolerant comparison, so two keys built without an environment compare equal
                // when their realm names match.
                return Objects.equals(this.rname, key.rname) && 
                       Objects.equals(this.environment, key.environment);
            }
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal keys always hash alike.
            return Objects.hash( rname, environment );
        }
	        
	    
	}

}
