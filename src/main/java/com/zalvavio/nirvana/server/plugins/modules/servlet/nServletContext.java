/*
 * Serves as both the servlet context and the session context for one mount of the servlet plugin.
 * Servlet lookup, MIME types and other contexts come from the owning plugin, logging goes to the
 * plugin manager, and session queries go to the static registry in nHttpSession. Init parameters
 * are the table supplied at construction, and attributes live in a table of the context's own. The
 * dynamic registration, dispatcher and listener parts of the interface return null or do nothing.
 */
package com.zalvavio.nirvana.server.plugins.modules.servlet;

import com.zalvavio.nirvana.server.plugins.nPluginManager;
import com.zalvavio.nirvana.server.plugins.nServletPlugin;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class nServletContext implements ServletContext, HttpSessionContext {
	private String myMount;

	private nServletPlugin myPlugin;

	private Hashtable myInitParameters;

	private Hashtable myAttributes;

	public nServletContext(String aMount, nServletPlugin aPlugin,
			Hashtable someInit) {
		myMount = aMount;
		myPlugin = aPlugin;
		// The caller's table is kept by reference, not copied, so later changes to it show through
		// here.
		myInitParameters = someInit;
		myAttributes = new Hashtable();
	}

	public javax.servlet.Servlet getServlet(java.lang.String aName)
			throws javax.servlet.ServletException {
		return myPlugin.getServlet(aName);
	}

	public java.util.Enumeration getServlets() {
		return myPlugin.getServlets();
	}

	public java.util.Enumeration getServletNames() {
		return myPlugin.getServletNames();
	}

	public void log(java.lang.String aMessage) {
		nPluginManager.logPluginMessage(aMessage);
	}

	public void log(java.lang.Exception anException, java.lang.String aMessage) {
		nPluginManager.logPluginMessage(aMessage);
		nPluginManager.logPluginException(anException);
	}

	public void log(java.lang.String aMessage, java.lang.Throwable aException) {
		nPluginManager.logPluginMessage(aMessage);
		// Only the throwable's message is logged, not its stack trace.
		nPluginManager.logPluginMessage(aException.getMessage());
	}

	public java.lang.String getRealPath(java.lang.String aPath) {
		// Joins mount and path with the platform separator, then turns every backslash into a
		// forward slash.
		String myPath = new String(myMount + File.separator + aPath).replace(
				'\\', '/');
		// Each pass drops one slash of the first doubled pair, so any run of slashes collapses to
		// one. For example, mount /web and path /a/b give /web//a/b, then /web/a/b, before slashes
		// become the platform separator.
		String gtr = "//";
		while (myPath.indexOf(gtr) != -1) {
			myPath = myPath.substring(0, myPath.indexOf(gtr))
					+ myPath.substring(myPath.indexOf(gtr) + 1);
		}
		return myPath.replace('/', File.separatorChar);
	}

	public java.lang.String getMimeType(java.lang.String aFile) {
		return myPlugin.getMimeType(aFile);
	}

	public java.lang.String getServerInfo() {
		return "Nirvana Realm Server Servlet Plugin/3.0";
	}

	public java.lang.Object getAttribute(java.lang.String aString) {
		return myAttributes.get(aString);
	}

	/**
	 * nHttpSession reads the session timeout through this.
	 */
	public nServletPlugin getPlugin() {
		return myPlugin;
	}

	public java.util.Enumeration getAttributeNames() {
		return myAttributes.keys();
	}


	public String getContextPath() {
		// This is the same mount string that getRealPath uses as its base.
		return myMount;
	}

	public ServletContext getContext(String s) {
		return myPlugin.getContext(s);
	}

	public String getInitParameter(String anInit) {
		// Values may be any object and are returned through toString; a missing name gives null.
		Object myObj = myInitParameters.get(anInit);
		if (myObj != null) {
			return myObj.toString();
		}
		return null;
	}

	public Enumeration getInitParameterNames() {
		return myInitParameters.keys();
	}

	public boolean setInitParameter(String name, String value) {
		// Parameters are fixed at construction, so this always reports failure and stores nothing.
		return false;
	}

	public ServletContext getServletContext() {
		return this;
	}


	public String getServletName() {
		return getServerInfo();
	}

	/**
	 * The version numbers reported to servlets are fixed at 1.0.
	 */
	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public int getEffectiveMajorVersion() {
		return 1;
	}

	public int getEffectiveMinorVersion() {
		return 0;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public URL getResource(String path) throws MalformedURLException {
		return null;
	}

	public InputStream getResourceAsStream(String resourcePath) {
		// Resources come from this class's class loader, not from the mount directory, and the
		// path is passed to the loader unchanged.
		return getClass().getClassLoader().getResourceAsStream(resourcePath);
	}

	public Set getResourcePaths(String path) {
		return null;
	}

	public String getServletContextName() {
		return "Name";
	}

	/**
	 * Dynamic servlet registration is not offered; callers get null, as they do from the filter
	 * methods below.
	 */
	public ServletRegistration.Dynamic addServlet(String s, String s2) {
		return null;
	}

	public ServletRegistration.Dynamic addServlet(String s, Servlet servlet) {
		return null;
	}

	public ServletRegistration.Dynamic addServlet(String s, Class<? extends Servlet> aClass) {
		return null;
	}

	public <T extends Servlet> T createServlet(Class<T> tClass) throws ServletException {
		return null;
	}

	public ServletRegistration getServletRegistration(String s) {
		return null;
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return null;
	}

	public FilterRegistration.Dynamic addFilter(String s, String s2) {
		return null;
	}

	public FilterRegistration.Dynamic addFilter(String s, Filter filter) {
		return null;
	}

	public FilterRegistration.Dynamic addFilter(String s, Class<? extends Filter> aClass) {
		return null;
	}

	public <T extends Filter> T createFilter(Class<T> tClass) throws ServletException {
		return null;
	}

	public FilterRegistration getFilterRegistration(String s) {
		return null;
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return null;
	}

	public SessionCookieConfig getSessionCookieConfig() {
		return null;
	}

	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {

	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return null;
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return null;
	}

	/**
	 * Listeners are not kept, so none is ever notified.
	 */
	public void addListener(String s) {

	}

	public <T extends EventListener> void addListener(T t) {

	}

	public void addListener(Class<? extends EventListener> aClass) {

	}

	public <T extends EventListener> T createListener(Class<T> tClass) throws ServletException {
		return null;
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return null;
	}

	public ClassLoader getClassLoader() {
		return null;
	}

	public void declareRoles(String... strings) {

	}

	/**
	 * The underlying java.util.Hashtable throws NullPointerException for a null name.
	 */
	public void removeAttribute(String name) {
		myAttributes.remove(name);
	}

	public void setAttribute(String name, Object value) {
		// A null name throws NullPointerException; a null value removes the attribute.
		if (value == null) {
			myAttributes.remove(name);
			return;
		}
		myAttributes.put(name, value);
	}

	public Enumeration getIds() {
		// Sessions are shared by all contexts, so this lists the ids from every mount.
		return nHttpSession.getIDs();
	}

	public HttpSession getSession(String id) {
		// Looking a session up here stamps its last access time, which pushes back its expiry.
		return nHttpSession.locateSession(id);
	}

	/**
	 * Servlet 3.1: the plugin has no virtual hosts, so this is the server info
	 */
	public String getVirtualServerName() {
		return getServerInfo();
	}
}
