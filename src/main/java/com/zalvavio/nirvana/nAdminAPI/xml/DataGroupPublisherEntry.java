package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A publisher of a data group: user at host.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DataGroupPublisherEntry")
public class DataGroupPublisherEntry {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "host", required = true)
    protected String host;

    /**
     * Gets the value of the name property; null when absent.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the host property; null when absent.
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     */
    public void setHost(String value) {
        this.host = value;
    }

}
