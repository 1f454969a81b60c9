package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A custom HTTP header an interface sends, for the given user agents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomHeadersConfigEntryType")
public class CustomHeadersConfigEntryType {

    @XmlAttribute(name = "key", required = true)
    protected String key;
    @XmlAttribute(name = "value")
    protected String value;
    @XmlAttribute(name = "userAgents")
    protected String userAgents;

    /**
     * Gets the value of the key property; null when absent.
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the value property; null when absent.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the userAgents property; null when absent.
     */
    public String getUserAgents() {
        return userAgents;
    }

    /**
     * Sets the value of the userAgents property.
     */
    public void setUserAgents(String value) {
        this.userAgents = value;
    }

}
