/*
 * Shows the network settings of a multicast configuration as eleven labelled entry controls and
 * writes edited values back. The constructor builds the panel through jbInit, which loads the
 * current values with updateConfig before adding tooltips and components. commit later compares
 * each control's content with the nMulticastConfiguration held in myConfiguration and calls only
 * the setters whose values differ. getIndex and getByte translate between the ack mode value and
 * the combo box position, one in each direction.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fComboEntryPanel;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;

import java.awt.Dimension;
import java.awt.GridLayout;

class nMulticastNetworkSettings extends GradientPanel {
    /**
     * The configuration being edited, stored by updateConfig and both read and written by commit,
     * so commit works on whatever object was last passed to updateConfig.
     */
    private nMulticastConfiguration myConfiguration;
    private final fComboEntryPanel myAckMode = new fComboEntryPanel("Acknowledgement Mode");
    private final fEntryPanel ackWindowSize = new fEntryPanel("Ack Window Size");
    private final fEntryPanel flusherInterval = new fEntryPanel("Flusher Interval");
    private final fEntryPanel keepAliveInterval = new fEntryPanel("Keep Alive Interval");
    private final fEntryPanel maxOutstandingPackets = new fEntryPanel("Receiver Outstanding Packet Size");
    private final fEntryPanel outstandingPacketQueueSize = new fEntryPanel("Sender Outstanding Packets Size");
    private final fEntryPanel packetSize = new fEntryPanel("Packet Size");
    private final fEntryPanel peakRate = new fEntryPanel("Peak Detection Rate");
    private final fEntryPanel trafficClass = new fEntryPanel("Traffic Class");
    private final fEntryPanel ttl = new fEntryPanel("Packet TTL");
    private final fEntryPanel unackedWindowSize = new fEntryPanel("Unacked Window Size");
    private final GridLayout gridLayout1 = new GridLayout();

    /**
     * Any exception from building the panel, including one from a null configuration reaching
     * updateConfig, is caught and printed. The panel is then left partly built and its preferred
     * size is never set.
     */
    public nMulticastNetworkSettings(nMulticastConfiguration argMyConfiguration) {
        try {
            jbInit(argMyConfiguration);
            this.setPreferredSize(new Dimension(550, 225));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void jbInit(nMulticastConfiguration argMyConfiguration) {
        this.setLayout(gridLayout1);
        // Values are loaded before the components are added, so the controls already hold the
        // configuration's values when they first appear.
        updateConfig(argMyConfiguration);
        myAckMode.setToolTipText("The type of acknowledgement mode to use");
        ackWindowSize.setToolTipText("The number of packets before sending an ack for received events");
        flusherInterval.setToolTipText("The interval in milliseconds between flushes to the wire for packets");
        keepAliveInterval.setToolTipText("The interval between keep alive messages sent");
        maxOutstandingPackets
        .setToolTipText("The number of allowable unprocessed packets on the receiving side whilst rebuilding missed or out of order packets");
        outstandingPacketQueueSize.setToolTipText("The allowable size of the outstanding packet queue on the sending side");
        packetSize.setToolTipText("Maximum data size for a datagram, excludes the datagram headers");
        peakRate
        .setToolTipText("The quantity of Nirvana messages per second that when exceeded will enable peak writing mode");
        trafficClass
        .setToolTipText("The multicast traffic class set for this configuration");
        ttl.setToolTipText("The TTL for the multicast socket, this is the count of hops a datagram can traverse before being dropped");
        unackedWindowSize.setToolTipText("The number of outstanding packets allowed to be on the wire without acknowledgement");

        gridLayout1.setRows(12);
        // With the column count left at zero, GridLayout puts one component per row, so this
        // sequence is the top-to-bottom order on screen; it differs from the order commit checks
        // the controls.
        this.add(myAckMode, null);
        this.add(keepAliveInterval, null);
        this.add(ttl, null);
        this.add(trafficClass, null);
        this.add(flusherInterval, null);
        this.add(ackWindowSize, null);
        this.add(unackedWindowSize, null);
        this.add(packetSize, null);
        this.add(maxOutstandingPackets, null);
        this.add(outstandingPacketQueueSize, null);
        this.add(peakRate, null);
    }

    /**
     * Can also be called after construction to point the panel at another configuration; it
     * replaces myConfiguration and overwrites every control, discarding unsaved edits.
     */
    void updateConfig(nMulticastConfiguration argMyConfiguration) {
        myConfiguration = argMyConfiguration;
        // The option list is installed before the selection index from getIndex is applied to it.
        myAckMode.setValue("Ack Mode", nMulticastConfiguration.Mode);
        myAckMode.setSelected(getIndex(myConfiguration.getMode()));
        // Numbers become text by string concatenation, so an ack window size of 10 shows as "10".
        ackWindowSize.setValue(myConfiguration.getAckWindowSize() + "");
        flusherInterval.setValue(myConfiguration.getFlusherInterval() + "");
        keepAliveInterval.setValue(myConfiguration.getKeepAliveInterval() + "");
        maxOutstandingPackets.setValue(myConfiguration.getMaxOutstandingPackets() + "");
        outstandingPacketQueueSize.setValue(myConfiguration.getOutstandingPacketsQueueSize() + "");
        packetSize.setValue(myConfiguration.getPacketSize() + "");
        peakRate.setValue(myConfiguration.getPeakRate() + "");
        trafficClass.setValue(myConfiguration.getTrafficClass() + "");
        ttl.setValue(myConfiguration.getTTL() + "");
        unackedWindowSize.setValue(myConfiguration.getUnAckedWindowSize() + "");
    }

    // Maps an ack mode value to its combo box index; unknown modes fall back to index 1
    private int getIndex(byte ackMode) {
        if (ackMode == 0) {
            return 0;
        }
        if (ackMode == 1) {
            return 1;
        }
        if (ackMode == 2) {
            return 2;
        }
        return 1;
    }

    // Maps a combo box index back to its ack mode value; unknown indexes fall back to mode 1
    private byte getByte(int idx) {
        if (idx == 0) {
            return 0;
        }
        if (idx == 1) {
            return 1;
        }
        if (idx == 2) {
            return 2;
        }
        return 1;
    }

    /**
     * Returns true if at least one setter was called. Text is trimmed before parsing, so " 250 "
     * reads as 250; empty or non-numeric text throws NumberFormatException, which is unchecked,
     * and any setters already called in this run stay applied.
     */
    public boolean commit() throws nAdminIllegalArgumentException {
        boolean changed = false;
        int ifInt;
        short ifShort;
        byte ifByte;


        // A control whose parsed value equals the stored value is skipped, so saving with no edits
        // calls no setter and returns false.
        if(Integer.parseInt(flusherInterval.getValue().trim()) != myConfiguration.getFlusherInterval()) {
            changed = true;
            ifInt = Integer.parseInt(flusherInterval.getValue().trim());
            myConfiguration.setFlusherInterval(ifInt);
        }

        if(Integer.parseInt(ackWindowSize.getValue().trim()) != myConfiguration.getAckWindowSize()) {
            changed = true;
            ifInt = Integer.parseInt(ackWindowSize.getValue().trim());
            myConfiguration.setAckWindowSize(ifInt);
        }

        // The selected position goes through getByte, so position 2 stores mode 2 and a position
        // outside 0 to 2, such as 5, stores mode 1.
        if(getByte(myAckMode.getSelected()) != myConfiguration.getMode()) {
            changed = true;
            ifByte = getByte(myAckMode.getSelected());
            myConfiguration.setMode(ifByte);
        }

        if(Integer.parseInt(keepAliveInterval.getValue().trim()) != myConfiguration.getKeepAliveInterval()) {
            changed = true;
            ifInt = Integer.parseInt(keepAliveInterval.getValue().trim());
            myConfiguration.setKeepAliveInterval(ifInt);
        }

        if(Integer.parseInt(outstandingPacketQueueSize.getValue().trim()) != myConfiguration.getOutstandingPacketsQueueSize()) {
            changed = true;
            ifInt = Integer.parseInt(outstandingPacketQueueSize.getValue().trim());
            myConfiguration.setOutstandingPacketsQueueSize(ifInt);
        }

        if(Integer.parseInt(packetSize.getValue().trim()) != myConfiguration.getPacketSize()) {
            changed = true;
            ifInt = Integer.parseInt(packetSize.getValue().trim());
            myConfiguration.setPacketSize(ifInt);
        }

        if(Integer.parseInt(peakRate.getValue().trim()) != myConfiguration.getPeakRate()) {
            changed = true;
            ifInt = Integer.parseInt(peakRate.getValue().trim());
            myConfiguration.setPeakRate(ifInt);
        }

        // Byte.parseByte accepts only -128 to 127, so text such as "200" throws
        // NumberFormatException here.
        if(Byte.parseByte(trafficClass.getValue().trim()) != (myConfiguration.getTrafficClass())) {
            changed = true;
            ifByte = Byte.parseByte(trafficClass.getValue().trim());
            myConfiguration.setTrafficClass(ifByte);
        }

        // TTL is parsed as a short, matching the type that setTTL takes.
        if(Short.parseShort(ttl.getValue().trim()) != (myConfiguration.getTTL())) {
            // Reached only when the parsed TTL, which must lie within -32768 to 32767 to parse at
            // all, differs from the stored one.
            changed = true;
            ifShort = Short.parseShort(ttl.getValue().trim());
            myConfiguration.setTTL(ifShort);
        }

        if(Integer.parseInt(unackedWindowSize.getValue().trim()) != myConfiguration.getUnAckedWindowSize()) {
            changed = true;
            ifInt = Integer.parseInt(unackedWindowSize.getValue().trim());
            myConfiguration.setUnAckedWindowSize(ifInt);
        }

        // Checked last, so an exception from any earlier parse or setter stops the run before this
        // value is compared or stored.
        if(Integer.parseInt(maxOutstandingPackets.getValue().trim()) != myConfiguration.getMaxOutstandingPackets()) {
            changed = true;
            ifInt = Integer.parseInt(maxOutstandingPackets.getValue().trim());
            myConfiguration.setMaxOutstandingPackets(ifInt);
        }
        return changed;
    }

}
