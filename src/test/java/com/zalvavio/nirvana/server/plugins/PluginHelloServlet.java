/*
 * Answers a GET with a plain-text greeting built from the request's name parameter, so a servlet
 * plug-in test can see what reached the servlet.
 */
package com.zalvavio.nirvana.server.plugins;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet for the servlet plug-in test: greets the "name" parameter.
 */
public class PluginHelloServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
	{
		aResponse.setContentType("text/plain");
		// An absent name parameter gives null, and string concatenation then makes the reply
		// "hello null".
		aResponse.getWriter().print("hello " + aRequest.getParameter("name"));
	}
}
