/*
 * Servlet with no members of its own; it relies entirely on HttpServlet defaults.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import javax.servlet.http.HttpServlet;

public class nGraphicsWizard extends HttpServlet
{
}
