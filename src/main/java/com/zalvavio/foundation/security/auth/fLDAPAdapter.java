/*
 * Validates a user's password by binding to an LDAP directory as that user, and reads a user's
 * attributes with the admin or anonymous connection settings. All settings come from system
 * properties, which are read once when the class loads; optional constructor arguments override
 * the server list, suffix, bind expression and attribute names. The constructor builds one base
 * JNDI environment that every lookup reuses and every bind copies. validateWithBind gets the
 * user's bind DN in one of two ways: it joins the username attribute, name and suffix, or, when a
 * bind expression is set, it calls lookupDN. lookupDN runs an attribute lookup, keeps the result
 * in a per-instance cache, and clears that cache once it is older than the configured age.
 */
package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

/**
 * Subclass of fLookupAdapter that implements the bind check and the attribute lookup against LDAP.
 */
public class fLDAPAdapter extends fLookupAdapter
{
  /**
   * One parsed piece of a bind-DN expression: either literal text that is copied as is, or the
   * name of an LDAP attribute whose value is filled in.
   */
  private static class NameComponent
  {
    public final String component;
    public final boolean is_literal;

    public NameComponent(String component, boolean is_literal)
    {
      this.component = component;
      this.is_literal = is_literal;
    }

    @Override
    public String toString()
    {
      return "literal=" + is_literal + "/" + component;
    }
  }

  /**
   * Separators for the escape-sequence property: "||" splits pairs, and "|" splits each pair into
   * the text to find and its replacement.
   */
  private static final String DLM1_ESCAPESEQS = "||";
  private static final String DLM2_ESCAPESEQS = "|";
  /**
   * The pipes are escaped so that String.split treats them as literal characters rather than regex
   * alternation.
   */
  private static final String DLM1_ESCAPESEQS_RGX = DLM1_ESCAPESEQS.replace("|", "\\|");
  private static final String DLM2_ESCAPESEQS_RGX = DLM2_ESCAPESEQS.replace("|", "\\|");

  public static final String SYSPROP_LDAPATTR_USERNAME = "Nirvana.ldap.attribute.username";
  public static final String SYSPROP_LDAPATTR_PASSWD = "Nirvana.ldap.attribute.password";
  public static final String SYSPROP_SRCHEXPR_USERNAME = "Nirvana.ldap.search.username";
  public static final String DNEXPR_DIRECT = "direct";
  public static final String OMITPARAM = "-";

  /**
   * Defaults to the JNDI LDAP provider that ships with the JDK.
   */
  private static final String CONTEXTFACTORY = System.getProperty("Nirvana.ldap.provider",
      "com.sun.jndi.ldap.LdapCtxFactory");

  private static final String AUTHTYPE = System.getProperty("Nirvana.ldap.authtype", "simple");
  private static final String ROOTCREDS_NAME = System.getProperty("Nirvana.ldap.admin.username");
  private static final String ROOTCREDS_PASSWD = System.getProperty("Nirvana.ldap.admin.password");

  // legacy form of the admin credentials as "name:password"
  private static final String ROOTCREDS_COMPAT = System.getProperty("Nirvana.ldap.rootcreds");
  /**
   * The property is in minutes and is converted to milliseconds, so the default of 60 gives
   * 3,600,000 ms; a value of 0 turns off the DN cache.
   */
  private static final long DNCACHE_FLUSHPERIOD = Long.parseLong(System.getProperty("Nirvana.ldap.dncache.age", "60")) * 60 * 1000;
  /**
   * When on (the default), usernames are resolved with a subtree search under the suffix; when
   * off, the search expression is read directly as an entry name.
   */
  private static final boolean USE_SRCHCTL = "Y".equalsIgnoreCase(System.getProperty("Nirvana.ldap.searchcontrol", "Y"));

  private static final String CFG_ESCAPES = System.getProperty("Nirvana.ldap.escapes");

  private static final boolean CNXPOOL = "Y".equalsIgnoreCase(System.getProperty("Nirvana.ldap.cnxpool", "Y"));
  private static final String DLM_TOKEN = System.getProperty("Nirvana.ldap.namedelim", "%");
  private static final String DFLT_LDAPATTR_USERNAME = System.getProperty(SYSPROP_LDAPATTR_USERNAME, "cn");
  private static final String DFLT_LDAPATTR_PASSWD = System.getProperty(SYSPROP_LDAPATTR_PASSWD, "userPassword");
  private static final String DFLT_URLS = System.getProperty("Nirvana.ldap.url");
  private static final String DFLT_SUFFIX = System.getProperty("Nirvana.ldap.suffix");
  private static final String DFLT_BIND_DNEXPR = System.getProperty("Nirvana.ldap.bindattribute");
  /**
   * With the default delimiter this is "%U%", the placeholder that is replaced by the escaped
   * username in the search expression.
   */
  private static final String TOKEN_USERNAME = DLM_TOKEN + "U" + DLM_TOKEN;

  /**
   * A distinct String instance, so lookupDN can tell the "no such user" marker apart by identity
   * (==) even from a real DN that has the same text.
   */
  private static final String DNCACHE_NOMATCH = new String("NOSUCHUSER");

  /**
   * Ordered list of [find, replacement] pairs parsed from the escapes property; each inner list
   * always holds exactly two entries.
   */
  private static final ArrayList<ArrayList<String>> ESCAPE_SEQS = new ArrayList<ArrayList<String>>();

  /**
   * Base JNDI environment shared by all lookups; validateWithBind copies it before swapping in the
   * user's principal and password.
   */
  private final Properties cnxprops = new Properties();

  private final String suffix;
  private final String ldapattr_username;
  private final String ldapattr_passwd;
  private final String srchexpr_username;
  private final String bind_dnexpr;
  private final boolean bind_dndirect;
  private final ArrayList<NameComponent> bind_dnparts;
  /**
   * Maps a username to its resolved bind DN, or to the no-match marker; it is guarded by
   * synchronizing on itself because adapters may be called concurrently.
   */
  private final HashMap<String, String> bind_dncache = new HashMap<String, String>();
  /**
   * Start of the current cache period; it is reset only when the cache is cleared, not when an
   * entry is added.
   */
  private long dncacheLastFlush = System.currentTimeMillis();

  static
  {
    // An unset, empty or "-" property leaves the escape list empty, and then lookups with search
    // controls use standard filter escaping instead.
    if(CFG_ESCAPES != null && CFG_ESCAPES.length()!=0 && !CFG_ESCAPES.equals("-"))
    {
      String[] seqs = CFG_ESCAPES.split(DLM1_ESCAPESEQS_RGX);
      for(int i=0; i!= seqs.length; i++)
      {
        String[] seq = seqs[i].split(DLM2_ESCAPESEQS_RGX);
        ArrayList<String> escaped = new ArrayList<String>();
        String escape = seq[0].trim();
        if(escape.length() == 0)
          continue;

        // A pair with no replacement deletes the matched text; for example "x" alone yields the
        // pair [x, ""].
        String replacement = seq.length < 2 ? "" : seq[1].trim();
        escaped.add(escape);
        escaped.add(replacement);
        ESCAPE_SEQS.add(escaped);
      }
    }

    if(fAuthConstants.sDebug)
    {
      StringBuilder str = new StringBuilder("LDAP Configuration:\n");
      str.append("LDAP-adapter - Default URLS: " + DFLT_URLS + "\n");
      str.append("LDAP-adapter - Context Factory: " + CONTEXTFACTORY + "\n");
      str.append("LDAP-adapter - Auth type: " + AUTHTYPE + "\n");
      str.append("LDAP-adapter - Admin Credentials: " + ROOTCREDS_NAME + " / compat=" + (ROOTCREDS_COMPAT == null ? null : "****") + "\n");
      str.append("LDAP-adapter - Default Suffix: " + DFLT_SUFFIX + "\n");
      str.append("LDAP-adapter - Default Bind-DN: " + (DFLT_BIND_DNEXPR == null ? "n/a" : DFLT_BIND_DNEXPR + " - max_cache_age=" + DNCACHE_FLUSHPERIOD / 1000) + "\n");
      str.append("LDAP-adapter - Default LDAP attributes: username=" + DFLT_LDAPATTR_USERNAME + " - search=" + System.getProperty(SYSPROP_SRCHEXPR_USERNAME) + "\n");
      str.append("LDAP-adapter - Connection Pool=" + CNXPOOL + ", SearchControl=" + USE_SRCHCTL + "\n");
      str.append("LDAP-adapter - Escape Sequences=" + ESCAPE_SEQS.size() + ": " + ESCAPE_SEQS + " - based on sysprop=" + CFG_ESCAPES + "\n");
      fLogger.println(fLogger.sLog, str.toString());
    }

    // The default bind expression is parsed here only to check it, so a malformed expression fails
    // class loading instead of the first login.
    if (DFLT_BIND_DNEXPR!=null) buildNameParts(DFLT_BIND_DNEXPR);
  }

  public fLDAPAdapter()
  {
    // Uses the defaults from system properties for everything; it throws IllegalStateException if
    // no default URL property is set.
    this((String[]) /*urls*/null, /*suffix*/null, /*bindattr*/null, /*pairs[]*/null);
  }

  /*
   * @param urls This may contain a single URL or multiple specified with a
   *             space-separator (and no embedded spaces).
   */
  public fLDAPAdapter(String urls, String suffix, String dndelim, String[][] pairs)
  {
    // A single string is wrapped as a one-element array; a space-separated list passes through
    // unchanged, since the URLs are later joined with spaces anyway.
    this(urls == null ? (String[])null : new String[]{urls}, suffix, dndelim, pairs);
  }

  /*
   * @param attributes NULL to use default username / password, or array of
   *                   Key/Value String array pairs, for the keys
   *                   SYSPROP_LDAPATTR_USERNAME and SYSPROP_LDAPATTR_PASSWD
   *                   which override the default LDAP attribute names.
   */
  public fLDAPAdapter(String urls[], String suffixparam, String dnexpr, String[][] attributes)
  {
    if (urls == null)
    {
      if (DFLT_URLS == null) throw new IllegalStateException("No LDAP servers defined");
      // The default property separates servers with "|", while explicitly passed URLs are used one
      // per array element.
      urls = DFLT_URLS.split("\\|");
    }

    String suffix = suffixparam != null ? suffixparam : DFLT_SUFFIX;
    // Passing "-" as the suffix turns off the default suffix instead of falling back to it.
    this.suffix = OMITPARAM.equals(suffix) ? null : suffix;

    final String authtype = OMITPARAM.equals(AUTHTYPE) ? null : AUTHTYPE;

    final String username;
    final String password;

    String rootcreds_name = ROOTCREDS_NAME;
    String rootcreds_passwd = ROOTCREDS_PASSWD;
    // The legacy "name:password" form is used only when the separate admin username property is
    // absent; it is split at colons, the first piece becomes the name and the second becomes the
    // password.
    if (rootcreds_name == null && ROOTCREDS_COMPAT != null)
    {
      final String[] creds = ROOTCREDS_COMPAT.split(":");
      rootcreds_name=creds[0];
      rootcreds_passwd = creds.length > 1 ? creds[1] : null;
    }

    // A missing, empty or "-" admin name leaves the principal and credentials unset, so lookups
    // connect without admin credentials.
    if (rootcreds_name == null || OMITPARAM.equals(rootcreds_name) || rootcreds_name.length() == 0)
    {
      username=null;
      password=null;
    }

    else
    {
      username=rootcreds_name;
      password=rootcreds_passwd;
    }

    // fixed attributes
    cnxprops.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXTFACTORY);
    if (authtype!=null) cnxprops.put(Context.SECURITY_AUTHENTICATION, authtype);
    if (username!=null) cnxprops.put(Context.SECURITY_PRINCIPAL, username);
    if (password!=null) cnxprops.put(Context.SECURITY_CREDENTIALS, password);
    // JNDI's LDAP provider reads this environment property to decide whether contexts share pooled
    // connections.
    cnxprops.put("com.sun.jndi.ldap.connect.pool", CNXPOOL?"true":"false");

    String url = "";
    for(int i=0; i!=urls.length; i++)
    {
      if (i!=0) url += " ";
      url += urls[i].trim();
    }

    cnxprops.put(Context.PROVIDER_URL, url);

    final HashMap<String, String> mappings = new HashMap<String, String>();
    if (attributes != null)
    {
      for (int i=0; i!=attributes.length; i++)
      {
        final String[] attribute = attributes[i];
        if (attribute[1]==null) continue; // a null value doesn't override the default
        mappings.put(attribute[0], attribute[1]);
      }
    }

    // Only pairs whose key is exactly one of the two SYSPROP_LDAPATTR_* names have an effect; any
    // other key is stored but never read.
    this.ldapattr_username = getWithDefault(SYSPROP_LDAPATTR_USERNAME, DFLT_LDAPATTR_USERNAME, mappings);
    this.ldapattr_passwd = getWithDefault(SYSPROP_LDAPATTR_PASSWD, DFLT_LDAPATTR_PASSWD, mappings);

    // this attribute is for a search expression *only*
    this.srchexpr_username = System.getProperty(SYSPROP_SRCHEXPR_USERNAME, ldapattr_username + "=" + TOKEN_USERNAME);

    final String bindattr = dnexpr == null ? DFLT_BIND_DNEXPR : dnexpr;
    this.bind_dnexpr = bindattr;
    this.bind_dnparts = buildNameParts(bind_dnexpr);
    // True when a bind expression is set but parses to no parts ("direct", empty or "-"); lookupDN
    // then asks only for the entry's DN.
    this.bind_dndirect = bindattr != null && bind_dnparts == null;

    fLogger.log.report(fLogger.sLog, "Instantiated LDAP adapter with URLs=[" + url + "], Suffix=[" + this.suffix + "], Admin=" + username);

    fLogger.log.report(fLogger.sLog, "LDAP attributes: username=" + ldapattr_username + " - search-expression=[" + srchexpr_username + "]");

    if (bindattr!=null) fLogger.log.report(fLogger.sLog, "LDAP Bind-DN=" + bind_dnexpr + " - " + (bind_dnparts==null? "direct-get" : bind_dnparts.size() + "/" + bind_dnparts));

    if (fAuthConstants.sDebug)
    {
      final Properties logged = new Properties();
      logged.putAll(cnxprops);
      // Credentials are masked in a separate copy so that the live environment keeps the real
      // password.
      if (logged.containsKey(Context.SECURITY_CREDENTIALS)) logged.put(Context.SECURITY_CREDENTIALS, "****");
      fLogger.log.report(fLogger.sLog, "LDAP Context=" + cnxprops.size() + "/" + logged);
    }
  }

  @Override
  boolean validateWithBind(String username, String password) throws NamingException, IOException
  {
    // LDAP servers treat a simple bind with an empty password as an unauthenticated bind, which
    // can succeed without checking any password, so such requests are refused up front.
    if (password == null || password.length()==0)
    {
      // the Context.SECURITY_CREDENTIALS remains empty in anonymous mode
      if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Rejecting anonymous Bind for user=" + username);
      return false;
    }

    final String principal;
    if (bind_dnexpr != null)
    {
      // A null DN means the lookup found no entry for this user, so the login fails without trying
      // a bind.
      principal = lookupDN(username);
      if (principal == null) return false;
    }

    else
    {
      // For example, username attribute "cn", user "jdoe" and suffix "ou=people" give the
      // principal "cn=jdoe,ou=people".
      principal = ldapattr_username + "=" + username + (suffix == null ? "" : ("," + suffix));
    }

    final Properties env = new Properties();
    // A copy keeps the shared admin principal and password in cnxprops unchanged for later
    // lookups.
    env.putAll(cnxprops);
    env.put(Context.SECURITY_PRINCIPAL, principal);
    env.put(Context.SECURITY_CREDENTIALS, password);

    if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Binding with user=" + username + " => " + principal);

    final InitialLdapContext ctx;
    try
    {
      // Creating the context performs the bind, so a NamingException here, such as invalid
      // credentials, means the password was rejected.
      ctx = new InitialLdapContext(env, null);
    }
    catch(NamingException e)
    {
      if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Failed to bind for user [" + principal + "] - " + e);
      return false;
    }

    try
    {
      ctx.close();
    }
    catch(Exception e)
    {
      fLogger.log.report(fLogger.sWarning, "LDAP-adapter: Failed to close LDAP context - " + e);
    }

    return true;
  }

  @Override
  public List<fAttribute> lookup(String username, List<String> requested) throws NamingException
  {
    return lookup(username, requested, false);
  }

  private List<fAttribute> lookup(String username, List<String> requested, boolean isbind) throws NamingException
  {
    // Configured escape sequences take precedence; otherwise, in search mode, filter
    // metacharacters are hex-escaped, so "a*b" becomes "a\2ab" and cannot act as a wildcard.
    final String escapedname = (USE_SRCHCTL && ESCAPE_SEQS.isEmpty()) ? escapeFilterValue(username) : escapeName(username);
    final String srchterm = srchexpr_username.replace(TOKEN_USERNAME, escapedname);
    final String finalsrch;
    // Without search controls the term is an entry name, so the suffix is appended unless it is
    // already present; for example "cn=jdoe" becomes "cn=jdoe,ou=people".
    if (!USE_SRCHCTL && suffix != null && !username.endsWith(suffix) && !srchterm.endsWith(suffix))
    {
      finalsrch = srchterm + "," + suffix;
    }

    else
    {
      // when using search-control, the suffix is set as the search-base
      // instead of "", so it is not appended to the search-expression
      finalsrch = srchterm;
    }

    String[] attributes = null;
    if (requested != null)
    {
      attributes = new String[requested.size()];
      for(int i=0; i!=requested.size(); i++)
      {
        String a = requested.get(i);
        // Caller names "PASSWORD" and "USERNAME" become the configured LDAP attribute names; bind
        // lookups already pass raw LDAP names from the bind expression.
        if (!isbind) a = mapAttributeNameToLDAP(a);
        attributes[i] = a;
      }
    }

    List<fAttribute> list=new ArrayList<fAttribute>();
    InitialLdapContext ctx = null;
    boolean success = false;

    try
    {
      if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Lookup attributes=" + (attributes == null ? null : attributes.length + "/" + Arrays.asList(attributes)) + " - username=[" + username + "] => search=[" + finalsrch + "]" + (USE_SRCHCTL ? " with suffix [" + suffix + "]" : ""));

      ctx = new InitialLdapContext(cnxprops, null);

      Attributes attrs = null;
      if (USE_SRCHCTL)
      {
        // Subtree scope with no count or time limit, returning the listed attributes (all when
        // null) and not dereferencing aliases.
        final SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, attributes, true, false);
        final NamingEnumeration<SearchResult> enumeration = ctx.search(suffix == null ? "" : suffix, finalsrch, controls);
        String dn = null;
        int count = 0;

        try
        {
          // Every match is drained so it can be counted; only the last match's DN or attributes
          // are kept.
          while(enumeration.hasMore())
          {
            final SearchResult sr = enumeration.next();
            if (attributes == null)
            {
              dn = sr.getNameInNamespace();
            }

            else
            {
              attrs = sr.getAttributes();
            }
            count++;
          }
        }
        
        finally
        {
          enumeration.close();
        }

        if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Results=" + count + " for srchterm=[" + finalsrch + "] - attributes=" + (attrs == null ? "[" + dn + "]" : attrs.size()));

        // More than one match is an error, because a username must identify a single entry for the
        // bind DN to be unambiguous.
        if (count > 1) throw new NamingException("LDAP lookup found " + count + " entries for srchterm=[" + finalsrch + "] with suffix [" + suffix + "]");

        // A null attribute list only comes from a DN-only request, so the result is one "DN"
        // entry, or null when nothing matched.
        if (attributes == null)
        {
          if (dn == null) return null;
          list.add(new fAttribute("DN", dn));
          return list;
        }
      }
      else
      {
        // note requested attributes may be null!
        attrs = ctx.getAttributes(finalsrch, attributes);
        if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Found attributes=" + (attrs == null ? null : attrs.size()));
      }

      // no attributes returned
      if (attrs == null) return null;
      // From here on, a NameNotFoundException is no longer read as "no such user" and is rethrown.
      success = true;

      final NamingEnumeration<?> all = attrs.getAll();
      try
      {
        while(all.hasMore())
        {
          final Object entry = all.next();
          if (entry instanceof Attribute == false)
          {
            if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Ignoring non-Attribute response object - Class=" + entry.getClass().toString() + " - " + entry.toString());
            continue;
          }

          final Attribute attr = (Attribute) entry;
          final String name = attr.getID();
          // The check below uses the raw LDAP name, because the requested array holds LDAP names
          // after mapping.
          final String nirvananame = isbind ? name : mapAttributeNameFromLDAP(name);

          // The comparison ignores case because directories may return attribute IDs in a case
          // that differs from the request.
          if (!arrayContains(name, attributes))
          {
            if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Ignoring non-requested result attribute: " + name + " => " + nirvananame);
            continue;
          }

          final NamingEnumeration<?> elements = attr.getAll();

          try
          {
            while(elements.hasMore())
            {
              final Object value = elements.next();
              // A multi-valued attribute adds one entry per value, all with the same name.
              list.add(new fAttribute(nirvananame, value));

              if (fAuthConstants.sDebug)
              {
                String tostr = null;
                if (value != null)
                {
                  tostr = value.getClass().getName() + "/" + value;
                  if (value instanceof char[]) tostr += " - [" + new String((char[])value) + "]";
                  if (value instanceof byte[]) tostr += " - [" + new String((byte[])value) + "]";
                }

                fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Result attribute=" + name + "/" + nirvananame + " - Object=" + tostr);
              }
            }
          }

          finally
          {
            try
            {
              elements.close();
            }
            catch(Exception e)
            {
              fLogger.log.report(fLogger.sWarning, "LDAP-adapter: Failed to close NamingEnumeration for attribute=" + name + "/size=" + attr.size() + " - " + e);
            }
          }
        }
      }

      finally
      {
        try
        {
          all.close();
        }
        catch(Exception e)
        {
          fLogger.log.report(fLogger.sWarning, "LDAP-adapter: Failed to close NamingEnumeration for attributes=" + attrs.size() + " - " + e);
        }
      }
    }

    catch(NamingException e)
    {
      // a missing entry, reported after the context was created but before
      // any attributes were read, yields a null result
      if (ctx != null && !success && e instanceof NameNotFoundException)
      {
        return null;
      }

      else
      {
        // This branch also covers a failure to create the context (ctx still null), so a
        // connection or admin-bind error is never reported as an unknown user.
        fLogger.log.report(fLogger.sWarning, "LDAP-adapter: Failed to query LDAP server for username=[" + username + "] => search=[" + finalsrch + "] - bind-ok=" + (ctx != null) + " - " + e);
        throw e;
      }
    }

    finally
    {
      try
      {
        // Closing in finally releases the connection, or returns it to the pool, on every path,
        // including the early returns.
        if (ctx != null) ctx.close();
      }
      catch(Exception e)
      {
        fLogger.log.report(fLogger.sWarning, "LDAP-adapter: Failed to close LDAP context - " + e);
      }
    }

    return list;
  }

  private String lookupDN(String username) throws NamingException
  {
    final String result;
    // With a period of 0 the cache is neither read here nor written in cacheDN.
    if (DNCACHE_FLUSHPERIOD != 0)
    {
      synchronized(bind_dncache)
      {
        if (!bind_dncache.isEmpty())
        {
          final long now_ms = System.currentTimeMillis();
          final long elapsed_ms = now_ms - dncacheLastFlush;
  
          // Once the period is over, the whole cache is dropped and this call falls through to a
          // fresh lookup instead of reading a stale entry.
          if (elapsed_ms > DNCACHE_FLUSHPERIOD)
          {
            if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Clearing DN cache with entries=" + bind_dncache.size());
            bind_dncache.clear();
            dncacheLastFlush = now_ms;
          }
  
          else
          {
            result = bind_dncache.get(username);
            if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] DN cache mapped username=" + username + " => " + result);
            if (result == DNCACHE_NOMATCH) return null; // stored a fixed string to mark already known as not there
            if (result != null) return result;
          }
        }
      }
    }

    ArrayList<String> attribs = null;

    // Only the attribute parts of the expression are requested; for example "uid=%uid%,ou=people"
    // requests just ["uid"].
    if (!bind_dndirect)
    {
      attribs = new ArrayList<String>();
      for(int i=0; i!=bind_dnparts.size(); i++)
      {
        if (!bind_dnparts.get(i).is_literal) attribs.add(bind_dnparts.get(i).component);
      }
    }

    final List<fAttribute> attribs_map = lookup(username, attribs, true);
    if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, "LDAP-adapter: [debug] Bind lookup mapped " + ldapattr_username + "=[" + username + "] to " + attribs_map);
    // An empty or null result is cached as the no-match marker, so repeated attempts for an
    // unknown user skip the directory until the next flush.
    if (attribs_map==null || attribs_map.size()==0) return cacheDN(username, null);
    // A DN-only request returns exactly one entry, the entry's DN.
    if (attribs==null) return cacheDN(username, (String)attribs_map.get(0).getValue());

    String nirvanauser = "";
    // Rebuilds the DN in expression order; with parts "uid=", uid, ",ou=people" and uid value
    // "jdoe" it gives "uid=jdoe,ou=people", and an attribute that is missing adds nothing.
    for(int i=0; i!=bind_dnparts.size(); i++)
    {
      final NameComponent comp = bind_dnparts.get(i);
      if (!comp.is_literal)
      {
        for(int j=0; j!=attribs_map.size(); j++)
        {
          final fAttribute a = attribs_map.get(j);
          if (a.getName().equalsIgnoreCase(comp.component))
          {
            nirvanauser += a.getValue();
            break;
          }
        }
      }
      else nirvanauser += comp.component;
    }

    return cacheDN(username, nirvanauser);
  }

  /**
   * Returns its dn argument unchanged, so callers can cache and return in one step; a null dn is
   * stored as the no-match marker.
   */
  private String cacheDN(String username, String dn)
  {
    synchronized(bind_dncache)
    {
      if (DNCACHE_FLUSHPERIOD != 0) bind_dncache.put(username, dn==null ? DNCACHE_NOMATCH : dn);
    }
    return dn;
  }

  private String mapAttributeNameToLDAP(String a)
  {
    // Exact, case-sensitive match on the two reserved names; any other name is passed through.
    if ("PASSWORD".equals(a)) return ldapattr_passwd;
    if ("USERNAME".equals(a)) return ldapattr_username;
    return a;
  }

  private String mapAttributeNameFromLDAP(String a)
  {
    if (ldapattr_passwd.equals(a)) return "PASSWORD";
    if (ldapattr_username.equals(a)) return "USERNAME";
    return a;
  }

  private static ArrayList<NameComponent> parseNameExpression(String expr, String delim)
  {
    // Null, empty or "-" means no expression, and the caller reads this as direct DN mode.
    if (expr==null || expr.length()==0 || OMITPARAM.equals(expr)) return null;

    final ArrayList<NameComponent> parts = new ArrayList<NameComponent>();
    final int dlm_len = delim.length();

    int index=0;
    while(index != expr.length())
    {
      boolean literal = true;
      final int pos_token = expr.indexOf(delim, index);
      // Text before the next delimiter, or up to the end of the string when no delimiter remains,
      // becomes a literal part.
      if (pos_token != index)
      {
        // literal text up to the next delimiter
        final int end = pos_token == -1 ? expr.length() : pos_token;
        final String name = expr.substring(index, end);
        parts.add(new NameComponent(name, literal));
        index = end;
      }

      if (pos_token != -1)
      {
        // check for matching end
        final int pos_literal = index + dlm_len;
        // A delimiter that is the last character has no closing partner; for example "abc%" throws
        // the exception below.
        final int endtoken = pos_literal == expr.length() ? -1 : expr.indexOf(delim, pos_literal);
        if (endtoken == -1)
        {
          throw new IllegalArgumentException("Unmatched '" + delim + "' token-delimiter in name-expression=" + expr);
        }

        literal = false;
        final String name = expr.substring(pos_literal, endtoken);
        parts.add(new NameComponent(name, literal));
        // Moves past the closing delimiter; for example "%a%" yields the single attribute part "a"
        // and ends at index 3.
        index = endtoken + dlm_len;
      }
    }

    return parts;
  }

  private static ArrayList<NameComponent> buildNameParts(String bindattr)
  {
    // we return null only for special keywords
    if (DNEXPR_DIRECT.equalsIgnoreCase(bindattr)) return null;

      // For example, with delimiter "%", "uid=%uid%" parses into a literal "uid=" and the
      // attribute "uid".
      final ArrayList<NameComponent> parsed = parseNameExpression(bindattr, DLM_TOKEN);
      // An expression with no delimited attribute would map every user to the same DN, so it is
      // rejected.
      if (parsed != null && parsed.size() == 1 && parsed.get(0).is_literal)
      {
        throw new IllegalArgumentException("Bind-Attribute=" + bindattr + " will always resolve to a constant value, irrespective of username");
      }
      return parsed;
  }

  private static String escapeName(String src)
  {
    // Pairs are applied in order, each over the whole string, so later pairs see earlier output;
    // with [x,y] then [y,z], "x" becomes "z".
    for(int i=0; i!=ESCAPE_SEQS.size(); i++)
    {
      final ArrayList<String> pair = ESCAPE_SEQS.get(i);
      src = src.replace(pair.get(0), pair.get(1));
    }
    return src;
  }

  private static String escapeFilterValue(String src)
  {
    // Hex-escapes the five characters that are special in LDAP search filters, so the username is
    // matched literally.
    final StringBuilder sb = new StringBuilder(src.length());
    for(int i=0; i!=src.length(); i++)
    {
      final char c = src.charAt(i);
      switch(c)
      {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String getWithDefault(String sysprop, String dflt, Map<String, String> map)
  {
    // The map holds only non-null values, so a null from get always means that no override was
    // given.
    String ret = map.get(sysprop);
    if (ret == null) ret = dflt;
    return ret;
  }

  private static boolean arrayContains(String find, String[] array)
  {
    if (array == null) return true; // no requested attributes means all were requested
    // A case-insensitive linear scan, which matches how LDAP treats attribute names.
    for(int i=0; i!=array.length; i++) if (array[i].equalsIgnoreCase(find)) return true;
    return false;
  }

}
