/*
 * Keeps a pool of pages taken from one allocator and sorts them into a free list, a map of chain
 * heads keyed by unique id, and a list of locked pages. Pages get consecutive ids from myLastID,
 * both when the constructor takes the allocator's initial pages and whenever extendFile adds more
 * because the free list ran dry. On reload, the constructor reads each page's type, puts heads in
 * the used map, sets chain pages aside and then rebuilds chains from their stored successor ids.
 * compact moves heads and their chain pages into lower-id free pages, and trim releases free pages
 * above the highest live id and shrinks the allocator.
 */
package com.zalvavio.foundation.system.memory;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class fMemoryPageManager {
	private final LinkedList<fPage> myLockedPages;
	/**
	 * addToFreeList puts a page in front only when its id is below the current first, so the front
	 * tends to hold low ids; the list is fully ordered only after compact sorts it.
	 */
	private final LinkedList<fPage> myFreeList;
	/**
	 * Only chain heads are keys here. Chain pages are reached through getChain and sit in none of
	 * the three collections.
	 */
	private final LinkedHashMap<Long, fPage> myUsedList;
	private final fMemoryAllocator myAllocator;
	private final fPageSwapOutManager mySwapOutManager;
	private static final fMemoryPageComparator comparator = new fMemoryPageComparator();
	/**
	 * This is the next id handed to the allocator; it only grows, so ids stay unique within this
	 * manager.
	 */
	private long myLastID = 0;

	@SuppressWarnings("resource")
	public fMemoryPageManager(fMemoryAllocator aAllocator) throws Exception {
		myAllocator = aAllocator;
		myFreeList = new LinkedList<fPage>();
		myUsedList = new LinkedHashMap<Long, fPage>();
		myLockedPages = new LinkedList<fPage>();
		boolean tReload = myAllocator.reload();
		if (Constants.sDebug && tReload) {
			Constants.debugMsg("Allocator requires reloading of data");
		}
		LinkedHashMap<Long, fPage> tLinkedRecords = new LinkedHashMap<Long, fPage>();
		LinkedList<fPage> tLinkedPages = new LinkedList<fPage>();
		int tInit = myAllocator.initialAllocation();
		boolean tLinked;
		fPage tReLoad;
		fPage.type tType;
		for (long i = 0; i < tInit; i++) {
			tLinked = false;
			tReLoad = myAllocator.allocate(myLastID++);
			if (tReload) {
				if (tReLoad.isLoaded() == false) {
					tReLoad.load();
				}
				tType = tReLoad.getType();
				tReLoad.seek(0);
				// A head goes straight to the used map and a chain page waits for recreateLinks.
				// Any other type, and every page when nothing is reloaded, ends up on the free
				// list.
				if (tType == fPage.type.head) {
					myUsedList.put(tReLoad.getUniqueId(), tReLoad);
					tLinked = true;
				} else if (tType == fPage.type.chain) {
					tLinkedRecords.put(tReLoad.getUniqueId(), tReLoad);
					tLinkedPages.addLast(tReLoad);
					tLinked = true;
				}
			}
			if (tLinked == false) {
				myFreeList.addLast(tReLoad);
			}
		}
		if (tLinkedRecords.size() != 0) {
			if (Constants.sDebug) {
				Constants.debugMsg("Found linked pages, recreating chains");
			}
			recreateLinks(tLinkedPages, tLinkedRecords);
		}
		if (Constants.sDebug) {
			Constants.debugMsg("Loaded " + myFreeList.size() + " Free pages, " + myUsedList.size() + " Used pages and "
					+ tLinkedRecords.size() + " chained pages");
		}
		fPageMonitor.getInstance().add(this);
		// unMapIdlePages asks this manager to unmap each page.
		mySwapOutManager = fPageMonitor.getInstance().getRegisteredManager();
	}

	/**
	 * Copies only the other manager's heads and their chains, not its locked pages. Each head gets
	 * a freshly allocated page here, and every further page of its chain gets a new page linked
	 * through chain().
	 */
	public void copy(fMemoryPageManager aManager) throws IOException {
		fPage tPage;
		fPage tPage2;
		for (fPage p : aManager.myUsedList.values()) {
			tPage = allocate();
			tPage2 = p;
			while (tPage2 != null) {
				tPage.copy(tPage2);
				tPage2 = tPage2.getChain();
				if (tPage2 != null) {
					tPage = chain(tPage);
				}
			}
		}
	}

	public int getPageSize() {
		return myAllocator.getBufferSize();
	}

	public int getUsableBufferSize() {
		return myAllocator.getUsableBufferSize();
	}

	public void close() throws Exception {
		// Leaves the page monitor first, then closes free, used and locked pages, and closes the
		// allocator only after all of them.
		fPageMonitor.getInstance().remove(this);
		if (Constants.sDebug) {
			Constants.debugMsg("Closing " + myAllocator.getName());
		}
		while (myFreeList.size() != 0) {
			myFreeList.removeFirst().close();
		}
		for (fPage p : myUsedList.values()) {
			p.close();
		}
		while (myLockedPages.size() != 0) {
			myLockedPages.removeFirst().close();
		}
		myUsedList.clear();
		myAllocator.close();
		if (Constants.sDebug) {
			Constants.debugMsg("Completed closing " + myAllocator.getName());
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// close() clears the used map, so a manager that was already closed is not closed again
		// here.
		if (myUsedList.size() != 0) {
			if (Constants.sDebug) {
				Constants.debugMsg("Manager was not closed but picked up by the GC");
			}
			close();
		}
		super.finalize();
	}

	public int getFreeListSize() {
		return myFreeList.size();
	}

	public int getUsedListSize() {
		return myUsedList.size();
	}

	public void trim() {
		if (myUsedList.size() == 0 || myFreeList.size() == 0) {
			return;
		}

		if (Constants.sDebug) {
			Constants.debugMsg(myAllocator.getName() + " Trimming Page Manager : " + myAllocator.getName());
			Constants.debugMsg(myAllocator.getName() + " Starting with Used list size : " + myUsedList.size()
					+ " Free list size : " + myFreeList.size());
			Constants.debugMsg(myAllocator.getName() + " Sorting used list index of size : " + myUsedList.size());
		}
		// We sort the used list index array - at the end of this there should be a contiguous block of pages that are unused
		Long[] size = new Long[myUsedList.size()];
		Long[] buildIndex = myUsedList.keySet().toArray(size);
		Arrays.sort(buildIndex);

		//Find the last used page
		long lastUsed = buildIndex[buildIndex.length-1];
		// Chain pages and locked pages are live too, so they also set the last used id.
		for (fPage h : myUsedList.values()) {
			for (fPage c = h.getChain(); c != null; c = c.getChain()) {
				lastUsed = Math.max(lastUsed, c.getUniqueId());
			}
		}
		for (fPage l : myLockedPages) {
			for (fPage c = l; c != null; c = c.getChain()) {
				lastUsed = Math.max(lastUsed, c.getUniqueId());
			}
		}

		if (Constants.sDebug) {
			Constants.debugMsg(myAllocator.getName() + " Last used page : " + lastUsed+ ", clearing and releasing all pages past this point");
		}
		// Collect the free pages after the last used page to free.
		Iterator<fPage> itr = myFreeList.iterator();
		LinkedList<fPage> toRemove = new LinkedList<fPage>();
		while (itr.hasNext()) {
			fPage p = itr.next();
			if (p.getUniqueId() > lastUsed){
				toRemove.add(p);
				itr.remove();
			}
		}
		
		int freed=0;
		for (fPage page : toRemove) {
			try{
				// release counts every page of a chain, and a failed release is logged without
				// stopping the rest.
				freed = freed + release(page);
			}
			catch(Exception ex)
			{
				Constants.debugMsg(ex);
			}
		}
		//free the relevant chunk of the mapped file
		long offset = (long) freed * myAllocator.getBufferSize();
		try{
			myAllocator.trim(offset);
		}
		catch(IOException ex)
		{
			Constants.debugMsg(ex);
		}
		
		toRemove.clear();
		if (Constants.sDebug) {
			Constants.debugMsg(myAllocator.getName() + " released " + freed + " pages, " + offset+" bytes");
			Constants.debugMsg(myAllocator.getName() + " Completed with Used list size : " + myUsedList.size()+ " Free list size : " + myFreeList.size());
		}		
	}

	public void compact() throws IOException {
		if (myUsedList.size() == 0 || myFreeList.size() == 0) {
			return;
		}
		if (Constants.sDebug) {
			Constants.debugMsg(myAllocator.getName() + " Compacting Page Manager : " + myAllocator.getName());
			Constants.debugMsg(myAllocator.getName() + " Sorting free list size : " + myFreeList.size());
		}
		// Sorts the free pages by ascending id so the loop below always fills the lowest free id
		// first.
		Collections.sort(myFreeList, comparator);
		if (Constants.sDebug) {
			Constants.debugMsg(myAllocator.getName() + " Sorting used list index of size : " + myUsedList.size());
		}
		Long[] size = new Long[myUsedList.size()];
		Long[] buildIndex = myUsedList.keySet().toArray(size);
		Arrays.sort(buildIndex);
		fPage tNewStart;
		fPage osit;
		if (Constants.sDebug) {
			Constants.debugMsg(myAllocator.getName() + " Walking used list looking for compact opportunities");
		}
		tNewStart = myFreeList.getFirst();
		// Walks the heads in ascending id and moves any head whose id is above the lowest free id
		// into that free page. Example with no chains: free [2, 5] and heads [1, 3, 4]. Head 1
		// stays. Head 3 moves to page 2, and page 3 goes back in front of 5. Head 4 then moves to
		// page 3. This leaves heads 1, 2, 3 and free [4, 5].
		for (int pos = 0; myFreeList.size() > 0 && pos < buildIndex.length; pos++) {
			if (buildIndex[pos] > tNewStart.getUniqueId()) {
				// The head leaves the used map here, and swapRecord puts its content back under
				// the free page's id.
				osit = myUsedList.remove(buildIndex[pos]);
				tNewStart = myFreeList.removeFirst();
				swapRecord(tNewStart, osit);
				tNewStart.flip();
				tNewStart = myFreeList.getFirst();
			}
		}
		if (Constants.sDebug) {
			Constants.debugMsg(myAllocator.getName() + " Completed compact of " + myAllocator.getName()
					+ " FreeList size:" + myFreeList.size() + " Used size : " + myUsedList.size());
		}
		myAllocator.compact();
	}

	private void swapRecord(fPage aFree, fPage aToSwap) throws IOException {
		// The remap listener is read before the old page is freed, and it is told of the move
		// last, after the whole chain has been relocated.
		fMemoryRemap tSwapList = aToSwap.getRemapListener();
		aFree.swapIn();
		aFree.allocate();
		aFree.copy(aToSwap);
		myUsedList.remove(aToSwap.getUniqueId());
		myUsedList.put(aFree.getUniqueId(), aFree);
		// The successor is read before addToFreeList deallocates the old page.
		fPage tNext = aToSwap.getChain();
		addToFreeList(aToSwap);
		if (tNext != null) {
			checkChain(aFree, tNext);
		}
		if (tSwapList != null) {
			tSwapList.mapMoved(aFree, aToSwap);
		}
	}

	private void checkChain(fPage aNewOwner, fPage aChain) throws IOException {
		// Moves a chain page only when the lowest free page has a smaller id. It copies the page,
		// frees the old one, links the copy after aNewOwner and recurses on the rest of the chain.
		// The first chain page that is not moved is linked as it is, together with everything
		// after it.
		fPage tFreePage = myFreeList.getFirst();
		fPage tNext;
		if (tFreePage != null && tFreePage.getUniqueId() < aChain.getUniqueId()) {
			tFreePage = myFreeList.removeFirst();
			tFreePage.swapIn();
			tFreePage.copy(aChain);
			tNext = aChain.getChain();
			addToFreeList(aChain);
			aNewOwner.chain(tFreePage);
			if (tNext != null) {
				checkChain(tFreePage, tNext);
			}
		} else {
			aNewOwner.chain(aChain);
		}
	}

	protected void addToFreeList(fPage aPage) throws IOException {
		aPage.deallocate();
		if (myFreeList.size() > 0 && aPage.getUniqueId() < myFreeList.getFirst().getUniqueId()) {
			myFreeList.addFirst(aPage);
		} else {
			myFreeList.addLast(aPage);
		}
	}

	public Iterator<fPage> getRecords() {
		return myUsedList.values().iterator();
	}

	public void deallocateAll() throws IOException {
		fPage tPage;
		// Works on a copy of the heads because deallocate removes entries from the used map during
		// the loop.
		ArrayList<fPage> tDeallocs = new ArrayList<fPage>(myUsedList.values());
		while (tDeallocs.size() != 0) {
			tPage = tDeallocs.remove(0);
			deallocate(tPage);
		}
		myUsedList.clear();
	}

	public fPage allocate() throws IOException {
		fPage tReturn;
		// An empty free list is refilled by extendFile before a page is taken.
		if (myFreeList.size() == 0) {
			extendFile();
		}
		int tBefore = myFreeList.size();
		tReturn = myFreeList.removeFirst();
		if (tBefore == myFreeList.size()) {
			Constants.debugMsg("myFreeList is not the same size");
		}
		// The page is keyed by its unique id and swapped in before allocate(), so a file-mapped
		// page that was swapped out is mapped again.
		myUsedList.put(tReturn.getUniqueId(), tReturn);
		tReturn.swapIn();
		tReturn.allocate();
		return tReturn;
	}

	/**
	 * Locked pages stay out of the used map, so compact, copy, sync and getRecords never see them;
	 * only trim, which leaves them in the file, and close() do.
	 */
	public fPage allocateLocked() throws IOException {
		fPage tReturn;
		if (myFreeList.size() == 0) {
			extendFile();
		}
		int tBefore = myFreeList.size();
		tReturn = myFreeList.removeFirst();
		if (tBefore == myFreeList.size()) {
			Constants.debugMsg("myFreeList is not the same size");
		}
		myLockedPages.add(tReturn);
		tReturn.swapIn();
		tReturn.allocate();
		return tReturn;
	}

	public fPage chain(fPage aLastChain) throws IOException {
		fPage tReturn;
		if (myFreeList.size() == 0) {
			extendFile();
		}
		tReturn = myFreeList.removeFirst();
		tReturn.swapIn();
		// The new page is linked after aLastChain but kept out of the used map, so it can be
		// reached only through its head.
		aLastChain.chain(tReturn);
		return tReturn;
	}

	public void deallocate(fPage aPage) throws IOException {
		fPage tPage = aPage;
		fPage tNext;
		// Frees every page of the chain that starts at aPage. Only the head has a used-map entry,
		// and each successor is read before its page is freed.
		while (tPage != null) {
			tNext = tPage.getChain();
			myUsedList.remove(tPage.getUniqueId());
			addToFreeList(tPage);
			tPage = tNext;
		}
	}

	public int release(fPage aPage) throws IOException {
		fPage tPage = aPage;
		fPage tNext;
		int tCount = 0;
		// Hands each page of the chain to the allocator and returns how many pages it walked; a
		// head with two chain pages gives 3, and a failed release is logged but still counted.
		while (tPage != null) {
			tNext = tPage.getChain();
			try {
				myAllocator.release(tPage);
			} catch (Exception ex) {
				Constants.debugMsg(ex);
			}
			tPage = tNext;
			tCount++;
		}
		return tCount;
	}

	public int free() {
		return myFreeList.size();
	}

	public int chains() {
		// Counts heads only, not their chain pages.
		return myUsedList.size();
	}

	private void extendFile() throws IOException {
		// The allocator grows its storage and returns how many new pages to create: 500 for
		// fMemoryPageFileAllocator and 10 for the other two. Each new page gets the next id and
		// joins the end of the free list.
		long tExtend = myAllocator.extend();
		fPage tRecord;
		for (long i = 0; i < tExtend; i++) {
			tRecord = myAllocator.allocate(myLastID++);
			myFreeList.addLast(tRecord);
		}
	}

	private void reLink(fPage aCheck, LinkedHashMap<Long, fPage> aLinks) {
		// A chain id of 0 is treated as having no successor. The successor is removed from aLinks
		// so that it is linked only once.
		long tPageID = aCheck.getChainUniqueId();
		if (tPageID != 0) {
			fPage tPage = aLinks.remove(tPageID);
			if (tPage != null) {
				aCheck.reLink(tPage);
			}
		}
	}

	private void recreateLinks(LinkedList<fPage> aLinkedPages, LinkedHashMap<Long, fPage> aLinkedRecords) {
		long tPageID;
		fPage tPage;
		// First links each chain page to its stored successor, then does the same for each head,
		// so every page is joined to the next page of its chain.
		for (fPage p : aLinkedPages) {
			tPageID = p.getChainUniqueId();
			if (tPageID != 0) {
				tPage = aLinkedRecords.remove(tPageID);
				if (tPage != null) {
					p.reLink(tPage);
				}
			}
		}
		for (fPage p2 : myUsedList.values()) {
			reLink(p2, aLinkedRecords);
		}
	}

	public int used() {
		// This is the allocator's own count, which is not the number of heads that chains()
		// reports.
		return myAllocator.allocated();
	}

	public long unMapIdlePages() {
		long tUnmapped = 0;
		// fMemoryPageFileAllocator returns true here, while fFilePageAllocator and
		// fMemoryPageAllocator return false.
		if (myAllocator.supportSwapOut()) {
			// Check Used map first
			for (fPage p : myUsedList.values()) {
				try {
					if (mySwapOutManager.unmap(p)) {
						// Each unmapped head adds one page size to the result; the free pages
						// below are unmapped but not counted.
						tUnmapped += myAllocator.getBufferSize();
					}
				} catch (IOException e) {
					Constants.debugMsg(e);
				}
			}
			// Now check free pages
			for (fPage p2 : myFreeList) {
				try {
					mySwapOutManager.unmap(p2);
				} catch (IOException e) {
					Constants.debugMsg(e);
				}
			}
		}
		// The allocator's own unmapped byte count is added on top.
		return tUnmapped + myAllocator.unMapIdlePages();
	}

	public void sync() throws IOException {
		for (fPage p : myUsedList.values()) {
			p.sync();
		}
	}

	protected static final class fMemoryPageComparator implements Comparator<fPage>, Serializable {
		static final long serialVersionUID = 1L;

		public int compare(fPage aPage1, fPage aPage2) {
			// Orders pages by ascending unique id, taking the difference of the two ids cast to
			// int.
			return (int) (aPage1.getUniqueId() - aPage2.getUniqueId());
		}
	}
}
