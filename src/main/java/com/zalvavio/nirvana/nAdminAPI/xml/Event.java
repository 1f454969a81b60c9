package com.zalvavio.nirvana.nAdminAPI.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A stored event: tag, event id, data (Base64 in XML), attributes and properties.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "eventData",
    "eventAttribSet",
    "eventPropSet"
})
@XmlRootElement(name = "Event")
public class Event {

    @XmlElement(name = "EventData")
    protected byte[] eventData;
    @XmlElement(name = "EventAttribSet")
    protected EventAttribSet eventAttribSet;
    @XmlElement(name = "EventPropSet")
    protected EventPropSet eventPropSet;
    @XmlAttribute(name = "tag")
    protected String tag;
    @XmlAttribute(name = "id")
    protected BigInteger id;

    /**
     * Gets the value of the eventData property; null when absent.
     */
    public byte[] getEventData() {
        return eventData;
    }

    /**
     * Sets the value of the eventData property.
     */
    public void setEventData(byte[] value) {
        this.eventData = value;
    }

    /**
     * Gets the value of the eventAttribSet property; null when absent.
     */
    public EventAttribSet getEventAttribSet() {
        return eventAttribSet;
    }

    /**
     * Sets the value of the eventAttribSet property.
     */
    public void setEventAttribSet(EventAttribSet value) {
        this.eventAttribSet = value;
    }

    /**
     * Gets the value of the eventPropSet property; null when absent.
     */
    public EventPropSet getEventPropSet() {
        return eventPropSet;
    }

    /**
     * Sets the value of the eventPropSet property.
     */
    public void setEventPropSet(EventPropSet value) {
        this.eventPropSet = value;
    }

    /**
     * Gets the value of the tag property; null when absent.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Sets the value of the tag property.
     */
    public void setTag(String value) {
        this.tag = value;
    }

    /**
     * Gets the value of the id property; null when absent.
     */
    public BigInteger getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     */
    public void setId(BigInteger value) {
        this.id = value;
    }

}
