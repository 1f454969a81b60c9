package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A join from one channel to another; archival is absent in older files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelJoinEntry")
public class ChannelJoinEntry {

    @XmlAttribute(name = "from", required = true)
    protected String from;
    @XmlAttribute(name = "to", required = true)
    protected String to;
    @XmlAttribute(name = "filter")
    protected String filter;
    @XmlAttribute(name = "hopcount")
    protected int hopcount;
    @XmlAttribute(name = "allowPurge")
    protected boolean allowPurge;
    @XmlAttribute(name = "archival")
    protected Boolean archival;

    /**
     * Gets the value of the from property; null when absent.
     */
    public String getFrom() {
        return from;
    }

    /**
     * Sets the value of the from property.
     */
    public void setFrom(String value) {
        this.from = value;
    }

    /**
     * Gets the value of the to property; null when absent.
     */
    public String getTo() {
        return to;
    }

    /**
     * Sets the value of the to property.
     */
    public void setTo(String value) {
        this.to = value;
    }

    /**
     * Gets the value of the filter property; null when absent.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Sets the value of the filter property.
     */
    public void setFilter(String value) {
        this.filter = value;
    }

    /**
     * Gets the value of the hopcount property.
     */
    public int getHopcount() {
        return hopcount;
    }

    /**
     * Sets the value of the hopcount property.
     */
    public void setHopcount(int value) {
        this.hopcount = value;
    }

    /**
     * Gets the value of the allowPurge property.
     */
    public boolean isAllowPurge() {
        return allowPurge;
    }

    /**
     * Sets the value of the allowPurge property.
     */
    public void setAllowPurge(boolean value) {
        this.allowPurge = value;
    }

    /**
     * Gets the value of the archival property; null when absent.
     */
    public Boolean isArchival() {
        return archival;
    }

    /**
     * Sets the value of the archival property.
     */
    public void setArchival(Boolean value) {
        this.archival = value;
    }

}
