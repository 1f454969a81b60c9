/*
 * A lock-free priority queue with one singly linked list per priority level. Each level has a head
 * sentinel and a tail that are advanced by compare-and-set, in the Michael–Scott queue style. put
 * maps an element's priority to a level and appends the element there. pop and top scan the levels
 * from the highest index down and take the first node after a level's head. top remembers the node
 * it found so that the next pop can take it directly. Size is the difference between two counters,
 * one for puts and one for pulls.
 */
package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.concurrent.Sequence;

import java.util.concurrent.atomic.AtomicReference;

public class fConcurrentLinkedPriorityQueue implements fQueue<fPrioritized>
{
	private final int myPriorityLevels;
	/**
	 * For each level, head points at a sentinel whose next is the first element. Tail points at
	 * the last node or lags one node behind it.
	 */
	private final AtomicReference<fLinkedNode>[] myHeads;
	private final AtomicReference<fLinkedNode>[] myTails;
	private fLinkedNode<fPrioritized> myPreviousTop;
	/**
	 * size() returns putCount minus pullCount.
	 */
	private final Sequence putCount;
	private final Sequence pullCount;

	public fConcurrentLinkedPriorityQueue(int priorityLevels) {
		myPriorityLevels = priorityLevels;
		myHeads = new AtomicReference[myPriorityLevels];
		myTails = new AtomicReference[myPriorityLevels];
		putCount = new Sequence();
		pullCount = new Sequence();
		for (int i = 0; i < myPriorityLevels; i++) {
			// Each level starts with one empty sentinel shared by head and tail, so an empty level
			// has head == tail and a null next.
			final fLinkedNode<fPrioritized> node = new fLinkedNode<fPrioritized>();
			node.next = new AtomicReference<fLinkedNode>();
			myHeads[i] = new AtomicReference<fLinkedNode>(node);
			myTails[i] = new AtomicReference<fLinkedNode>(node);
		}
	}

	@Override
	public void put(fPrioritized value) {
		if (value == null) {
			return;
		}
		final fLinkedNode<fPrioritized> node = new fLinkedNode<fPrioritized>();
		node.value = value;
		node.next = new AtomicReference<fLinkedNode>();
		// For example, with 10 levels priority 7 goes to level 7, and with 5 levels it goes to
		// 7*5/10 = 3.
		final int priotity = levelOf(value.getPriority());
		while (true) {
			final fLinkedNode<fPrioritized> tail = myTails[priotity].get();
			final fLinkedNode<fPrioritized> next = tail.next.get();
			// Re-reading the tail confirms that tail and next came from one consistent snapshot;
			// otherwise the loop retries.
			if (tail == myTails[priotity].get()) {
				if (next == null) {
					// Linking the node is the commit point. The tail swing after it may fail
					// without harm, because the next thread that sees a lagging tail advances it.
					if (tail.next.compareAndSet(next, node)) {
						myTails[priotity].compareAndSet(tail, node);
						putCount.incrementAndGet();
						return;
					}
				} else {
					// The tail lags behind a node that another thread already linked, so this
					// thread helps move it forward before retrying.
					myTails[priotity].compareAndSet(tail, next);
				}
			}
		}
	}

	/**
	 * Priorities outside 0 to 9 are stored at level 0. Priorities 0 to 9 are divided evenly
	 * between the levels, so with 5 levels 8 and 9 share the top level.
	 */
	private int levelOf(int priority) {
		return (priority < 0 || priority > 9) ? 0 : priority * myPriorityLevels / 10;
	}

	@Override
	public final fPrioritized pop() {
		// The node found by the last top becomes the new head, so a pop after top returns that
		// entry, if it is still first in its level, without scanning the levels again.
		final fLinkedNode<fPrioritized> previousTop = myPreviousTop;
		myPreviousTop = null;
		if (previousTop != null) {
			final fPrioritized object = previousTop.value;
			final int level = levelOf(object.getPriority());
			final fLinkedNode head = myHeads[level].get();
			// The remembered node is used only if it still sits directly after the head; otherwise
			// another pop already took it and the normal scan runs.
			if (head.next.get() == previousTop && myHeads[level].compareAndSet(head, previousTop)) {
				pullCount.incrementAndGet();
				return object;
			}
		}
		// The highest level index counts as the highest priority.
		for (int i = myPriorityLevels - 1; i >= 0; i--) {
			final fPrioritized object = pop(i);
			if (object != null) {
				return object;
			}
		}
		return null;
	}

	/**
	 * Removes from one level by making its first node the new sentinel. That node's value is
	 * returned while the node itself stays in the list as head.
	 */
	public final fPrioritized pop(int queueNumber) {
		fLinkedNode<fPrioritized> node;
		fLinkedNode tail;
		fLinkedNode next;
		while (true) {
			node = myHeads[queueNumber].get();
			tail = myTails[queueNumber].get();
			next = node.next.get();
			if (node == myHeads[queueNumber].get()) {
				// When head == tail but next is non-null, the tail is lagging. It is advanced and
				// the loop retries, so that head never moves past tail.
				if (node == tail) {
					if (next == null) {
						return null;
					}
					myTails[queueNumber].compareAndSet(tail, next);
				} else {
					if (next != null && myHeads[queueNumber].compareAndSet(node, next)) {
						pullCount.incrementAndGet();
						return (fPrioritized) next.value;
					}
				}
			}
		}
	}

	@Override
	public fPrioritized top() {
		fLinkedNode<fPrioritized> node;
		fLinkedNode tail;
		fLinkedNode next;
		// The counter moves down a level only once that level is confirmed empty.
		int counter = myPriorityLevels - 1;
		while (counter >= 0) {
			while (true) {
				node = myHeads[counter].get();
				tail = myTails[counter].get();
				next = node.next.get();
				if (node == myHeads[counter].get()) {
					if (node == tail) {
						if (next == null) {
							counter--;
							break;
						}
						myTails[counter].compareAndSet(tail, next);
					} else {
						// The element is not removed; the node is kept so the next pop can take
						// it.
						myPreviousTop = next;
						if (myPreviousTop != null) {
							return myPreviousTop.value;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public int size() {
		// The two counters are read one after the other, so under concurrent use the difference is
		// only a snapshot.
		return (int) (putCount.get() - pullCount.get());
	}

	private final static class fLinkedNode<T>
	{
		T value;
		AtomicReference<fLinkedNode> next;

	}

}
