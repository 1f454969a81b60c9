package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The conflation of a data group: DROP_EVENTS_TYPE or MERGE_EVENTS_TYPE, and interval.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ConflationAttributesEntry")
public class ConflationAttributesEntry {

    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "interval")
    protected long interval;

    /**
     * Gets the value of the type property; null when absent.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the interval property.
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Sets the value of the interval property.
     */
    public void setInterval(long value) {
        this.interval = value;
    }

}
