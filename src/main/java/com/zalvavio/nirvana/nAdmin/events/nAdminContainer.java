/*
 * Wraps one other event so it can travel as this admin event's body. On write, the inner event's
 * id goes first and then its own serialized form. On read, that id is passed to the default
 * factory to build an empty event of the matching type, which then reads the rest of the stream.
 * The id and the body must stay in this order on both sides.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;

/**
 * 
 * A container to transport an event.
 */

public class nAdminContainer extends nEvent
{
  /**
   * Revision string kept as a public static; nothing in this class reads it.
   */
  static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";   //$NON-NLS-1$


  /**
   * The wrapped event. It stays null after the no-argument constructor until performRead fills it.
   */
  private nEvent myEvent;


  public nEvent createInstance()
  {
    return new nAdminContainer();
  }
  
  public nAdminContainer(nEvent aEvent)
  {
    super(nEventFactory.ADMIN_CONTAINER);
    myEvent = aEvent;
  }

  /**
   * Create an instance of this class.
   */
  public nAdminContainer()
  {
  	super(nEventFactory.ADMIN_CONTAINER);
  }

	public nEvent getEvent()
	{
	  return myEvent;
	}

	protected void performRead(fEventInputStream aInStream) throws IOException, ClassNotFoundException
	{
		int myID =aInStream.readInt();
		// The id read here decides which concrete class the default factory returns, so it must be
		// the same value performWrite wrote from getId().
		myEvent = (nEvent)nEventFactory.getDefault().getEvent(myID);
		
		myEvent.readExternal(aInStream);
	}
  
  protected void performWrite(fEventOutputStream aOutStream) throws IOException
  {
  	aOutStream.writeInt(myEvent.getId());
    myEvent.writeExternal(aOutStream);
  }
  
  
} // nAdminContainer
