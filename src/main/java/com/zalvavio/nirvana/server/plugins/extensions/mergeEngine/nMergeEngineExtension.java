/*
 * Declares a merge plugin contract: init receives channel attributes, and merge returns properties
 * built from an old and a new event, given a unique id.
 */
package com.zalvavio.nirvana.server.plugins.extensions.mergeEngine;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nEventProperties;

public interface nMergeEngineExtension
{
  public void init(nChannelAttributes chanAttr);
  public nEventProperties merge(nEventProperties oldEvent, nEventProperties newEvent, long uniqueId);  	
}
