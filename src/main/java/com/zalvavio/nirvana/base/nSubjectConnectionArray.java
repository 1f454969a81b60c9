package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Copy-on-write array of connections for a subject. New connections are added
 * at the front when reversed, otherwise at the end.
 * <br> An AtomicReference array guards access to connections
 */
public class nSubjectConnectionArray implements nConnectionCollection {
	/**
	 * A published array is never modified. Every change builds a new array and swaps it in with
	 * compareAndSet, so readers can walk a snapshot without locking.
	 */
	private final AtomicReference<fBaseConnection[]> myArrayRef = new AtomicReference<fBaseConnection[]>(new fBaseConnection[0]);
	
	private final boolean isReversed;
	protected final ByteArrayWrapper mySubject;

	/**
	 * Constructor
	 * @param subject the subject of the connections
	 * @param isReversed true to add new connections at the front
	 */
	public nSubjectConnectionArray(ByteArrayWrapper subject, boolean isReversed) {
		this.isReversed = isReversed;
		this.mySubject = subject;
	}
	
	public nSubjectConnectionArray(nSubjectConnectionArray s){
		// Starts from the source's current snapshot. Later changes to either object replace only
		// that object's own reference.
		this.myArrayRef.lazySet(s.myArrayRef.get());
		this.isReversed = s.isReversed;
		this.mySubject = s.mySubject;
	}
	
	public nConnectionCollection getInstance(){
		return this;
	}

	public ByteArrayWrapper getSubject(){
		return mySubject;
	}
	
	/**
	 * Give threads their own iterator
	 */
	public final Iterator<fBaseConnection> iterator(){
		// Iterates a snapshot, so connections added or removed afterwards are not seen.
		return new fConnectionIterator(getArray());
	}
	
	/**
	 * Not needed on this collectionType
	 */
	public fBaseConnection[] getIterator(ByteArrayWrapper key) {
		return null;
	}

	/**
	 * Not needed on this collectionType
	 */
	public void removeSubjectConnection(String reason, ByteArrayWrapper key, fBaseConnection bfc) {		
	}

	/**
	 * Not needed on this collectionType
	 */
	public synchronized void addToSubjectList(fBaseConnection bfc) {
	}

	public int size(){
		return myArrayRef.get().length;
	}

	/**
	 * Add the supplied aConnection to the store if it is not already in the store.
	 * <p>If the store is reversed then the supplied aConnection will be added to the head of the
	 * store, otherwise it will be added to the end of the store.</p>
	 * @param aConnection The connection to add
	 * @return True if the connection was not already in the store, false otherwise.
	 */
	public boolean put(fBaseConnection aConnection) {
		if(isReversed){
			return addAtStart(aConnection);
		}
		return addAtEnd(aConnection);
	}

	/**
	 * Add the supplied connections to the store
	 * @param cons the supplied connections
	 * 
	 */
	public void put(fBaseConnection[] cons) {
		for(fBaseConnection conn : cons){
			put(conn);
		}
	}

	/**
	 * Remove supplied aConnection from the store
	 * @param aConnection the connection to be removed from the store
	 * @return true if the connection was in the store and has been removed, false if it wasn't in the store
	 */
	public boolean remove(fBaseConnection aConnection) {
		// The connection's ID decides the match, not object identity. A null argument throws
		// NullPointerException.
		return removeConnection(aConnection.getID(), null, aConnection)!=null;
	}

	/**
	 * Remove connection from this store by connection id
	 * @param id Connection id
	 * @return the removed connection, or null if none had the id
	 */
	public fBaseConnection removeConnection(String id,ByteArrayWrapper key, fBaseConnection bfc) {
		fBaseConnection previousValue = null;
		fBaseConnection[] currentValue;
		fBaseConnection[] newValue;
		do
		{
			currentValue = myArrayRef.get();
			previousValue = null;
			if(currentValue.length == 0)
				return null;
			
			// Sized for exactly one removal. The cnt bound prevents writing past the end when no
			// ID matches; that case returns null below. Puts keep IDs unique, so at most one entry
			// matches.
			newValue = new fBaseConnection[currentValue.length - 1];
			int cnt = 0;
			for (fBaseConnection connection : currentValue)
			{
				if (connection.getID().equals(id))
				{
					previousValue = connection;
				}else if(cnt<newValue.length){
					newValue[cnt++] = connection;
				}
			}		
			if(previousValue == null)
				return null;
		}while(!myArrayRef.compareAndSet(currentValue, newValue));
		return previousValue;
	}

	public fBaseConnection get(Object key) {
		for (fBaseConnection connection : myArrayRef.get()) {
			// A null key throws NullPointerException.
			if(key.equals(connection.getID()))
			{
				return connection;
			}
		}
		return null;
	}
	
	public fBaseConnection getConnection(Object key) { return this.get(key); }
	public final boolean containsConnection(Object key) { return this.getConnection(key) != null; }
	public final boolean contains(Object key) { return this.get(key) != null; }
	public final fBaseConnection[] getArray(){ return myArrayRef.get(); }
	
	@Override
	public nConnectionArray[] getConnectionArrays() {
		return null;
	}
	
	/**
	 * Remove all connections from the store
	 */
	public void clear(){
		// Replaces the array without compareAndSet. lazySet may delay when other threads see the
		// empty array.
		myArrayRef.lazySet(new fBaseConnection[0]);
	}

	private boolean addAtEnd(fBaseConnection aConnection)
	{
		fBaseConnection[] currentValue;
		fBaseConnection[] newValue;
		do {
			currentValue = myArrayRef.get();
			int len = currentValue.length;
			newValue = new fBaseConnection[len+1];
			for(int i=0; i<currentValue.length; i++)
			{
				// A duplicate ID returns false without swapping, so the array stays unchanged.
				if (currentValue[i].getID().equals(aConnection.getID())){
					return false;
				}
				newValue[i] = currentValue[i];
			}
			newValue[len] = aConnection;
		} while (!myArrayRef.compareAndSet(currentValue, newValue));
		return true;
	}

	private boolean addAtStart(fBaseConnection aConnection)
	{
		fBaseConnection[] currentValue;
		fBaseConnection[] newValue;
		do {
			currentValue = myArrayRef.get();
			newValue = new fBaseConnection[currentValue.length+1];
			for(int i=0; i<currentValue.length; i++)
			{
				if (currentValue[i].getID().equals(aConnection.getID())){
					return false;
				}
				// Shifts every entry up one place to free slot 0. Example: [A,B] plus C gives
				// [C,A,B].
				newValue[i+1] = currentValue[i];
			}
			newValue[0] = aConnection;
		} while (!myArrayRef.compareAndSet(currentValue, newValue));
		
		return true;

	}
	
	private static final class fConnectionIterator implements Iterator<fBaseConnection> {

		private fBaseConnection[] array;
		private int idx;

		fConnectionIterator(fBaseConnection[] array){
			this.array = array;
			this.idx = 0;
		}
		
		@Override
		public boolean hasNext() {
			return idx < array.length;
		}

		@Override
		public fBaseConnection next() {
			return array[idx++];
		}

		@Override
		public void remove() {
			//As this is used mainly for walking and no writing direction
			//this is of no value so its just overridden for Iterator contract
			//fulfillment
		}
	
		
	}
}
