package com.zalvavio.nirvana.j2ee.ejb;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Message driven bean that prints the messages it receives from a topic.
 */

public class topicSubscriberBean
	implements MessageDrivenBean, MessageListener {

	private MessageDrivenContext messageContext = null;
		
	/** 
	 * Passes the message context to this bean.
	 *
	 * @param newMessageContext The current message context
	 * @throws javax.ejb.EJBException Thrown if a problem occurred while setting the message context
	 */
	public void setMessageDrivenContext(MessageDrivenContext newMessageContext) throws EJBException {
		// The container calls this before ejbCreate, so the context is set before any message is
		// delivered.
		messageContext = newMessageContext;
	}

	/** 
	 * Removes the messageDrivenContext.
	 */
	public void ejbRemove() {
		// Clears the context so a removed bean keeps no reference to it.
		messageContext = null;
	}

	/** 
	 * Creates the bean.
	 */
	public void ejbCreate() {
		System.out.println("Creating Message Driven Bean topicSubscriberBean");
	}
	
	/*
	 * @see javax.jms.MessageListener#onMessage(Message)
	 */
	@Override
	public void onMessage(Message message) {
		// The message is printed through its toString. Nothing here acknowledges or throws, so
		// delivery handling stays with the container.
		System.out.println("MDB topicSubscriberBean got message"+message);
		
	}	

}
