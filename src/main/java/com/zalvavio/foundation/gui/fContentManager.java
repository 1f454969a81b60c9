/*
 * Lets callers set and read one current fNode that the implementer holds.
 */
package com.zalvavio.foundation.gui;

public interface fContentManager
{
	void setCurrentNode(fNode n);
	fNode getCurrentNode();
}
