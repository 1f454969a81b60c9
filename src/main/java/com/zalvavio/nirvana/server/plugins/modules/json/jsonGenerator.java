package com.zalvavio.nirvana.server.plugins.modules.json;

import org.json.JSONObject;

/**
 * All classes generating JSON documents should implement this interface
 */
public interface jsonGenerator
{
	/**
	 * Using all the internally contained data the JSON object should be built and rendered back.
	 * @return the JSON object constructed from the internally contained items
	 */
	public JSONObject generate();
}
