package com.zalvavio.nirvana.client;

/**
 * The event interface is the basis of operations on events.
 * It can be used to publish events on an open nSession object
 */
public interface nEventPublisher
{
   /**
    * Publishers use this method to publish an event to a named nChannel.
    * 
    * @param event an nConusme event to publish
    * @throws nTransactionException - When a transaction is active on the publisher and it errors
    * @throws nSessionPausedException - If the publisher is paused during the call
    * @throws nSessionNotConnectedException - If the publisher is not connected during the call
    * @throws nSecurityException - When there is a security exception. For example
    *           publishing to a channel that does not exist will result with this
    *           exception being raised.
    * @throws nRequestTimedOutException - When the request (event) times out.
    * @throws nUnexpectedResponseException - When the response from Nirvana is not what was
    *            expected
    * @throws nChannelNotFoundException - When the channel for the publish is no longer
    *            available.
    * @throws nIllegalArgumentException - Is the event to be published has an illegal argument.
    */
   public void publish(nConsumeEvent event) throws nTransactionException,
          nSessionPausedException, nSessionNotConnectedException, nSecurityException,
          nRequestTimedOutException, nUnexpectedResponseException, nChannelNotFoundException,
          nIllegalArgumentException;
}
