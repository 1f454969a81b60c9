package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.threads.fScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;

//-----------------------------------------------------------------------------
/**
 * This class stores the subject and the Group Reference.
 * The idea is to to manage Groups that have a Time To Live. This Time to live
 * is a long which is converted into a bucket. The Bucket size is configurable per Group.
 * Once the time of a bucket has passed, every subject still held in it is timed out
 * through the timeoutGroup method of the supplied fGroupTimeout, or, with none supplied,
 * removed from the group.
 * 
 * The smaller the bucket size, the more accurate but the more lookups.
 */
public class fGroupTTLManager extends fScheduledTask
{
	private fAclGroup myGroup;
	private final Long2ObjectOpenAddressingHashMap<fMixedBucket> myEventList;
	private int myBucketSize; //Default value is 5 seconds
	private fGroupTimeout manager;
	
	public fGroupTTLManager(fAclGroup aGroup)
	{
		this(aGroup, 5 * 1000, null);
	}
	
	public fGroupTTLManager(fAclGroup aGroup,int aBucketSize, fGroupTimeout aManager)
	{
		myGroup = aGroup;
		myBucketSize = aBucketSize;
		myEventList = new Long2ObjectOpenAddressingHashMap<fMixedBucket>();
		manager = aManager;
	}

	//---------------------------------------------------------------------------
	/*
	 * Adds a subject to the correct bucket in the event list.
	 */
	public void add(fSubject aSubject, long aTTL)
	{
		if (aTTL==0)
			return;
		long tick = (aTTL + (myBucketSize / 2)) / myBucketSize;

		fMixedBucket bucket = myEventList.get(tick);
		if (bucket == null)
		{
			bucket = new fMixedBucket(tick);
			try
			{
			myEventList.put(tick, bucket);
			}
			catch (Exception e)
			{
			}
		}
		bucket.add(aSubject);
	}
	
	public void remove(fSubject aSubject, long aTTL)
	{
		if (aTTL==0)
			return;
		
		long tick = (aTTL + (myBucketSize / 2)) / myBucketSize;

		fMixedBucket bucket = myEventList.get(tick);
		
		if (bucket != null)
		{
			try
			{
				bucket.remove(aSubject);
				if (bucket.empty())
					myEventList.remove(tick);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	//---------------------------------------------------------------------------
	/**
	 * Times out the subjects of all expired buckets
	 * @return the time until the next bucket expires, or -1 if there is none
	 */
	public long maintainStore()
	{
		if (myEventList.size() == 0)
		{
			return -1;
		}
		
		fMixedBucket next = null;
		long currentBucket = ((fTimer.getTicks() + myBucketSize/2) / myBucketSize);
		
		ArrayList<fMixedBucket> expired = new ArrayList<fMixedBucket>();
		Iterator<fMixedBucket> buckets = myEventList.iterator();
		while (buckets.hasNext())
		{
			fMixedBucket bucket = buckets.next();
			if (bucket.myBucketId<currentBucket)
				expired.add(bucket); //Any messages that never changed a group in this bucket are done with.
			else
			{
				if (next==null)
					next = bucket;
				else
					if (next.myBucketId>bucket.myBucketId)
						next = bucket;
			}
		}
		for (fMixedBucket bucket : expired)
			bucket.removeAll();
		
		if (next != null)
		{
			long time = next.myBucketId * myBucketSize - fTimer.getTicks();
			if (time < 0)
			{
				time = myBucketSize / 2;
			}
			return time;
		}
		return -1;
	}

	public class fMixedBucket
	{
		private final String2ObjectOpenAddressingHashMap<fSubject> myList;
		private long myBucketId;

		public fMixedBucket(long aBucketId)
		{
			myList = new String2ObjectOpenAddressingHashMap<fSubject>();
			myBucketId = aBucketId;
		}
		
		public void add(fSubject aSubject)
		{
			try
			{
				myList.put(aSubject.getName(), aSubject);
			}
			catch (Exception e)
			{
			}
		}
		
		public void remove(fSubject aSubject)
		{
			myList.remove(aSubject.getName());
		}

		public void removeAll()
		{
			//Just timeout all the groups; without a timeout manager the subject leaves the group itself.
			for (fSubject s:myList.values())
			{
				if (manager != null)
					manager.timeoutGroup(myGroup,s);
				else
					myGroup.remove(s);
			}
			myList.clear();
			if (empty())
				myEventList.remove(myBucketId);
		}

		public boolean empty()
		{
			return myList.size() == 0;
		}
	}		
	
	@Override
	public long reSchedule()
	{
		return 10 * 1000;
	}

	public void execute()
	{
		maintainStore();
	}
}
