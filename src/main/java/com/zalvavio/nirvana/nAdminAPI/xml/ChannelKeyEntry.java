package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A publish key of a channel: its name and depth.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelKeyEntry")
public class ChannelKeyEntry {

    @XmlAttribute(name = "keyName", required = true)
    protected String keyName;
    @XmlAttribute(name = "keyDepth")
    protected int keyDepth;

    /**
     * Gets the value of the keyName property; null when absent.
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * Sets the value of the keyName property.
     */
    public void setKeyName(String value) {
        this.keyName = value;
    }

    /**
     * Gets the value of the keyDepth property.
     */
    public int getKeyDepth() {
        return keyDepth;
    }

    /**
     * Sets the value of the keyDepth property.
     */
    public void setKeyDepth(int value) {
        this.keyDepth = value;
    }

}
