package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueTransactionReader;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionException;
import com.zalvavio.nirvana.client.nTransactionFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Observable;

/**
 * <p>
 * Description : This class implements a nSharedService. This class allows one to
 * communicate Point to Point with another shared service on a remote machine.
 * When derived from, one should implement the handleEvent method which is
 * receive notifications from the remote service
 * </p>
 *
 */
@Deprecated
public abstract class nService extends Observable {
  private boolean ownSession;

  private nServiceInfo myServiceInfo;

  protected nSession mySession;

  private nServerService myServer;

  /**
   * Guards myFirstEID and myLastEID.
   */
  private final Object myMessageNotify = new Object();

  private nService myOutOfBandService = null;

  private String mySelector;

  private boolean isClient;

  /**
   * Receiver acknowledges after this many buffer events.
   */
  private final int myRxWindowSize = 20;

  protected boolean isOpen = true;

  protected boolean closeWait = false;

  private boolean isPaused = false;

  private final fCircularBuffer myRecoveryStore = new fCircularBuffer(50, false,
      true);

  private nConsumeEvent myLastEvent;

  private final nServiceWorker myWorker;

  private TimeOut myTimeOutManager;

  public final nServiceInfo getServiceInfo() {
    return myServiceInfo;
  }

  protected final void setServiceInfo(final nServiceInfo serviceInfo) {
    myServiceInfo = serviceInfo;
  }

  private nServiceStateListener myStateListener = null;

  private boolean OnLine = true;

  /**
   * Events waiting to be sent in order, guarded by myRecoveryStore.
   */
  private Queue myTempQueue = new Queue();

  private Resender myResender = null;

  private boolean hasAddedReconnect = false;

  /**
   * User has to manually close a shared service
   *
   * @exception IOException
   *              Unable to complete close due to network failure
   *
   */
  public void close() throws IOException {
    // Repeated calls return at once.
    if (!isOpen) {
      return;
    }

    isOpen = false;

    if (myStateListener != null) {
      myStateListener.disconnected(this);
    }

    isPaused = false;
    getServiceInfo().delService(this);

    boolean strageServiceClose = true;
    myWorker.close();
    synchronized (myRecoveryStore) {
      // wake up any threads waiting on close
      myRecoveryStore.notifyAll();
    }

    // With the session down no close command can be delivered, so only local resources are
    // released.
    if (!mySession.isConnected()) {
      strageServiceClose = false;
      shutdown();
    }

    if (strageServiceClose) {
      nEventProperties p = createProperties();
      // close command
      p.put("nrvP2P.cmd", 200);

      nConsumeEvent ev = new nConsumeEvent(p, new byte[1]);
      ev.setAttributes(myAttributes);

      closeWait = true;

      try {
        final nTransactionAttributes ta = new nTransactionAttributes(myQueue);
        // The shutdown event needs to be realised as soon as possible
        ta.setTTL(100);
        final nTransaction tx = nTransactionFactory.create(ta);
        tx.push(ev);
        tx.commit();
      } catch (nChannelNotFoundException nfe) {
        // nop
      } catch (final Exception ex) {
        fLogger.println(fLogger.sFailure, ex);
      }

      try {
        // not the owner of the session we need to tell the middleware
        // that we are out of this session
        shutdown();
        if (ownSession) {
          nSessionFactory.close(mySession);
        }
      } catch (Exception ex) {
        // ABSORB
      }
    }

    // Note we have Changed
    setChanged();
    notifyObservers();
  }

  /**
   * Has the user closed this shared service ?
   *
   * @return Service has been disconnected by the user
   */
  public final boolean isClosed() {
    return !isOpen;
  }

  /**
   * Register a startus handle with this Shared service
   *
   * @param aStateHandler
   *          state listener handler
   */
  public void setStateListener(final nServiceStateListener aStateHandler) {
    myStateListener = aStateHandler;
  }

  /**
   * get the state listener handler
   *
   * @return state listener handler
   */
  public nServiceStateListener getStateListener() {
    return myStateListener;
  }

  private nQueue myQueue;

  private nQueueReader myReader;

  private long myId;

  /**
   * -1 until the remote id is learned from a connect acknowledge or the selector.
   */
  private long myRemoteId = -1;

  private long myLastAckTxSequenceNo = 0;

  private long myTxSequenceNo = 0;

  private long myLastAckRxSequenceNo = 0;

  /**
   * -1 means nothing received yet, so sequence 0 is expected next.
   */
  private long myRxSequenceNo = -1;

  private long myLastReTXId = -1;

  private long myFirstEID = -1;

  private long myLastEID = -1;

  /**
   * -1 means no connect accepted yet. The value is otherwise positive.
   */
  private int myConnId = -1;

  /**
   * Initialise this shared service with a server session
   *
   * @param aInfo
   *          service information class
   * @param isClient
   *          are we setup to consume or produce events
   * @param nSessionName
   *          Session name that shows up in the Enterprise Manager
   * @param transacted
   *          This services uses ACL queues internally
   * @exception IOException
   *              Thrown if the shared service remote end cannot be connected
   *              to
   * @exception nBaseClientException
   *              Thrown if something unrecoverable happens whilst talking to
   *              Entepise Server
   */
  final void init(final nServiceInfo aInfo, final boolean isClient,
      final String nSessionName, boolean transacted) throws IOException,
      nBaseClientException {
    if (aInfo == null) {
      throw new nIllegalArgumentException("Service Info can not be null");
    }
    this.transacted = transacted;
    this.isClient = isClient;
    myServiceInfo = aInfo;

    // A server-side service always uses the server's session and never owns it.
    if (!this.isClient) {
      ownSession = false;
    }

    try {
      if (ownSession) {
        mySession = nSessionFactory.create(aInfo.getSessionAttrib(), myWorker,
            nSessionName);
        mySession.init();
      } else if (!hasAddedReconnect) {
        hasAddedReconnect = true;
        mySession.addReconnectHandler(myWorker);
      }
    } catch (Exception ee) {
      try {
        if (ownSession) {
          nSessionFactory.close(mySession);
        }
      } catch (Exception ex) {
        // ABSORB
      }
      throw new IOException(ee.getMessage());
    }

    if (ownSession) {
      mySession.enableThreading();
    }

    myTimeOutManager = new TimeOut(this);
    myAttributes = createHeader();
    channelConnection();
  }

  protected final void channelConnection() throws nBaseClientException,
      IOException {
    final String myChannel = "/-p2p/services/"
        + myServiceInfo.getName();
    final nChannelAttributes nC = new nChannelAttributes(myChannel, 0, 0L,
        4);

    try {
      myQueue = mySession.findQueue(nC);
      // The id of a fresh transaction serves as this end's id. Its upper 32 bits are the connId.
      myId = getSessionId();
    } catch (Exception ee) {
      if (ownSession) {
        nSessionFactory.close(mySession);
      }
      throw new IOException(ee.getMessage());
    }

    // Receives unaddressed events and events addressed to this end's id.
    mySelector = "nrvP2P.id is NULL OR nrvP2P.id = " + myId;
    myRemoteId = -1;

    if (isClient) {
      try {
        if (myReader != null) {
          nQueue.destroyReader(myReader);
        }
        // The reader is created before waiting so the acknowledge can be delivered to go.
        if (transacted) {
          myReader = myQueue.createAsyncTransactionalReaderPrevious(
              new nQueueReaderContext(myWorker, mySelector));
        } else {
          myReader = myQueue.createAsyncReaderPrevious(
              new nQueueReaderContext(myWorker, mySelector));
        }
      } catch (Exception ee) {
        if (ownSession) {
          nSessionFactory.close(mySession);
        }
        throw new IOException(ee.getMessage());
      }
      // Blocks for up to EVENTWAIT until the connect acknowledge (99) sets myRemoteId. Without it
      // the reader and any owned session are released and init fails.
      synchronized (myRecoveryStore) {
        if (myRemoteId == -1) {
          try {
            myRecoveryStore.wait(nConstants.getEVENTWAIT());
          } catch (Exception ie) {
            // ABSORB
          }
        }
        if (myRemoteId == -1) {
          try {
            if (isClient) {
              nQueue.destroyReader(myReader);
            }
            if (ownSession) {
              nSessionFactory.close(mySession);
            }
          } catch (Exception ex) {
            // ABSORB
          }
          throw new IOException("Unable to establish remote link");
        }
        nEventProperties p = createProperties();
        // connect command
        p.put("nrvP2P.cmd", 2);
        p.put("nrvP2P.remoteId", myId);
        // connId is the upper 32 bits of this end's id. A positive value means a first connect.
        p.put("nrvP2P.connId", (int) (myId >> 32));

        nConsumeEvent ev = new nConsumeEvent(p, new byte[0]);
        ev.setAttributes(myAttributes);

        try {
          final nTransactionAttributes ta = new nTransactionAttributes(myQueue);
          ta.setTTL(100);
          final nTransaction tx = nTransactionFactory.create(ta);
          tx.push(ev);
          tx.commit();
        } catch (Exception ee) {
          if (isClient) {
            nQueue.destroyReader(myReader);
          }
          if (ownSession) {
            nSessionFactory.close(mySession);
          }
          throw new IOException(ee.getMessage());
        }
        // Nothing is sent before the peer's connect (case 2 in go) restarts the sequence counters
        // of both ends; an event sent earlier would reuse a sequence number after the restart.
        if (myConnId == -1) {
          try {
            myRecoveryStore.wait(nConstants.getEVENTWAIT());
          } catch (Exception ie) {
            // ABSORB
          }
        }
      }
    } else {
      if (myServer != null) {
        myServer.updateServiceList(this);
      }
      // The server side learns the client id from the selector of the service info, not from a
      // handshake.
      myRemoteId = parseRemoteId(myServiceInfo.getSelector());

      nEventProperties p = createProperties();
      // connect acknowledge command
      p.put("nrvP2P.cmd", 99);
      p.put("nrvP2P.remoteId", myId);

      nConsumeEvent ev = new nConsumeEvent(p, new byte[1]);
      ev.setAttributes(myAttributes);

      try {
        final nTransactionAttributes ta = new nTransactionAttributes(myQueue);
        ta.setTTL(100);
        final nTransaction tx = nTransactionFactory.create(ta);
        tx.push(ev);
        tx.commit();
      } catch (Exception ee) {
        if (ownSession) {
          nSessionFactory.close(mySession);
        }
        throw new IOException(ee.getMessage());
      }
    }
  }

  /**
   * The transaction is created only for its id and is never pushed or committed.
   */
  final long getSessionId() throws nTransactionException {
    final nTransaction tx = nTransactionFactory
        .create(new nTransactionAttributes(myQueue));
    return tx.getTXID();
  }

  /**
   * Initialise this shared service with a server session
   *
   * @param aInfo
   *          service information class
   * @param aServer
   *          the server providing the session to use
   * @param nSessionName
   *          Session name that shows up in the Enterprise Manager
   * @param transacted
   *          This services uses ACL queues internally
   * @exception IOException
   *              Thrown if the shared service remote end cannot be connected
   *              to
   * @exception nBaseClientException
   *              Thrown if something unrecoverable happens whilst talking to
   *              Entepise Server
   */
  @SuppressWarnings("deprecation")
  final void init(final nServiceInfo aInfo, final nServerService aServer,
      final String nSessionName, boolean transacted)
      throws IOException, nBaseClientException {
    myServer = aServer;
    mySession = aServer.mySession;
    init(aInfo, false, nSessionName, transacted);
  }

  protected nService() {
    myWorker = new nServiceWorker(this);
    ownSession = true;
  }

  /**
   * Create this based on an existing session. This is designed for use by the
   * server side
   *
   * @param aSession
   *          nSession nWorker
   */
  @SuppressWarnings("deprecation")
  protected nService(final nSession aSession) {
    this();
    mySession = aSession;
    if (!hasAddedReconnect) {
      hasAddedReconnect = true;
      mySession.addReconnectHandler(myWorker);
    }
    ownSession = false;
  }

  /**
   * Releases the reader, the session or its reconnect handler and any out of
   * band service
   */
  final void shutdown() throws IOException {
    try {
      if (isClient) {
        nQueue.destroyReader(myReader);
      }
    } catch (Exception ex) {
      // ABSORB
    }

    try {
      if (ownSession) {
        nSessionFactory.close(mySession);
      } else {
        mySession.removeReconnectHandler(myWorker);
      }
    } catch (Exception e) {
      // ABSORB
    }

    if (myServer != null) {
      myServer.close(this);
    }

    if (myOutOfBandService != null) {
      myOutOfBandService.close();
    }

    isOpen = false;
    synchronized (myRecoveryStore) {
      // wake up any threads waiting on close
      myRecoveryStore.notifyAll();
    }
    myWorker.close();
  }

  @SuppressWarnings("deprecation")
  final synchronized void setOOBHandler(final nService aOOBHandler) {
    if (myOutOfBandService == null) {
      myOutOfBandService = aOOBHandler;
    }
  }

  final synchronized nService getOOBHandler() {
    return myOutOfBandService;
  }

  final long getId() {
    return myId;
  }

  final long getRemoteId() {
    return myRemoteId;
  }

  /**
   * Inner handler for sending data over this shared service
   *
   * @param aBuf
   *          buffer to send
   * @exception IOException
   *              Thrown if shared service remote end has disconnected
   */
  final void sendBuffer(final byte[] aBuf) throws IOException {
    nEventProperties p = createProperties();
    // buffer data command
    p.put("nrvP2P.cmd", 199);

    nConsumeEvent ev = new nConsumeEvent(p, aBuf);
    ev.setAttributes(myAttributes);

    sendEvent(ev);
  }

  /**
   * Inner handler for sending data over this shared service
   *
   * @param aEvent
   *          event to send
   * @exception IOException
   *              Thrown if shared service remote end has disconnected
   */
  final void sendEvent(final nConsumeEvent aEvent) throws IOException {
    if (!isOpen) {
      throw new IOException("Service has been closed");
    }
    synchronized (myRecoveryStore) {
      // While anything is queued, new events go behind it so none overtakes an earlier one. While
      // paused, everything queues until reconnected resumes sending.
      if (myTempQueue.size() != 0 || (isPaused && isOpen)) {
        myTempQueue.put(aEvent);
        if (!isPaused && isOpen) {
          if (myResender == null) {
            myResender = new Resender();
            fThreadPool.getCommonThreadPool().addTask(myResender);
          }
        }
        return;
      }
      // myTempQueue is always empty when socket needs to send events
      try {
        actualSend(aEvent);
      } catch (Exception e) {
        // A failed send is parked at the tail. The Resender retries it once the session is
        // connected and the service is not paused.
        myTempQueue.put(aEvent);
        if (!isPaused && isOpen) {
          if (myResender == null) {
            myResender = new Resender();
            fThreadPool.getCommonThreadPool().addTask(myResender);
          }
        }
      }
    }
  }

  private void actualSend(nConsumeEvent aEvent) throws Exception {
    handleWindow(aEvent);
    myQueue.push(aEvent);
  }

  /**
   * Sends at most one queued event per execute. reQueue keeps the task running while events remain
   * and the service is open and not paused. It clears myResender when the queue empties or the
   * service pauses, so the next send can start a new task.
   */
  private final class Resender implements fTask {
    @Override
    public void execute() {
      if (mySession.isConnected()) {
        synchronized (myRecoveryStore) {
          if (myTempQueue.size() != 0 && !isPaused) {
            if (!isOpen) {
              return;
            }
            nConsumeEvent ev = null;
            synchronized (myRecoveryStore) {
              ev = (nConsumeEvent) myTempQueue.top();
            }
            try {
              actualSend(ev);
              // Pops only after a successful send, so a failed event stays at the head and order
              // is kept.
              myTempQueue.pop();
            } catch (Exception e) {
              fLogger.println(fLogger.sFailure, "Failed to send event in resender task ");
              fLogger.println(fLogger.sFailure, e);
              try {
                // Releases the lock for up to 100 ms so acknowledges can free window space before
                // the next try.
                myRecoveryStore.wait(100);
              } catch (Exception e1) {
              }
            }
          }
        }
      }else{
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
    }

    @Override
    public boolean reQueue() {
      synchronized (myRecoveryStore) {
        if (myTempQueue.size() == 0 || isPaused) {
          myResender = null;
          return false;
        }
      }
      if (isOpen) {
        return true;
      }
      return false;
    }
  }

  protected abstract void handleEvent(nConsumeEvent aEvent);

  /**
   * All sequence state returns to its initial values before the channel is joined again. On a
   * client the join blocks for the remote acknowledge.
   */
  final void resetForNewRealm() {
    try {
      nQueue.destroyReader(myReader);
    } catch (Exception ex) {
    }

    myQueue = null;
    myId = 0;
    myRemoteId = -1;
    myLastAckTxSequenceNo = 0;
    myTxSequenceNo = 0;
    myLastAckRxSequenceNo = 0;
    myRxSequenceNo = -1;
    myLastReTXId = -1;
    myFirstEID = -1;
    myLastEID = -1;
    myConnId = -1;

    try {
      channelConnection();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Sub class maintenance method for handling disconnected events
   *
   * @param aSession
   *          session that was disconnected
   */
  final void disconnected(nSession aSession) {
    // Pausing makes sendEvent queue events. Clearing myConnId lets the peer's next connect be
    // accepted with any non-zero id.
    try {
      synchronized (myRecoveryStore) {
        OnLine = false;
        isPaused = true;
        myConnId = -1;
      }
    } catch (Exception e) {
    }
    if (myStateListener != null) {
      myStateListener.disconnected(this);
    }
  }

  /**
   * Sub class maintenance method for handling reconnects
   *
   * @param aSession
   *          session that was reconnected
   */
  final void reconnected(final nSession aSession) {
    // Ignored unless the queue's session is connected again.
    if (!myQueue.getSession().isConnected()) {
      return;
    }
    try {
      fLogger.println(fLogger.sFailure, "Reconnected to server " +
          aSession.getSubjectObject().getUser() + " " + getServiceInfo().getName());
    } catch (Exception e) {
      fLogger.println(fLogger.sFailure, "Reconnected to server " + aSession.toString() +
          getServiceInfo().getName());
    }

    nEventProperties p = createProperties();
    // retransmit command
    p.put("nrvP2P.cmd", 400);
    p.put("nrvP2P.seq", -2L);

    nConsumeEvent ev = new nConsumeEvent(p, new byte[0]);
    ev.setAttributes(myAttributes);

    nEventProperties p2 = createProperties();
    // connect command
    p2.put("nrvP2P.cmd", 2);
    p2.put("nrvP2P.remoteId", myId);
    // The cast binds before the multiply, so this is minus the upper 32 bits of myId. The negative
    // marks a reconnect, not a first connect.
    p2.put("nrvP2P.connId", (int) (myId >> 32) * -1);

    nConsumeEvent ev2 = new nConsumeEvent(p2, new byte[0]);
    ev2.setAttributes(myAttributes);
    // On success i is set to 10, ending the loop. Each failure advances i by two (catch and loop),
    // so sending is tried at i 0, 2 and 4.
    for (int i = 0; i < 5; i++) {
      try {
        myQueue.push(ev2);
        myQueue.push(ev);
        // ack all pending messages past remote seq no
        handleAck();
        i = 10;
      } catch (Exception ee) {
        fLogger.println(fLogger.sAudit, "Retry count = " + i);
        fLogger.println(fLogger.sAudit, ee);
        i++;
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          fLogger.println(fLogger.sFatal, e);
        }
      }
    }
    synchronized (myRecoveryStore) {
      // Resumes sending and wakes any sender waiting in handleWindow. It also starts a Resender
      // for events queued while paused.
      isPaused = false;
      myRecoveryStore.notifyAll();
      if (myResender == null) {
        myResender = new Resender();
        fThreadPool.getCommonThreadPool().addTask(myResender);
      }
    }
  }

  private void handleAck() {
    try {
      boolean sent = false;
      while (!sent) {
        // Retries every 100 ms until published, the session disconnects or the channel is gone.
        if (!mySession.isConnected()) {
          return;
        }
        try {
          nEventProperties p = createProperties();
          // acknowledge command
          p.put("nrvP2P.cmd", 15);
          p.put("nrvP2P.seq", myRxSequenceNo);
          nConsumeEvent ev = new nConsumeEvent(p, new byte[0]);
          ev.setAttributes(myAttributes);
          final nTransactionAttributes ta = new nTransactionAttributes(myQueue);
          ta.setTTL(100);
          final nTransaction tx = nTransactionFactory.create(ta);
          tx.publish(ev);
          tx.commit();
          sent = true;
        } catch (nChannelNotFoundException cnfe) {
          return;
        } catch (Exception ee) {
          // wait async
          Thread.sleep(100);
        }
      }
    } catch (Throwable ee) {
      fLogger.println(fLogger.sFailure, ee);
    }
  }

  final void go(final nConsumeEvent aEvent) {
    try {
      final nEventProperties p = aEvent.getProperties();
      if (p == null) {
        return;
      }
      // createProperties stamps nrvP2P.id with the remote id, so anything carrying that id was
      // sent by this end. The shared queue hands it back to us.
      if (p.getLong("nrvP2P.id") == myRemoteId) {
        // we just read our own event
        return;
      }
      switch (p.getInt("nrvP2P.cmd")) {
      // connect
      case 2: {
        // A connect always restarts the receive counter. The send counter restarts only with an
        // accepted connect, whose answer makes the peer restart its receive counter; the peer's
        // connect back to that answer is not accepted, and restarting it then would reuse the
        // sequence numbers of events sent in between (a naming service's list, sent on accept),
        // so the peer would drop the rest as duplicates. The restart and the answer are done
        // under the lock sendEvent holds, so an event sent meanwhile goes wholly before or after.
        myRxSequenceNo = -1;
        final int connId = aEvent.getProperties().getInt(
            "nrvP2P.connId");
        // Accepts a connect only when none has been accepted yet (and connId is non-zero), or when
        // it is the negated id of the current link. For example, with myConnId 5 a reconnect
        // carrying -5 is accepted, but a second fresh connect carrying 5 is not.
        if ((connId != 0 && myConnId == -1) || myConnId == (-1 * connId)) {
          synchronized (myRecoveryStore) {
            myTxSequenceNo = 0;
            if (connId < 0) {
              myConnId = -1 * connId;
            } else {
              myConnId = connId;
            }
            final nEventProperties p2 = createProperties();
            p2.put("nrvP2P.cmd", 2);
            // The reply always carries our own positive connId. That lets the peer set its
            // myConnId when it has none.
            p2.put("nrvP2P.connId", (int) (myId >> 32));
            final nConsumeEvent ev = new nConsumeEvent(p2, new byte[1]);
            ev.setAttributes(myAttributes);
            try {
              myQueue.push(ev);
            } catch (Exception e) {
              e.printStackTrace();
            }
            myRecoveryStore.notifyAll();
          }
        }

        if (!OnLine) {
          OnLine = true;
          if (myStateListener != null) {
            myStateListener.reconnected(this);
          }
        }
      }
        break;
      // acknowledge
      case 15:
        myLastAckTxSequenceNo = p.getLong("nrvP2P.seq");
        synchronized (myRecoveryStore) {
          handleUserAck(myLastAckTxSequenceNo);
          // Frees one sender blocked in handleWindow.
          myRecoveryStore.notify();
        }
        break;
      // connect acknowledge
      case 99:
        // The first connect acknowledge fixes the remote id. A different id later means the peer
        // restarted, so the sequence state is reset. notifyAll wakes channelConnection waiting for
        // this reply.
        if (myRemoteId == -1) {
          myRemoteId = p.getLong("nrvP2P.remoteId");
        } else if (p.getLong("nrvP2P.remoteId") != myRemoteId) {
          // Other end seem to have undergone a cold restart
          myRemoteId = p.getLong("nrvP2P.remoteId");
          sendReset();
        }

        synchronized (myRecoveryStore) {
          myRecoveryStore.notifyAll();
        }
        break;
      // close
      case 200:
        // close sends its own close command only if the session is connected. This end then
        // answers with 201 so the peer can shut down.
        close();
        // Ack channel
        final nEventProperties p2 = createProperties();
        p2.put("nrvP2P.cmd", 201);
        final nConsumeEvent ev = new nConsumeEvent(p2, new byte[1]);
        ev.setAttributes(myAttributes);
        try {
          myQueue.push(ev);
        } catch (Exception ee) {
        }
        break;
      // shutdown acknowledge
      case 201:
        shutdown();
        break;
      // buffer data
      case 199: {
        final long seq = p.getLong("nrvP2P.seq");
        // The gap test covers one or more missing sequence numbers. For example, with rx 4 and seq
        // 7 it asks the sender to retransmit from 4. myLastReTXId makes sure only one request goes
        // out for a given gap.
        if (myRxSequenceNo + 1 < seq) {
          if (myLastReTXId != myRxSequenceNo) {
            myLastReTXId = myRxSequenceNo;
            final nEventProperties p3 = createProperties();
            p3.put("nrvP2P.seq", myRxSequenceNo);
            p3.put("nrvP2P.cmd", 400);
            final nConsumeEvent ev2 = new nConsumeEvent(p3, new byte[0]);
            ev2.setAttributes(myAttributes);
            myQueue.push(ev2);
          }
          return;
        }

        // The sender's retransmit starts at the last seq already received. That first event and
        // any other repeat end up here.
        if (myRxSequenceNo + 1 > seq) {
          // ignore as we already have the event
          return;
        }
        // After a reset (rx -1) only sequence 0 starts the stream again. Anything later is dropped
        // until the sender restarts at 0.
        if (myRxSequenceNo == -1 && seq != 0) {
          // We are wating for a rollback
          return;
        }
        myRxSequenceNo = seq;
        try {
          handleEvent(aEvent);
        } catch (Throwable th) {
        }

        // ab block
        if (myRxSequenceNo >= myLastAckRxSequenceNo +
            myRxWindowSize && isOpen) {
          try {
            handleAck();
            myLastAckRxSequenceNo = myRxSequenceNo;
          } catch (Exception ex) {
            fLogger.println(fLogger.sFailure, ex);
            try {
              Thread.sleep(500);
            } catch (Exception ee) {
            }
          }
        }
      }
        break;
      // out of band data
      case 299:
        if (myOutOfBandService != null) {
          myOutOfBandService.handleEvent(aEvent);
        }
        break;
      // out of band service start
      case 300:
        // Uses the same lock as setOOBHandler, so only one out-of-band service is ever installed.
        synchronized (this) {
          if (myOutOfBandService == null) {
            myOutOfBandService = new nOutOfBandService(this);
          }
        }
        break;
      // retransmit
      case 400: {
        // The recovery store and myLastEvent are only filled when waitForReconnect is set, so
        // there is nothing to resend otherwise.
        if (!nP2PConstants.waitForReconnect) {
          break;
        }
        final long remoteSeq = p.getLong("nrvP2P.seq");
        int max = 0;
        // -2 comes from reconnected and asks only for the last event pushed.
        if (remoteSeq == -2) {
          synchronized (myRecoveryStore) {
            if (myLastEvent != null) {
              myQueue.push(myLastEvent);
            }
          }
        } else {
          synchronized (myRecoveryStore) {
            // A request from seq N means the peer holds up to N-1. Those are dropped, and every
            // remaining stored event is pushed again. Each one is taken and put back, so the store
            // keeps the same contents and order.
            myLastAckTxSequenceNo = remoteSeq - 1;
            handleUserAck(remoteSeq - 1);
            max = myRecoveryStore.size();
            long start = -1;
            for (int i = 0; i < max; i++) {
              final nConsumeEvent evt = (nConsumeEvent) myRecoveryStore.get();
              if (start == -1) {
                start = evt.getProperties().getLong(
                    "nrvP2P.seq");
              }
              myQueue.push(evt);
              myRecoveryStore.put(evt);
            }
          }
        }
      }
        break;
      // remote asks to close
      case 1999:
        close();
        break;
      // reset request
      case 500: {
        // A FULL reset addressed by our remote id closes the service. A plain one addressed to us
        // restarts the sequences. Either way the non-closing path acknowledges what we have
        // received so the peer can free its store.
        boolean full = false;
        if (p.containsKey("FULL") &&
            p.containsKey("nrvP2P.connId") && (myRemoteId ==
            p.getLong("nrvP2P.connId"))) {
          full = true;
        }
        if (full) {
          close();
          return;
        } else if (p.containsKey("nrvP2P.connId") && (myRemoteId ==
            p.getLong("nrvP2P.connId"))) {
          sendReset();
        }
        handleAck();
        myLastAckRxSequenceNo = myRxSequenceNo;
      }
        break;
      default:
        break;
      }
      // Only events that reach here count. Own events, retransmit requests, duplicates and events
      // held back while waiting for sequence 0 return early and are not committed on a transacted
      // reader.
      final long lEventID = aEvent.getEventID();
      synchronized (myMessageNotify) {
        if (myFirstEID == -1) {
          myFirstEID = lEventID;
        }
        myLastEID = lEventID;
      }
      if (transacted) {
        ((nQueueTransactionReader) myReader).commit(myLastEID);
      }
    } catch (Exception ee) {
      fLogger.println(fLogger.sFailure, ee);
    }
  }

  private boolean transacted = false;

  private void sendReset() {
    // These events will reside in between the store events and a resend will
    // cause events of the dame seq no to be delivered ie this seq and last msg
    // seq and this seq will have the same value.
    synchronized (myRecoveryStore) {
      myLastAckTxSequenceNo = 0;
      myTxSequenceNo = 0;
      myLastAckRxSequenceNo = 0;
      myRxSequenceNo = -1;
      myLastReTXId = -1;
      myConnId = -1;
    }

    final nEventProperties p2 = createProperties();
    // connect command
    p2.put("nrvP2P.cmd", 2);
    p2.put("nrvP2P.remoteId", myId);
    // Negated connId, as on reconnect, so a peer that already holds our positive connId still
    // accepts it.
    p2.put("nrvP2P.connId", (int) (-1 * (myId >> 32)));

    final nConsumeEvent ev = new nConsumeEvent(p2, new byte[0]);
    ev.setAttributes(myAttributes);

    try {
      final nTransactionAttributes ta = new nTransactionAttributes(myQueue);
      ta.setTTL(100);
      final nTransaction tx = nTransactionFactory.create(ta);
      tx.push(ev);
      tx.commit();
    } catch (Exception e1) {
    }

    if (myStateListener != null) {
      OnLine = true;
      myStateListener.reset(this);
    }
  }

  /**
   * Method to check status of shared service
   *
   * @return connected to another shared service
   */
  public boolean isConnected() {
    return OnLine;
  }

  /**
   * Drops events from the head of the recovery store while their seq is <= aUpto. An ack of 12
   * removes 0..12 and stops at 13. Callers hold the myRecoveryStore lock.
   */
  private void handleUserAck(final long aUpto) {
    boolean done = false;
    if (nP2PConstants.waitForReconnect) {
      while (!done) {
        if (myRecoveryStore.size() != 0) {
          final nEventProperties p = ((nConsumeEvent) myRecoveryStore
              .look()).getProperties();
          if (p.get("nrvP2P.seq") != null) {
            if (p.getLong("nrvP2P.seq") <= aUpto) {
              myRecoveryStore.get();
            } else {
              done = true;
            }
          }
        } else {
          done = true;
        }
      }
    }
  }

  private void handleWindow(final nConsumeEvent aEvent) {
    final nEventProperties p = aEvent.getProperties();

    if (p.get("nrvP2P.seq") != null) {
      p.remove("nrvP2P.seq");
    }
    // The seq is stamped at actual send time, so an event resent through the temp queue gets the
    // next number in push order. Any earlier seq is replaced.
    p.put("nrvP2P.seq", myTxSequenceNo);
    myTxSequenceNo++;
    int tries = 0;
    // Must run while holding the myRecoveryStore lock, which both callers of actualSend take,
    // because wait() needs it. The wait releases the lock so an incoming acknowledge can drain the
    // store and notify this sender.
    while (myRecoveryStore.wouldOverwrite() && isOpen) {
      try {
        myRecoveryStore.wait(1000);
        tries++;

        // Gives up after eleven waits of up to a second each. If the peer's receive count has
        // moved since our last ack, it sends a bare reset (500, no connId), which only makes the
        // peer acknowledge. It then empties the store, so the event is stored and pushed even
        // without an ack.
        if (tries > 10) {
          tries = 0;
          // Ask the remote end for a reset
          if (myLastAckRxSequenceNo != myRxSequenceNo) {
            // Moving the mark back one window makes the next buffer received trip the ack check in
            // go. For example, rx 57 sets the mark to 37, and 57 >= 37 + 20.
            myLastAckRxSequenceNo = myRxSequenceNo -
                myRxWindowSize;
            final nEventProperties p2 = createProperties();
            p2.put("nrvP2P.cmd", 500);
            final nConsumeEvent ev = new nConsumeEvent(p2, new byte[0]);
            ev.setAttributes(myAttributes);
            try {
              myQueue.push(ev);
            } catch (Exception ee) {
              fLogger.println(fLogger.sFailure, ee);
            }
            while (myRecoveryStore.size() != 0) {
              myRecoveryStore.get();
            }
          }
          break;
        }
      } catch (Exception e) {
        fLogger.println(fLogger.sFailure, e);
      }
    }

    // myLastEvent is what a -2 retransmit request resends.
    if (nP2PConstants.waitForReconnect) {
      try {
        myRecoveryStore.put(aEvent);
        myLastEvent = aEvent;
      } catch (Exception ee) {
        fLogger.println(fLogger.sInformative, ee);
      }
    }
  }

  /**
   * Create the base properties ideally suited for this shared service
   *
   * @return an nEvents property
   */
  protected nEventProperties createProperties() {
    // nrvP2P.id addresses the peer and matches its selector "nrvP2P.id = <its id>".
    // nrvP2P.remoteId names the sender. For example, if A has id 7 and B has id 9, A's events
    // carry id 9 and remoteId 7.
    final nEventProperties p = new nEventProperties();
    p.put("nrvP2P.id", myRemoteId);
    p.put("nrvP2P.remoteId", myId);
    if (isClient) {
      p.put("server", true);
    }
    return p;
  }

  private nEventAttributes myAttributes;

  protected nEventAttributes createHeader() {
    final nEventAttributes nRet = new nEventAttributes();

    nRet.setSubscriberHost(fStringByteConverter.convert(myServiceInfo.myHost));
    nRet.setSubscriberName(fStringByteConverter.convert(myServiceInfo.myUser));
    return nRet;
  }

  final void startTimeOut() {
    myTimeOutManager.begin();
  }

  final void stopTimeOut() {
    myTimeOutManager.abort();
  }

  private final class TimeOut extends fScheduledTask {
    nService myService;
    boolean scheduled=false;
    public TimeOut(nService aService) {
      super();
      myService = aService;
    }

    /**
     * Schedules at most one pending close, sTimeToLive seconds from now.
     */
    public synchronized void begin() {
    if (!scheduled) {
      scheduled = true;
      fThreadScheduler.getInstance()
          .addTask(this, nP2PConstants.sTimeToLive * 1000L);
    }
    }

    public synchronized void abort() {
    if (scheduled) {
      scheduled = false;
      fThreadScheduler.getInstance().delTask(this);
    }
    }

    /**
     * Clearing the flag lets begin schedule the timeout again.
     */
    public long reSchedule() {
    synchronized (this) {
      scheduled = false;
    }
      return -1;
  }

    /**
     * Skips the close if abort cleared the flag after the task was scheduled.
     */
    public void execute() {
      synchronized (this) {
        if (!scheduled)
          return;
      }
      try {
        myService.close();
      } catch (IOException ex) {
        fLogger.println(fLogger.sFatal, ex);
      }
    }
  }

  /**
   * Returns 0 when the string has no "nrvP2P.id". Otherwise everything after the next '=' must be
   * a number. For example, "nrvP2P.id = 42" gives 42.
   */
  static long parseRemoteId(String aString) {
    long ret = 0;
    int p = aString.indexOf("nrvP2P.id");
    if (p != -1) {
      ret = Long.parseLong(aString.substring(aString.indexOf('=', p) + 1)
          .trim());
    }
    return ret;
  }

  /**
   * Nested properties are printed one level deep, and arrays entry by entry.
   */
  protected static void dumpProps(nEventProperties aProps) {
    if (aProps != null) {
      System.err.println("Event Prop : ");
      Enumeration e = aProps.getKeysAsStrings();
      while (e.hasMoreElements()) {
        Object aKey = e.nextElement();
        Object o = aProps.get(aKey.toString());
        if (o instanceof nEventProperties) {
          nEventProperties ep = (nEventProperties) o;
          Enumeration subKeys = ep.getKeysAsStrings();
          while (subKeys.hasMoreElements()) {
            Object subKey = subKeys.nextElement();
            System.err.println("[" + aKey.toString() + "]: " + subKey.toString()
                + " = " + ep.get(subKey.toString()));
          }
        } else if (o instanceof nEventProperties[]) {
          nEventProperties[] ep = (nEventProperties[]) o;
          for (int i = 0; i < ep.length; i++) {
            Enumeration subKeys = ep[i].getKeysAsStrings();
            while (subKeys.hasMoreElements()) {
              Object subKey = subKeys.nextElement();
              System.err.println(" [" + aKey.toString() + "]:[" + i + "] "
                  + subKey.toString() + " = " + ep[i].get(subKey.toString()));
            }
          }
        } else {
          System.err.println(aKey.toString() + " = " + o.toString());
        }
      }
    }
  }
}
