/*
 * Returns added items in insertion order through both the NamingEnumeration and Enumeration
 * methods, which share one cursor; close moves that cursor to the end so nothing more is returned.
 */
package com.zalvavio.nirvana.nSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A naming enumeration over a list the context fills before handing it out.
 */
public class nNamingEnumerationImpl<T> implements NamingEnumeration<T>
{
	private final List<T> myItems = new ArrayList<T>();
	/**
	 * Shared by next and nextElement, so mixing the two still advances one position.
	 */
	private int myIndex = 0;

	public nNamingEnumerationImpl()
	{
	}

	public void add(T anItem)
	{
		myItems.add(anItem);
	}

	public boolean hasMore() throws NamingException
	{
		return hasMoreElements();
	}

	public T next() throws NamingException
	{
		return nextElement();
	}

	public boolean hasMoreElements()
	{
		return myIndex < myItems.size();
	}

	public T nextElement()
	{
		if (myIndex >= myItems.size())
		{
			throw new NoSuchElementException();
		}
		// With two items the index goes 0, 1, 2, after which hasMore is false.
		return myItems.get(myIndex++);
	}

	public void close() throws NamingException
	{
		myIndex = myItems.size();
	}
}
