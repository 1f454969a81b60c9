package com.zalvavio.foundation.system.memory;

import java.io.IOException;
import java.util.List;

/**
 * Policy deciding which pages of the page managers are swapped out to free memory.
 */
public interface fPageSwapOutManager
{
	/**
	 * Scan the managers and swap out idle pages where memory is short
	 * @param aManagers the page managers to scan
	 * @param aForce swap out idle pages whatever the free memory
	 */
	public void scanMapManagers(List<fMemoryPageManager> aManagers, boolean aForce);

	/**
	 * Swap out the page if the policy says so
	 * @param aPage the page to check
	 * @return true if the page was swapped out
	 * @throws IOException if the swap out fails
	 */
	public boolean unmap(fPage aPage) throws IOException;
}
