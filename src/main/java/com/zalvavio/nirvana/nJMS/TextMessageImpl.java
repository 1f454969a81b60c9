package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nEventProperties;

import java.nio.charset.StandardCharsets;

import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 * Implements the JMS TextMessage interface. The body is the text in UTF-8.
 */
public class TextMessageImpl extends MessageImpl implements TextMessage
{
	private String myText = null;

	public TextMessageImpl()
	{
		super(TextMessageType);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	}

	/**
	 * Constructor for a received message; init() then reads the text from the buffer.
	 */
	protected TextMessageImpl(nEventProperties prop)
	{
		super(TextMessageType, prop);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	}

	/**
	 * Reads the text out of the body of a received message.
	 */
	@Override
	protected void init()
	{
		myText = (buffer == null) ? null : new String(buffer, StandardCharsets.UTF_8);
	}

	public void setText(String aText) throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setText()");
		if (readOnly)
		{
			throw new MessageNotWriteableException("Can't write to a read-only message");
		}
		myText = aText;
		buffer = null;
		myChanges++;
	}

	public String getText() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getText()");
		return myText;
	}

	@Override
	public void clearBody() throws javax.jms.JMSException
	{
		super.clearBody();
		myText = null;
	}

	/**
	 * @return the text in UTF-8; an empty body for no text
	 */
	@Override
	protected byte[] getBuffer()
	{
		isSent = true;
		return (myText == null) ? new byte[0] : myText.getBytes(StandardCharsets.UTF_8);
	}

}
