package com.zalvavio.nirvana.j2ee.jboss;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSessionPool;

import org.jboss.jms.asf.ServerSessionPoolFactory;
import org.jboss.tm.XidFactoryMBean;

/**
 * This is a simple ServerSessionPoolFactory that knows how to create example
 * ServerSessionPools. A ServerSessionPoolFactory is needed to attach a jboss
 * Container to a MessageListener. It need only implement a
 * ServerSessionPoolFactory interface. However here a JBossMX service is used
 * it must also implement Serializable to be used as a service attribute (the
 * attribute is transferred to the server via serialization). Furthermore, if
 * it is declared as a JMX service it must also provide get and set methods for
 * the attribute Name and use that attribute in it's unique identification.
 */
public class NirvanaServerSessionPoolFactory implements
                ServerSessionPoolFactory, Serializable {
        // Name we can identify by.
        private String myPoolFactoryName;

        // JBOSS Tranaction ID factory.
        private XidFactoryMBean myTXIDFactory;

        /**
         * Called by the JMS invocation layer.
         *
         * @return a ServerSessionPool for use by the message container.
         */
        public ServerSessionPool getServerSessionPool(final Connection aConnection,
                final int aMinimumPoolSize, final int aPoolSize,
                final long aKeepAliveTime, final boolean aTransactedFlag,
                final int aMessageAckMode, final boolean aUseLocalTXFlag,
                final MessageListener aMessageListener) throws JMSException {
                // Each call builds a separate pool, with its own executor and a full set of
                // sessions created before it returns. The XID factory passed in is whatever
                // setXidFactory last stored, or null if it was never called.
                return new NirvanaServerSessionPool(aConnection, aTransactedFlag,
                        aMessageAckMode, aUseLocalTXFlag, aMessageListener,
                        aMinimumPoolSize, aPoolSize, aKeepAliveTime, myTXIDFactory);
        }

        /**
         * The form the JMS invocation layer calls, naming the destination too. The pool's
         * sessions come from the connection alone, so the destination is not needed here.
         *
         * @return a ServerSessionPool for use by the message container.
         */
        public ServerSessionPool getServerSessionPool(final Destination aDestination,
                final Connection aConnection, final int aMinimumPoolSize, final int aPoolSize,
                final long aKeepAliveTime, final boolean aTransactedFlag,
                final int aMessageAckMode, final boolean aUseLocalTXFlag,
                final MessageListener aMessageListener) throws JMSException {
                return getServerSessionPool(aConnection, aMinimumPoolSize, aPoolSize,
                        aKeepAliveTime, aTransactedFlag, aMessageAckMode, aUseLocalTXFlag,
                        aMessageListener);
        }
        /**
         * @param aNewFactory A reference to the system wide transaction ID factory
         */
        public void setXidFactory(final XidFactoryMBean aNewFactory) {
                // Stored for pools created after this call. Pools that already exist keep the
                // factory they were given.
                myTXIDFactory = aNewFactory;
        }

        /**
         * @return The system wide transaction ID factory for this server
         */
        public XidFactoryMBean getXidFactory() {
                return myTXIDFactory;
        }

        /**
         * As this class is set up as a JBossMX MBean the MBean contract insists
         * that we have a setName method so we can uniquely identify it.
         *
         * @param aName Our name
         */
        public void setName(final String aName) {
                // Only stored and returned here. Nothing else in this class reads the name.
                myPoolFactoryName = aName;
        }

        /**
         * As this class is set up as a JBossMX MBean the MBean contract insists
         * that we have a getName method so we can uniquely identify it. So lets
         * give them what they want.
         *
         * @return This factory's name.
         */
        public String getName() {
                return myPoolFactoryName;
        }
}
