package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Implementation of the javax.jms.TopicPublisher interface.
 */
public class TopicPublisherImpl extends MessageProducerImpl implements TopicPublisher
{
    private nChannel channel = null;

    /**
     * Constructor
     * 
     * @param s
     *            - the session
     */
    TopicPublisherImpl(SessionImpl s)
    {
        super(s);
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
    }

    /**
     * Constructor
     * 
     * @param s
     *            - the session
     * @param topic
     *            - the topic
     * @throws javax.jms.JMSException
     */
    TopicPublisherImpl(SessionImpl s, TopicImpl topic) throws javax.jms.JMSException
    {
        super(s, topic);
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
        // The topic must already be bound to a channel.
        if (topic.chan == null)
        {
            throw new InvalidDestinationException("Topic's channel must not be null");
        }
        channel = topic.chan;
        // If the topic's name matches the channel name, the helper binds straight to that channel.
        // Otherwise the channel is looked up by topic name, using the same type code as
        // TemporaryTopicImpl.delete.
        if (topic.toString().equals(channel.getName()))
        {
            boundhelper = new ChannelHelper(channel);
        }
        else
        {
            try
            {
                nChannelAttributes cha = new nChannelAttributes(topic.getTopicName(), 0, 0L, nChannelAttributes.MIXED_TYPE);
                boundhelper = new ChannelHelper(mySession.myCon.getNSession().findChannel(cha));
            }
            catch (javax.jms.JMSException e)
            {
                // JMSExceptions pass through unchanged. Other exceptions are wrapped, with the
                // cause linked.
                throw e;
            }
            catch (Exception e)
            {
                javax.jms.JMSException jex = new javax.jms.JMSException(e.toString());
                jex.setLinkedException(e);
                e.fillInStackTrace();
                throw jex;
            }
        }
    }

    /**
     * Gets the topic for this TopicPublisher.
     * 
     * @return this publisher's topic
     * @throws javax.jms.JMSException
     */
    public Topic getTopic() throws javax.jms.JMSException
    {
        // Throws if this publisher has no destination. The cast assumes that destination is a
        // Topic.
        if (myDest == null)
        {
            throw new javax.jms.JMSException("TopicPublisher: Topic not set");
        }

        return (Topic) myDest;
    }

    /**
     * Publish a message to the topic of this publisher.
     * 
     * @param msg
     *            - the message to publish
     * @throws javax.jms.JMSException
     * @throws InvalidDestinationException
     * @throws MessageFormatException
     */
    public void publish(Message msg) throws javax.jms.JMSException, InvalidDestinationException, MessageFormatException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".publish()");
        }
        // All publish overloads only trace and delegate to the matching send in
        // MessageProducerImpl, which does the validation.
        super.send(msg);
    }

    /**
     * Publish a message to the topic of this publisher.
     * 
     * @param msg
     *            - the message to publish
     * @param deliveryMode
     *            - the delivery mode
     * @param priority
     *            - the JMS priority
     * @param timeToLive
     *            - the expiration time
     * @throws javax.jms.JMSException
     * @throws InvalidDestinationException
     * @throws MessageFormatException
     */
    public void publish(Message msg, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException, InvalidDestinationException, MessageFormatException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".publish()");
        }
        super.send(msg, deliveryMode, priority, timeToLive);
    }

    /**
     * Publish a message to a specific topic.
     * 
     * @param topic
     *            - the topic to publish to
     * @param message
     *            - the message to publish
     * @throws javax.jms.JMSException
     * @throws InvalidDestinationException
     * @throws MessageFormatException
     */
    public void publish(Topic topic, Message message) throws javax.jms.JMSException, InvalidDestinationException, MessageFormatException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".publish()");
        }
        super.send(topic, message);
    }

    /**
     * Publish a message to a specific topic.
     * 
     * @param topic
     *            - the topic to publish to
     * @param message
     *            - the message to publish
     * @param deliveryMode
     *            - the delivery mode
     * @param priority
     *            - the JMS priority
     * @param timeToLive
     *            - the expiration time
     * @throws javax.jms.JMSException
     * @throws InvalidDestinationException
     * @throws MessageFormatException
     */
    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException, InvalidDestinationException,
            MessageFormatException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".publish()");
        }
        super.send(topic, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Publish a batch of messages to the topic of this publisher.
     * 
     * @param message
     *            - the messages to send
     * @throws javax.jms.JMSException
     */
    public void publish(Message[] message) throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".publish()");
        }
        // Batch form: the whole array goes to send in one call.
        super.send(message);

    }

    /**
     * Publish a batch of messages to the topic of this publisher.
     * 
     * @param message
     *            - the messages to send
     * @param deliveryMode
     *            - the delivery mode
     * @param priority
     *            - the JMS priority
     * @param timeToLive
     *            - the expiration time
     * @throws javax.jms.JMSException
     */
    public void publish(Message[] message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".publish()");
        }
        super.send(message, deliveryMode, priority, timeToLive);
    }

    /**
     * Publish a batch of messages to a specific topic.
     * 
     * @param topic
     *            - the topic to send to
     * @param message
     *            - the messages to send
     * @throws javax.jms.JMSException
     */
    public void publish(Topic topic, Message[] message) throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".publish()");
        }
        super.send(topic, message);
    }

    /**
     * Publish a batch of messages to a specific topic.
     * 
     * @param topic
     *            - the topic to send to
     * @param message
     *            - the messages to send
     * @param deliveryMode
     *            - the delivery mode
     * @param priority
     *            - the JMS priority
     * @param timeToLive
     *            - the expiration time
     * @throws javax.jms.JMSException
     */
    public void publish(Topic topic, Message[] message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".publish()");
        }
        super.send(topic, message, deliveryMode, priority, timeToLive);
    }

    @Override
    public Destination getDestination() throws javax.jms.JMSException
    {
        // A destination set on the producer takes precedence over the channel.
        Destination d = super.getDestination();
        if (d != null)
        {
            return d;
        }

        // Falls back to a new TopicImpl named after the channel, which converts '.' to '/'.
        // Returns null once cleanup has cleared the channel.
        if (channel != null)
            return new TopicImpl(channel.getName());
        else
            return null;
    }

    @Override
    synchronized void cleanupTX()
    {
        super.cleanupTX();
        // Clearing the channel stops getDestination from falling back to it.
        channel = null;
    }

    /**
     * Cleans up the TopicPublisher
     */
    @Override
    protected synchronized void cleanup()
    {
        super.cleanup();
        // Same as cleanupTX: after this, getDestination can only return the producer's own
        // destination.
        channel = null;
    }
}
