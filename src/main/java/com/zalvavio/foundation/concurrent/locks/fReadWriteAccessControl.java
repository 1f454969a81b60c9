package com.zalvavio.foundation.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Many readers or one writer. Each allocate must be matched by the deallocate of the same kind on
 * the same thread. A writer may also take read access; a reader may not take write access.
 */
public class fReadWriteAccessControl
{
	private final ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();

	public fReadWriteAccessControl()
	{
	}

	public void allocateReadAccess()
	{
		myLock.readLock().lock();
	}

	public void deallocateReadAccess()
	{
		myLock.readLock().unlock();
	}

	public void allocateWriteAccess()
	{
		myLock.writeLock().lock();
	}

	public void deallocateWriteAccess()
	{
		myLock.writeLock().unlock();
	}
}
