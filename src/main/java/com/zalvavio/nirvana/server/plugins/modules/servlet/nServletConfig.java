/*
 * Holds the configuration handed to one servlet: its instance, name, last modification time and
 * context. Init parameters are not stored here but read from the context, so every servlet on the
 * same context sees the same set.
 */
package com.zalvavio.nirvana.server.plugins.modules.servlet;

import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class nServletConfig implements ServletConfig {
	private ServletContext myContext;

	private Servlet myServlet;

	private String myName;

	private long myLastModTime;

	public nServletConfig(Servlet aServlet, String aName, long aModTime,
			ServletContext aContext) {
		myServlet = aServlet;
		myName = aName;
		myLastModTime = aModTime;
		myContext = aContext;
	}

	/**
	 * This constructor leaves the servlet and name null and the modification time zero.
	 */
	public nServletConfig(ServletContext aContext) {
		myContext = aContext;
	}

	public java.lang.String getInitParameter(java.lang.String aString) {
		return myContext.getInitParameter(aString);
	}

	public java.util.Enumeration getInitParameterNames() {
		return myContext.getInitParameterNames();
	}

	public ServletContext getServletContext() {
		return myContext;
	}

	public String getServletName() {
		return myName;
	}

	public long getLastModTime() {
		return myLastModTime;
	}

	public Servlet getServlet() {
		return myServlet;
	}
}
