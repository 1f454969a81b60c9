package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A shared memory interface.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmSHMConfigurationEntry")
public class RealmSHMConfigurationEntry {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "directory")
    protected String directory;
    @XmlAttribute(name = "buffersize")
    protected long buffersize;
    @XmlAttribute(name = "timeout")
    protected long timeout;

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
     * Gets the value of the directory property; null when absent.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Sets the value of the directory property.
     */
    public void setDirectory(String value) {
        this.directory = value;
    }

    /**
     * Gets the value of the buffersize property.
     */
    public long getBuffersize() {
        return buffersize;
    }

    /**
     * Sets the value of the buffersize property.
     */
    public void setBuffersize(long value) {
        this.buffersize = value;
    }

    /**
     * Gets the value of the timeout property.
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Sets the value of the timeout property.
     */
    public void setTimeout(long value) {
        this.timeout = value;
    }

}
