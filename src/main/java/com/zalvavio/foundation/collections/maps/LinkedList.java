package com.zalvavio.foundation.collections.maps;

/**
 * The foundation's linked list: a doubly linked list with add, removeFirst and size as the
 * cluster state engine uses it.
 *
 * @param <E> The element type
 */
public class LinkedList<E> extends java.util.LinkedList<E>
{
	private static final long serialVersionUID = 1L;

	public LinkedList()
	{
		super();
	}
}
