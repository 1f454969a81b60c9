/*
 * Delivers queue events asynchronously by subscribing a wrapper listener on the queue's channel;
 * each event reaches the receivedEvent hook before the caller's listener sees it. Construction
 * fails with nIllegalArgumentException, or keeps an nSecurityException as it is, when the context
 * has no listener or subscribing fails. With the silent flag, an "already subscribed" failure is
 * handled by removing the old subscription, pausing, and subscribing the same wrapper again. close
 * removes the wrapper from the channel, while closeLocally only sets a flag and leaves the
 * subscription in place.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.fLogger;

public class nQueueAsyncReader extends nQueueReader
{
    /**
     * The object actually registered on the channel; close removes this same instance, so it must
     * stay assigned for the reader's lifetime.
     */
    protected eventConsumerWrapper conWrapper;
    
    protected nQueueAsyncReader(nQueue queue, nQueueReaderContext ctx) throws nIllegalArgumentException, nSecurityException
    {
        this(queue,ctx,false);
    }
    
    protected nQueueAsyncReader(nQueue queue, nQueueReaderContext ctx, boolean silent) throws nIllegalArgumentException, nSecurityException
    {
        super(queue,ctx);
        // Checked before any subscription is made because the wrapper forwards every event to this
        // listener and would fail on the first delivery without one.
        if (ctx.getListener() == null) throw new nIllegalArgumentException("Must supply an Event Listener");
        try
        {
            conWrapper = new eventConsumerWrapper(ctx.getListener());
            // Window, selector, validator, priority and infinite-window settings all come from the
            // context, so later changes to the context do not affect an existing subscription.
            queue.myChannel.addSubscriber(conWrapper,
                            ctx.getSelector(),
                            ctx.getWindow(),
                            ctx.getValidator(),
                            false,
                            ctx.canMaintainPriority(),
                            ctx.isInfiniteWindow());
        }
        catch (nChannelAlreadySubscribedException e)
        {
            // Only when silent is true is an existing subscription replaced; otherwise the clash
            // is fatal to construction.
            if (silent == true)
            {
                fLogger.log.report(fLogger.sWarning,"Removing and adding subscriber for queue reader - " + e);
                try
                {
                    // The old subscription is removed and, after a half-second pause, the already
                    // built wrapper is subscribed again with the same settings.
                    queue.myChannel.removeSubscriber(ctx.getListener());
                    Thread.sleep(500);
                    queue.myChannel.addSubscriber(
                        conWrapper,
                        ctx.getSelector(),
                        ctx.getWindow(),
                        ctx.getValidator(),
                        false,
                        ctx.canMaintainPriority(),
                        ctx.isInfiniteWindow());
                    fLogger.log.report(fLogger.sWarning,"Successfully removed and added subscriber for queue reader");
                }
                catch (Exception ex)
                {
                    // Failures while replacing are logged and make construction fail.
                    if (ex instanceof nSessionNotConnectedException || ex instanceof nRequestTimedOutException)
                    {
                        fLogger.log.report(fLogger.sWarning,"nQueueAsyncReader failed to handle nChannelAlreadySubscribedException - " + ex);
                    }
                    else
                    {
                        fLogger.log.report(fLogger.sWarning,ex);
                    }
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again before construction fails.
                    if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                    // Security failures keep their type for the caller; every other failure is
                    // reported as nIllegalArgumentException.
                    if (ex instanceof nSecurityException) throw (nSecurityException)ex;
                    throw new nIllegalArgumentException("nQueueAsyncReader failed to initialise - " + ex);
                }
            }
            else
            {
                // Without silent, the already-subscribed condition is logged in full and surfaces
                // as nIllegalArgumentException.
                fLogger.log.report(fLogger.sWarning,e);
                throw new nIllegalArgumentException(e.toString());
            }
        }
        catch (Exception e)
        {
            // Disconnects and timeouts are logged as a short message, other failures with the full
            // exception.
            if (e instanceof nSessionNotConnectedException || e instanceof nRequestTimedOutException)
            {
                fLogger.log.report(fLogger.sWarning,"nQueueAsyncReader failed to initialise - " + e);
            }
            else
            {
                fLogger.log.report(fLogger.sWarning,e);
            }
            if (e instanceof nSecurityException)
            {
                throw (nSecurityException)e;
            }
            else
            {
                throw new nIllegalArgumentException("nQueueAsyncReader failed to initialise - " + e);
            }
        }
    }
      
    protected final void close() throws nUnexpectedResponseException , nSessionPausedException , nSessionNotConnectedException , nRequestTimedOutException
    {
        // The flag is set before the channel call, so testClosed rejects further calls even if
        // removeSubscriber throws; in that case eventsConsumed keeps its old value.
        isClosed=true;
        myQueue.myChannel.removeSubscriber(conWrapper);
        eventsConsumed = false;
    }
    
    protected final void closeLocally() throws nUnexpectedResponseException , nSessionNotConnectedException , nRequestTimedOutException
    {
        // Only the local flag changes; because testClosed returns early when isClosedLocal is set,
        // calls are no longer rejected after this.
        isClosedLocal=true;
    }
    
    /**
     * Adapts the caller's listener to the signed-listener interface the channel subscription
     * takes, calling receivedEvent before forwarding each event.
     */
    private class eventConsumerWrapper implements nSignedEventListener
    {
        private nEventListener listener;
        
        public eventConsumerWrapper(nEventListener l)
        {
            this.listener=l;
        }

        public void go(nConsumeEvent e)
        {
            // Only this unsigned path sets eventsConsumed; the signed and error paths leave it
            // unchanged.
            eventsConsumed = true;
            receivedEvent(e);
            listener.go(e);
        }

        public void go(nConsumeEvent e, Object signature)
        {
            receivedEvent(e);
            // A signed listener receives the signature too; a plain listener gets only the event.
            if (listener instanceof nSignedEventListener)
            {
                ((nSignedEventListener)listener).go(e,signature);
            }
            else
            {
                listener.go(e);
            }
        }

        public void error(nConsumeEvent e, byte[] signaturebuffer, Exception ex)
        {
            receivedEvent(e);
            if (listener instanceof nSignedEventListener)
            {
                ((nSignedEventListener)listener).error(e, signaturebuffer, ex);
            }
            else
            {
                // A plain listener gets the failed event through an ordinary go call, so the
                // exception and signature buffer are dropped.
                listener.go(e);
            }            
        }
    }

    /**
     * Empty here; called on the delivering thread for every event before the listener.
     */
    protected void receivedEvent(nConsumeEvent event) {/* Interested sub-classes may override*/}
}
