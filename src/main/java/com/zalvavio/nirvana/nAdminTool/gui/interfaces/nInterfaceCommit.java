/*
 * Declares three operations for implementers: commit, update configuration from an nInterface, and
 * cancel.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.nirvana.nAdminAPI.nInterface;

public interface nInterfaceCommit
{
	public boolean commit() throws Exception;
	public void updateConfig(nInterface anInterface);

	public boolean cancel();
}
