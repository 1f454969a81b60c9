package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The advanced part of a multicast configuration: ACK mode ACK-WINDOW/NACK-WINDOW/BROADCAST and packet settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmMulticastAdvancedConfigurationEntry")
public class RealmMulticastAdvancedConfigurationEntry {

    @XmlAttribute(name = "ACKmode")
    protected String ackMode;
    @XmlAttribute(name = "KeepAliveInterval")
    protected long keepAliveInterval;
    @XmlAttribute(name = "PacketTTL")
    protected long packetTTL;
    @XmlAttribute(name = "TrafficClass")
    protected long trafficClass;
    @XmlAttribute(name = "FlusherInterval")
    protected long flusherInterval;
    @XmlAttribute(name = "AckWindowsize")
    protected long ackWindowsize;
    @XmlAttribute(name = "UnackedWindowsize")
    protected long unackedWindowsize;
    @XmlAttribute(name = "PacketSize")
    protected long packetSize;
    @XmlAttribute(name = "ReceiverOutstandingPacketSize")
    protected long receiverOutstandingPacketSize;
    @XmlAttribute(name = "SenderOutstandingPacketSize")
    protected long senderOutstandingPacketSize;
    @XmlAttribute(name = "PeakDetectionRate")
    protected long peakDetectionRate;

    /**
     * Gets the value of the ackMode property; null when absent.
     */
    public String getACKmode() {
        return ackMode;
    }

    /**
     * Sets the value of the ackMode property.
     */
    public void setACKmode(String value) {
        this.ackMode = value;
    }

    /**
     * Gets the value of the keepAliveInterval property.
     */
    public long getKeepAliveInterval() {
        return keepAliveInterval;
    }

    /**
     * Sets the value of the keepAliveInterval property.
     */
    public void setKeepAliveInterval(long value) {
        this.keepAliveInterval = value;
    }

    /**
     * Gets the value of the packetTTL property.
     */
    public long getPacketTTL() {
        return packetTTL;
    }

    /**
     * Sets the value of the packetTTL property.
     */
    public void setPacketTTL(long value) {
        this.packetTTL = value;
    }

    /**
     * Gets the value of the trafficClass property.
     */
    public long getTrafficClass() {
        return trafficClass;
    }

    /**
     * Sets the value of the trafficClass property.
     */
    public void setTrafficClass(long value) {
        this.trafficClass = value;
    }

    /**
     * Gets the value of the flusherInterval property.
     */
    public long getFlusherInterval() {
        return flusherInterval;
    }

    /**
     * Sets the value of the flusherInterval property.
     */
    public void setFlusherInterval(long value) {
        this.flusherInterval = value;
    }

    /**
     * Gets the value of the ackWindowsize property.
     */
    public long getAckWindowsize() {
        return ackWindowsize;
    }

    /**
     * Sets the value of the ackWindowsize property.
     */
    public void setAckWindowsize(long value) {
        this.ackWindowsize = value;
    }

    /**
     * Gets the value of the unackedWindowsize property.
     */
    public long getUnackedWindowsize() {
        return unackedWindowsize;
    }

    /**
     * Sets the value of the unackedWindowsize property.
     */
    public void setUnackedWindowsize(long value) {
        this.unackedWindowsize = value;
    }

    /**
     * Gets the value of the packetSize property.
     */
    public long getPacketSize() {
        return packetSize;
    }

    /**
     * Sets the value of the packetSize property.
     */
    public void setPacketSize(long value) {
        this.packetSize = value;
    }

    /**
     * Gets the value of the receiverOutstandingPacketSize property.
     */
    public long getReceiverOutstandingPacketSize() {
        return receiverOutstandingPacketSize;
    }

    /**
     * Sets the value of the receiverOutstandingPacketSize property.
     */
    public void setReceiverOutstandingPacketSize(long value) {
        this.receiverOutstandingPacketSize = value;
    }

    /**
     * Gets the value of the senderOutstandingPacketSize property.
     */
    public long getSenderOutstandingPacketSize() {
        return senderOutstandingPacketSize;
    }

    /**
     * Sets the value of the senderOutstandingPacketSize property.
     */
    public void setSenderOutstandingPacketSize(long value) {
        this.senderOutstandingPacketSize = value;
    }

    /**
     * Gets the value of the peakDetectionRate property.
     */
    public long getPeakDetectionRate() {
        return peakDetectionRate;
    }

    /**
     * Sets the value of the peakDetectionRate property.
     */
    public void setPeakDetectionRate(long value) {
        this.peakDetectionRate = value;
    }

}
