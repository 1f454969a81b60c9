package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fObjectIds;
import com.zalvavio.nirvana.nJMS.roundRobin.Constants;

import java.io.Serializable;

import javax.jms.Destination;
import javax.naming.Context;

/**
 * Base of the provider's destinations. It holds one name, myRNAME: for a topic or a queue the name
 * of the channel or queue, for the destination a connection factory connects to the realm address
 * (RNAME), a list of them ("a,b" in order, "a;b" in random order) or a round-robin list of such
 * lists ("(a,b)(c,d)").
 */
public class DestinationImpl implements Destination, Serializable
{
	private static final long serialVersionUID = 1L;

	protected String myRNAME = null;

	/**
	 * The naming context this destination was looked up from, if any. It is not serialized.
	 */
	protected transient Context ctx = null;

	public DestinationImpl()
	{
	}

	public DestinationImpl(String aName)
	{
		myRNAME = aName;
	}

	/**
	 * @param aName the name as bytes, in the string encoding of the client API
	 */
	public DestinationImpl(byte[] aName)
	{
		if (aName != null)
		{
			try
			{
				myRNAME = new String(aName, fObjectIds.sc_StringEncoding);
			}
			catch (Exception ex)
			{
				myRNAME = new String(aName);
			}
		}
	}

	/**
	 * @return the name as given
	 */
	public String getRNAME()
	{
		return myRNAME;
	}

	/**
	 * Returns the address list a connection should use. A round-robin name gives its next group
	 * in turn, any other name is returned as it is.
	 */
	public String getRNAMEs()
	{
		if ((myRNAME != null) && myRNAME.trim().startsWith("("))
		{
			try
			{
				return Constants.getNextGroup(myRNAME);
			}
			catch (javax.jms.JMSException ex)
			{
				return myRNAME;
			}
		}
		return myRNAME;
	}

	/**
	 * Producers keep one helper per destination under this id. A plain destination has no
	 * channel, so its id is taken from the name.
	 */
	public long getAttributesId()
	{
		return (myRNAME == null) ? 0 : myRNAME.hashCode();
	}

	@Override
	public String toString()
	{
		return myRNAME;
	}

	@Override
	public boolean equals(Object anObject)
	{
		if (anObject == this)
		{
			return true;
		}
		if ((anObject == null) || (anObject.getClass() != getClass()))
		{
			return false;
		}
		String other = ((DestinationImpl) anObject).myRNAME;
		return (myRNAME == null) ? (other == null) : myRNAME.equals(other);
	}

	@Override
	public int hashCode()
	{
		return (myRNAME == null) ? 0 : myRNAME.hashCode();
	}
}
