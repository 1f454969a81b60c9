/*
 * Tracks whether a session built from several connection managers counts as connected, and tells
 * registered reconnect handlers when that combined state changes. Each manager gets a
 * ReconnectHandlerProxy that adds it to or removes it from a shared disconnected list. initialise
 * connects every manager and throws only when all of them fail. It then schedules a
 * ValidateConnectionState task that runs about every second, retries disconnected managers that
 * are not initialised, and compares the disconnected count with the total. The combined state is
 * disconnected only while every manager is in the list, and that list is also the lock shared by
 * initialise, the proxies and the task.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class ClientConnectionStateManager {

    private final nSession rootSession;
    private final List<ClientConnectionManager> clientConnectionManagers;
    /**
     * Managers currently known to be down; the proxies add an entry only if it is absent. It also
     * serves as the monitor for every read and write of this list.
     */
    private final ArrayList<ClientConnectionManager> currentlyDisconnectedConnectionManagers;
    private final List<nReconnectHandler> reconnectHandlers;

    /**
     * Combined state, first set true by initialise and afterwards flipped only by the validation
     * task, so handlers are called once per change rather than on every run.
     */
    private final AtomicBoolean isConnected;
    /**
     * Volatile because the scheduler thread reads it in reSchedule while close() may set it from
     * another thread.
     */
    private volatile boolean isClosed;

    /**
     * Kept so the validation task can retry initialise on a failed manager with the same arguments
     * as the first attempt.
     */
    private EventHandlerInitialiser eventHandlerInitialser;
    private boolean disconnectOnClusterFailure;
    private boolean sessionThreadsDaemon;

    ClientConnectionStateManager(nSession rootSession, List<ClientConnectionManager> clientConnectionManagers) {
        new ValidateConnectionState();
        this.isClosed=false;
        this.rootSession = rootSession;
        this.clientConnectionManagers = clientConnectionManagers;
        this.isConnected = new AtomicBoolean(false);
        for (ClientConnectionManager clientConnectionManager : this.clientConnectionManagers) {
            // Each manager reports its own disconnects and reconnects to this proxy, which only
            // updates the shared list; user handlers hear about a change only when the task sees
            // the combined state flip.
            clientConnectionManager.addReconnectHandler(new ReconnectHandlerProxy(clientConnectionManager));
        }
        this.currentlyDisconnectedConnectionManagers = new ArrayList<ClientConnectionManager>();

        this.reconnectHandlers = new ArrayList<nReconnectHandler>();
    }

    /**
     * The flag is set first so the task's next reschedule value becomes -1 instead of 1000.
     * Clearing the handlers means any later snapshot is empty, so no callbacks follow close.
     */
    void close() {
        isClosed = true;
        synchronized (this.reconnectHandlers) {
            this.reconnectHandlers.clear();
        }
        for (ClientConnectionManager clientConnectionManager : this.clientConnectionManagers) {
            clientConnectionManager.close();
        }
    }

    void addReconnectHandler(nReconnectHandler reconnectHandler) {
        if (reconnectHandler != null) {
            synchronized (this.reconnectHandlers) {
                this.reconnectHandlers.add(reconnectHandler);
            }
        }
    }

    void removeReconnectHandler(nReconnectHandler reconnectHandler) {
        if (reconnectHandler != null) {
            synchronized (this.reconnectHandlers) {
                this.reconnectHandlers.remove(reconnectHandler);
            }
        }
    }

    /** A copy of the handlers taken under their lock, so callbacks run outside it */
    private nReconnectHandler[] reconnectHandlerSnapshot() {
        synchronized (this.reconnectHandlers) {
            return this.reconnectHandlers.toArray(new nReconnectHandler[0]);
        }
    }

    void initialise(EventHandlerInitialiser eventHandlerInitialser, boolean disconnectOnClusterFailure,
            boolean sessionThreadsDaemon) throws nSecurityException, nSessionNotConnectedException, nRealmUnreachableException {
        this.eventHandlerInitialser = eventHandlerInitialser;
        this.disconnectOnClusterFailure = disconnectOnClusterFailure;
        this.sessionThreadsDaemon = sessionThreadsDaemon;
        // The lock is held across all initialise calls, so neither the proxies nor the task see a
        // half-built list.
        synchronized (this.currentlyDisconnectedConnectionManagers) {
            for (ClientConnectionManager clientConnectionManager : this.clientConnectionManagers) {
                try {
                    clientConnectionManager.initialise(null, eventHandlerInitialser, disconnectOnClusterFailure,
                            sessionThreadsDaemon);
                } catch (nSecurityException | nRealmUnreachableException | nSessionNotConnectedException e) {
                    // A failed manager stays in the list for the task to retry. For example, with
                    // 3 managers: two failures give a size of 2 and the loop continues; a third
                    // makes it 3 == 3, so the list is cleared and that last exception is rethrown.
                    // isConnected then stays false and no task is scheduled.
                    this.currentlyDisconnectedConnectionManagers.add(clientConnectionManager);
                    if (this.currentlyDisconnectedConnectionManagers.size() == this.clientConnectionManagers.size()) {
                        this.currentlyDisconnectedConnectionManagers.clear();
                        throw e;
                    }
                }
            }
        }
        // Reached only when at least one manager initialised.
        this.isConnected.getAndSet(true);
        // The first check runs after 1000 ms; reSchedule keeps that interval until close.
        fThreadScheduler.getInstance().addTask(new ValidateConnectionState(), 1000L);
    }

    public boolean isConnected() {
        return this.isConnected.get();
    }

    class ReconnectHandlerProxy implements nReconnectHandler {

        private final ClientConnectionManager clientConnectionManager;

        ReconnectHandlerProxy(ClientConnectionManager clientConnectionManager) {
            this.clientConnectionManager = clientConnectionManager;
        }

        @Override
        public void disconnected(nSession se) {
            synchronized (ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers) {
                if (!ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers
                        .contains(this.clientConnectionManager)) {
                    ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers
                            .add(this.clientConnectionManager);
                }
            }
        }

        @Override
        public void reconnected(nSession se) {
            synchronized (ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers) {
                if (ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers
                        .contains(this.clientConnectionManager)) {
                    ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers
                            .remove(this.clientConnectionManager);
                }
            }
        }

        /**
         * Always true, so each manager keeps retrying its own connection; the combined state is
         * judged separately by the task.
         */
        @Override
        public boolean tryAgain(nSession se) {
            return true;
        }

    }

    class ValidateConnectionState extends fScheduledTask {
        @Override
        public long reSchedule() {
            if (ClientConnectionStateManager.this.isClosed) {
                return -1;
            }
            return 1000l;
        }

        @Override
        public void execute() {
            synchronized (ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers) {

                if (ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers.size() > 0) {

                    // Only managers that are not initialised are retried here. An initialised
                    // manager that dropped waits for its own reconnect, which the proxy's
                    // reconnected callback removes from the list.
                    for (Iterator<ClientConnectionManager> it = ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers.iterator(); it.hasNext();) {
                        ClientConnectionManager clientConnectionManager = it.next();
                        if (!clientConnectionManager.isInitialised()) {
                            try {
                                clientConnectionManager.initialise(null, eventHandlerInitialser, disconnectOnClusterFailure,
                                        sessionThreadsDaemon);
                                // The entry is removed only on success; a failure is logged and
                                // the manager stays listed for the next run.
                                it.remove();
                            } catch (nSessionNotConnectedException | nRealmUnreachableException | nSecurityException e) {
                                Constants.logger.log(
                                        "Attempted to initialise session for horizontal scalability session however failed with following exception",
                                        e);
                            }
                        }
                    }
                }

                // Example with 2 managers: while connected, both listed (2 == 2) turns the state
                // off and calls disconnected once. A later run with one listed (1 != 2) turns it
                // on and calls reconnected. Callbacks run while the disconnected-list lock is
                // held.
                if (ClientConnectionStateManager.this.isConnected.get()
                        && ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers
                                .size() == ClientConnectionStateManager.this.clientConnectionManagers.size()) {
                    ClientConnectionStateManager.this.isConnected.getAndSet(false);
                    for (nReconnectHandler n : reconnectHandlerSnapshot()) {
                        n.disconnected(ClientConnectionStateManager.this.rootSession);
                    }
                } else if (!ClientConnectionStateManager.this.isConnected.get()
                        && ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers
                                .size() != ClientConnectionStateManager.this.clientConnectionManagers.size()) {
                    ClientConnectionStateManager.this.isConnected.getAndSet(true);
                    for (nReconnectHandler n : reconnectHandlerSnapshot()) {
                        n.reconnected(ClientConnectionStateManager.this.rootSession);
                    }
                }
            }
        }
    }
}
