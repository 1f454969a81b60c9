/*
 * Single-method contract through which callers hand over an nNode to make current.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.nirvana.nAdminAPI.nNode;

public interface nContentManager
{
	public void setCurrentNode(nNode node);
}
