package com.zalvavio.foundation.system.memory;

/**
 * Told when the page holding a record has been moved to another page, as compacting a page
 * manager does.
 */
public interface fMemoryRemap
{
	/**
	 * @param aNewPage the page now holding the record
	 * @param aOldPage the page that held the record, now free
	 */
	public void mapMoved(fPage aNewPage, fPage aOldPage);
}
