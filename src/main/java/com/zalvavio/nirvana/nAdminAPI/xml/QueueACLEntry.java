package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A queue ACL entry for a user at a host.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "QueueACLEntry")
public class QueueACLEntry {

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
    @XmlAttribute(name = "peek")
    protected boolean peek;
    @XmlAttribute(name = "pop")
    protected boolean pop;
    @XmlAttribute(name = "push")
    protected boolean push;
    @XmlAttribute(name = "purge")
    protected boolean purge;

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
     * Gets the value of the peek property.
     */
    public boolean isPeek() {
        return peek;
    }

    /**
     * Sets the value of the peek property.
     */
    public void setPeek(boolean value) {
        this.peek = value;
    }

    /**
     * Gets the value of the pop property.
     */
    public boolean isPop() {
        return pop;
    }

    /**
     * Sets the value of the pop property.
     */
    public void setPop(boolean value) {
        this.pop = value;
    }

    /**
     * Gets the value of the push property.
     */
    public boolean isPush() {
        return push;
    }

    /**
     * Sets the value of the push property.
     */
    public void setPush(boolean value) {
        this.push = value;
    }

    /**
     * Gets the value of the purge property.
     */
    public boolean isPurge() {
        return purge;
    }

    /**
     * Sets the value of the purge property.
     */
    public void setPurge(boolean value) {
        this.purge = value;
    }

}
