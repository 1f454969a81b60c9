/*
 * Keeps SortedObject elements in a table of fixed-capacity pages, each page holding its elements
 * packed from slot 0 up to its end index. A logical index is mapped to a page by walking page
 * sizes from page 0. Reads and inserts each cache the page they found and its logical range, so
 * repeated access inside that range skips the walk. Appends go to lastUsedPage, and an insert into
 * a full page splits it in two and retries. A removal shifts elements within one page and drops
 * that page if it becomes empty, unless it is the append page or the only page.
 */
package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.util.NoSuchElementException;

/**
 * This is a page based array implementation. It's intended for use storing large numbers of records and offers comparatively quick
 * insertion, as only the elements of a single page are shifted.
 */
public class fPageArray implements fVector<SortedObject>
{

	/**
	 * Page table; slots after lastUsedPage are pre-allocated empty pages waiting for appends.
	 */
	private fPage[] myData;
	private final int myPageSize;
	/**
	 * Total element count over all pages; every index check compares against it.
	 */
	private int size = 0;
	private int lastUsedPage = 0;

	/**
	 * Insert cache: active page, -1 when invalid, plus the half-open logical range [insertMin,
	 * insertMax) that page covers.
	 */
	private int insertActive = -1;
	private int insertMin = -1;
	private int insertMax = -1;

	/**
	 * Read cache with the same meaning, shared by elementAt and remove.
	 */
	private int readActive = -1;
	private int readMin = -1;
	private int readMax = -1;

	/**
	 * Creates a pageArray with 1 page of 50 objects allocated
	 */
	public fPageArray()
	{
		this(50, 1);
	}

	/**
	 * Creates a pageArray with 1 page of pageSize objects allocated
	 */
	public fPageArray(int pageSize)
	{
		this(pageSize, 1);
	}

	/**
	 * Creates a pageArray with pages number of pages each of pageSize objects
	 */
	public fPageArray(int pageSize, int pages)
	{
		myPageSize = pageSize;
		myData = new fPage[pages];
		for (int i = 0; i < myData.length; i++)
		{
			myData[i] = new fPage(myPageSize);
		}
	}

	/**
	 * Removes the object at position index
	 */
	public SortedObject remove(int index)
	{
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		int idx = index;

		// Index 0 is taken as offset 0 of page 0, priming the read cache with that page's range
		// without a walk.
		if (index == 0)
		{
			readActive = 0;
			readMin = 0;
			readMax = myData[readActive].size();

		}
		else
		{
			idx = setActivePage(index);
		}
		SortedObject removed = null;

		if (readActive != -1)
		{
			removed = myData[readActive].remove(idx);
			// A page emptied here is dropped; later pages shift down one slot, so lastUsedPage
			// moves with them.
			if (myData[readActive].isEmpty() && (lastUsedPage != readActive) && myData.length > 1)
			{
				removePage(readActive);
				lastUsedPage--;
			}
		}
		// The cached page lost one element, so its range end shrinks; insert offsets are now
		// stale, so that cache is cleared.
		if (removed != null)
		{
			size--;
			readMax--;
			insertActive = -1;
		}
		else
		{
			System.out.println("Not found !");
		}
		return removed;
	}

	/**
	 * Returns the size of the collection
	 */
	public int size()
	{
		return size;
	}

	/**
	 * Drops trailing empty pages from the page table
	 */
	public void trimToSize()
	{
		// Scans back from the last page past empty pages, stopping at page 0. With four pages
		// where pages 2 and 3 are empty, dataLength ends at 1 and the table shrinks to two pages.
		int dataLength = myData.length - 1;
		while (myData[dataLength].isEmpty() && (dataLength != 0))
		{
			dataLength--;
		}
		if (dataLength > 0 && dataLength < (myData.length -1))
		{
			fPage[] pages = new fPage[dataLength + 1];
			System.arraycopy(myData, 0, pages, 0, dataLength + 1);
			myData = pages;
			if (lastUsedPage > dataLength)
			{
				lastUsedPage = dataLength;
			}
		}
	}

	/**
	 * Alias for elementAt(int index). Returns the object at position index
	 */
	public SortedObject get(int index)
	{
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return elementAt(index);
	}

	/**
	 * Returns the object at position index
	 */
	public SortedObject elementAt(int index)
	{
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		int idx = setActivePage(index);
		if (readActive != -1)
		{
			return myData[readActive].elementAt(idx);
		}
		return null;
	}

	/**
	 * Returns the top object in the collection
	 */
	public SortedObject lastElement()
	{
		if (size() == 0) throw new NoSuchElementException();
		int idx = size - 1;
		try
		{
			return elementAt(size - 1);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// If the lookup throws, size and index are printed and the lookup is retried once.
			if (size != 0)
			{
				System.out.println("Here we go, unable to locate the last element " + size() + " idx:" + idx);
				return elementAt(size - 1);
			}
		}
		return null;
	}

	/**
	 * Removes an element at position index
	 */
	public void removeElementAt(int index)
	{
		if (index >= size()) throw new ArrayIndexOutOfBoundsException(index);
		remove(index);
		insertActive = -1;

	}

	/**
	 * Removes all elements from the vector, de-allocates all the pages
	 */
	public void removeAllElements()
	{
		for (int i = 0; i < myData.length; i++)
		{
			myData[i].removeAllElements();
			myData[i] = null;
		}
		myData = new fPage[1];
		myData[0] = new fPage(myPageSize);
		size = 0;
		readActive = -1;
		insertActive = -1;
		lastUsedPage = 0;
	}

	/**
	 * Returns the index of the object in the collection
	 */
	public int indexOf(Object obj)
	{
		int found = 0;
		int count = -1;
		// found counts the elements in earlier non-empty pages. With page sizes 3 and 2 and a
		// match at offset 1 of page 1, the result is 3 + 1 = 4.
		for (int i = 0; i <= lastUsedPage; i++)
		{
			fPage page = myData[i];
			if (!page.isEmpty())
			{
				count = page.contains(obj);
				if (count != -1)
				{
					return found + count;
				}
				else
				{
					found += page.size();
				}
			}
		}
		return -1;
	}

	/**
	 * Appends an element to the last used page, allocating more pages when needed
	 */
	public void addElement(SortedObject obj)
	{
		// When the append page is full, appends move to the next page; once the table runs out, it
		// grows by ten new empty pages.
		if (myData[lastUsedPage].isFull())
		{
			lastUsedPage++;
			if (lastUsedPage == myData.length)
			{
				fPage[] pages = new fPage[myData.length + 10];
				System.arraycopy(myData, 0, pages, 0, myData.length);
				for (int i = myData.length; i < pages.length; i++)
				{
					pages[i] = new fPage(myPageSize);
				}
				myData = pages;
			}
		}
		myData[lastUsedPage].add(obj);
		size++;
	}

	/**
	 * Inserts an element at position start, shifting the following elements of its page down
	 */
	public void insertElementAt(SortedObject obj, int start)
	{
		// start may equal size, which turns into an append; start 0 primes the insert cache with
		// page 0 directly.
		if (start > size && size > 0) throw new ArrayIndexOutOfBoundsException(start + " > " + size);
		int idx = start;
		if (start == size)
		{
			addElement(obj);
			return;
		}
		else
		{

			if (start == 0)
			{
				insertActive = 0;
				insertMin = 0;
				insertMax = myData[0].size();
			}
			else
			{
				idx = getInsertPage(start);
			}
		}

		if (insertActive != -1)
		{

			// A full page is split, which clears both caches, so the recursive call recomputes the
			// page and offset.
			if (myData[insertActive].isFull())
			{

				splitPage(insertActive);
				insertElementAt(obj, start);
			}
			else
			{
				myData[insertActive].insertElementAt(obj, idx);

				// The cached page grew by one, so its range end is extended; read offsets after
				// start have shifted, so that cache is cleared.
				insertMax++;
				if (insertMax > myPageSize)
				{
					insertActive = -1;
				}
				readActive = -1;
				size++;
			}
		}
	}

	/**
	 * Removes a block of objects between 2 positions inclusively
	 */
	public void removeBlock(int from, int to)
	{
		if (from > size()) throw new IndexOutOfBoundsException(from + " >= " + size);
		if (to >= size()) throw new IndexOutOfBoundsException(to + " >= " + size);
		// Always removes at from, because each removal shifts the later elements down; from 2 to 4
		// removes at index 2 three times.
		for (int i = from; i <= to; i++)
		{
			remove(from);
		}
	}

	/**
	 * Removes from the collection returns a new Object array of the removed objects
	 */
	public Object[] extractBlock(int from, int to)
	{
		if (from > size()) throw new IndexOutOfBoundsException(from + " >= " + size);
		if (to > size()) throw new IndexOutOfBoundsException(to + " >= " + size);
		// Holds to - from + 1 objects, in the order they were removed.
		Object[] obj = new Object[(to - from) + 1];
		int count = 0;
		for (int i = from; i <= to; i++)
		{
			obj[count] = remove(from);
			count++;
		}
		return obj;
	}

	/**
	 * The upper half moves to a new page placed right after pageNum. A full page of 50 keeps 25
	 * and gives 25; a page of 7 keeps 3 and gives 4. Later pages shift right, so lastUsedPage is
	 * incremented and both caches are cleared.
	 */
	private void splitPage(int pageNum)
	{
		fPage old = myData[pageNum];
		fPage nu = new fPage(old.size());
		System.arraycopy(old.myData, (old.size() / 2), nu.myData, 0, old.size() - (old.size() / 2));
		for (int i = (old.size() / 2); i < old.size(); i++)
		{
			old.myData[i] = null;
		}
		nu.endIdx = old.size() - (old.size() / 2);
		old.endIdx = (old.size() / 2);
		fPage[] pages = new fPage[myData.length + 1];

		if ((pageNum + 1) == myData.length)
		{
			System.arraycopy(myData, 0, pages, 0, pageNum + 1);
			pages[pageNum + 1] = nu;
		}
		else if (pageNum == 0)
		{
			pages[0] = myData[0];
			pages[1] = nu;
			System.arraycopy(myData, pageNum + 1, pages, pageNum + 2, myData.length - (pageNum + 1));

		}
		else
		{
			System.arraycopy(myData, 0, pages, 0, pageNum + 1);
			pages[pageNum + 1] = nu;
			System.arraycopy(myData, pageNum + 1, pages, pageNum + 2, myData.length - (pageNum + 1));
		}

		myData = pages;

		lastUsedPage++;

		readActive = -1;
		insertActive = -1;
	}

	/**
	 * Builds a table one slot shorter without pageNum, with separate copies for the first, a
	 * middle and the last page.
	 */
	private void removePage(int pageNum)
	{
		fPage[] pages = new fPage[myData.length - 1];
		if (pageNum == 0)
		{
			System.arraycopy(myData, 1, pages, 0, pages.length);
		}
		else if (pageNum < pages.length)
		{
			System.arraycopy(myData, 0, pages, 0, pageNum);
			System.arraycopy(myData, pageNum + 1, pages, pageNum, pages.length - pageNum);
		}
		else
		{
			System.arraycopy(myData, 0, pages, 0, pages.length);
		}
		myData = pages;
	}

	/**
	 * On a cache hit, returns the offset within the cached page. Otherwise walks the pages,
	 * subtracting sizes. With page sizes 4 and 4 and idx 6: 6 is not below 4, so it becomes 2 on
	 * page 1, giving the range [4, 8) and a return of 2. If no page matches, insertActive stays
	 * -1, which the caller checks.
	 */
	private int getInsertPage(int idx)
	{
		if (insertActive != -1)
		{
			if (idx >= insertMin && idx < insertMax)
			{
				return idx - insertMin;
			}
		}
		insertActive = -1;
		int found = idx;
		int count = 0;
		while (insertActive == -1 && count <= lastUsedPage)
		{
			if (found < myData[count].size())
			{
				insertMin = idx - found;
				insertMax = insertMin + myData[count].size();
				insertActive = count;
			}
			else
			{
				found -= myData[count].size();
				count++;
			}
		}
		return found;
	}

	private int setActivePage(int idx)
	{
		if (readActive != -1)
		{
			if (idx >= readMin && idx < readMax)
			{
				return idx - readMin;
			}
		}
		readActive = -1;
		int found = idx;

		int count = 0;
		// The last index goes straight to lastUsedPage, stepping back over empty pages. With page
		// sizes 4 and 3, size 7 and idx 6, it returns offset 2, with readMin 4 and readMax 6,
		// capped at myPageSize.
		if (idx == size - 1)
		{
			// short circuit
			if (lastUsedPage >= myData.length) lastUsedPage = myData.length - 1;
			while (myData[lastUsedPage].isEmpty() && (lastUsedPage > 0))
			{
				lastUsedPage--;
			}
			found = myData[lastUsedPage].size() - 1;
			readActive = lastUsedPage;
			readMin = idx - myData[lastUsedPage].size() + 1;
			readMax = idx;
			if (readMax > myPageSize)
			{
				readMax = myPageSize;
			}
		}
		else
		{
			while (readActive == -1 && count <= lastUsedPage)
			{
				if (found < myData[count].size())
				{
					readMin = idx - found;
					readMax = readMin + myData[count].size();
					readActive = count;
				}
				else
				{
					found -= myData[count].size();
					count++;

				}
			}
		}
		return found;
	}

	/**
	 * A single page of elements
	 */
	public static class fPage
	{
		/**
		 * Obtained from fMemoryManager; isFull treats the array length as the page capacity.
		 */
		private final Object[] myData;
		/**
		 * Count of packed elements, which is also the next free slot.
		 */
		private int endIdx = 0;

		public fPage(int size)
		{
			myData = fMemoryManager.getInstance().allocateObjectArray(size);
		}

		public boolean isFull()
		{
			return myData.length == endIdx;
		}

		public void add(SortedObject obj)
		{
			myData[endIdx] = obj;
			endIdx++;
		}

		public int size()
		{
			return endIdx;
		}

		public SortedObject remove(int idx)
		{
			SortedObject rtn = (SortedObject) myData[idx];
			if (idx != (endIdx - 1))
			{
				// Shifts the tail left by one slot and clears the freed last slot so that
				// validate's unused-slot check sees null.
				System.arraycopy(myData, idx + 1, myData, idx, myData.length - idx - 1);
				endIdx--;
				myData[endIdx] = null;
			}
			else
			{
				myData[idx] = null;
				endIdx--;
			}
			return rtn;
		}

		public boolean isEmpty()
		{
			return endIdx == 0;
		}

		public SortedObject elementAt(int i)
		{
			return (SortedObject) myData[i];
		}

		public SortedObject setElementAt(SortedObject obj, int idx)
		{
			SortedObject removed = (SortedObject) myData[idx];
			myData[idx] = obj;
			return removed;
		}

		public void removeAllElements()
		{
			for (int i = 0; i < myData.length; i++)
			{
				myData[i] = null;
			}
			endIdx = 0;
		}

		/**
		 * Returns the offset of the first element equal to obj by obj.equals, or -1; only slots
		 * below endIdx are checked.
		 */
		public int contains(Object obj)
		{
			for (int i = 0; i < endIdx; i++)
			{
				if (obj.equals(myData[i])) { return i; }
			}
			return -1;
		}

		public SortedObject lastElement()
		{
			return (SortedObject) myData[(endIdx - 1)];
		}

		public void insertElementAt(SortedObject obj, int start)
		{
			// Shifts elements from start up one slot, so the page must not be full; fPageArray
			// splits full pages before calling this.
			System.arraycopy(myData, start, myData, start + 1, endIdx - start);
			myData[start] = obj;
			endIdx++;
		}

		/**
		 * Walks the used and unused slots of the page; reports nothing
		 */
		public void validate()
		{
			for (int i = 0; i < endIdx; i++)
			{
				if (myData[i] == null)
				{
				}
			}
			for (int i = endIdx; i < myData.length; i++)
			{
				if (myData[i] != null)
				{
				}
			}
		}
	}

}
