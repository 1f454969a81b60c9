package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A channel ACL entry for a user at a host.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelACLEntry")
public class ChannelACLEntry {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "host", required = true)
    protected String host;
    @XmlAttribute(name = "listACLEntries")
    protected boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries")
    protected boolean modifyACLEntries;
    @XmlAttribute(name = "fullControl")
    protected boolean fullControl;
    @XmlAttribute(name = "getLastEID")
    protected boolean getLastEID;
    @XmlAttribute(name = "publish")
    protected boolean publish;
    @XmlAttribute(name = "subscribe")
    protected boolean subscribe;
    @XmlAttribute(name = "purgeEvents")
    protected boolean purgeEvents;
    @XmlAttribute(name = "useNamedSubcription")
    protected boolean useNamedSubcription;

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

    /**
     * Gets the value of the listACLEntries property.
     */
    public boolean isListACLEntries() {
        return listACLEntries;
    }

    /**
     * Sets the value of the listACLEntries property.
     */
    public void setListACLEntries(boolean value) {
        this.listACLEntries = value;
    }

    /**
     * Gets the value of the modifyACLEntries property.
     */
    public boolean isModifyACLEntries() {
        return modifyACLEntries;
    }

    /**
     * Sets the value of the modifyACLEntries property.
     */
    public void setModifyACLEntries(boolean value) {
        this.modifyACLEntries = value;
    }

    /**
     * Gets the value of the fullControl property.
     */
    public boolean isFullControl() {
        return fullControl;
    }

    /**
     * Sets the value of the fullControl property.
     */
    public void setFullControl(boolean value) {
        this.fullControl = value;
    }

    /**
     * Gets the value of the getLastEID property.
     */
    public boolean isGetLastEID() {
        return getLastEID;
    }

    /**
     * Sets the value of the getLastEID property.
     */
    public void setGetLastEID(boolean value) {
        this.getLastEID = value;
    }

    /**
     * Gets the value of the publish property.
     */
    public boolean isPublish() {
        return publish;
    }

    /**
     * Sets the value of the publish property.
     */
    public void setPublish(boolean value) {
        this.publish = value;
    }

    /**
     * Gets the value of the subscribe property.
     */
    public boolean isSubscribe() {
        return subscribe;
    }

    /**
     * Sets the value of the subscribe property.
     */
    public void setSubscribe(boolean value) {
        this.subscribe = value;
    }

    /**
     * Gets the value of the purgeEvents property.
     */
    public boolean isPurgeEvents() {
        return purgeEvents;
    }

    /**
     * Sets the value of the purgeEvents property.
     */
    public void setPurgeEvents(boolean value) {
        this.purgeEvents = value;
    }

    /**
     * Gets the value of the useNamedSubcription property.
     */
    public boolean isUseNamedSubcription() {
        return useNamedSubcription;
    }

    /**
     * Sets the value of the useNamedSubcription property.
     */
    public void setUseNamedSubcription(boolean value) {
        this.useNamedSubcription = value;
    }

}
