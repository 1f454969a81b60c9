/*
 * Tracks, for one iterator connection, the last EID sent and the last acknowledgement. A named
 * mapping pins both at Long.MAX_VALUE and ignores both setters. getLastAck returns the sent EID
 * under auto-acknowledge and the stored acknowledgement otherwise. For example, with autoAck,
 * setCurrentEid(10) makes getLastAck return 10 whatever setLastAck received.
 */
package com.zalvavio.nirvana.server.store.helper;

import com.zalvavio.foundation.io.fBaseConnection;

public class IteratorMapping {
    private final fBaseConnection connection;
    private final boolean autoAck;
    private final boolean isNamed;
    private long currentEid;
    /**
     * For an unnamed mapping this stays -1 until setLastAck is called, while currentEid starts at
     * 0.
     */
    private long lastAck = -1;

    public IteratorMapping(fBaseConnection c, boolean autoAck, boolean isNamed) {
        this.connection = c;
        this.autoAck = autoAck;
        this.isNamed = isNamed;
        if (isNamed) {
            this.currentEid = Long.MAX_VALUE;
            this.lastAck = Long.MAX_VALUE;
        }
    }
    
    public fBaseConnection getConnection() {
        return connection;
    }

    public void setCurrentEid(long sentEid) {
        if (!isNamed) {
            this.currentEid = sentEid;
        }
    }

    public void setLastAck(long lack) {
        if (!isNamed) {
            this.lastAck = lack;
        }
    }

    public long getLastAck() {
        if (autoAck) {
            return currentEid;
        }
        return lastAck;
    }
    
    public String toString() {
        return connection.getID() + " CurrentEID:" + currentEid + " LastAck:" + lastAck + " AutoAck:" + autoAck + "\n";
    }
}
