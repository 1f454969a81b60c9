package com.zalvavio.foundation.persist.cache;

/**
 * Names the kinds of event cache a store may be given.
 */
public class fEventCacheFactory
{
	/**
	 * The kinds of event cache; NULL is no extra cache beside the store's own.
	 */
	public enum CACHE_TYPE
	{
		NULL
	}
}
