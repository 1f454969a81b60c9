/*
 * Shared contract: each implementation builds and returns a DOM document.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import org.w3c.dom.Document;

public interface xGenerator
{
	public Document generate();
}
