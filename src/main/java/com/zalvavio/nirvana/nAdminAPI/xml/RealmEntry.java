package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A known realm: name, RNAME and mount point.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmEntry")
public class RealmEntry {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "rname", required = true)
    protected String rname;
    @XmlAttribute(name = "mountpoint")
    protected String mountpoint;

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
     * Gets the value of the rname property; null when absent.
     */
    public String getRname() {
        return rname;
    }

    /**
     * Sets the value of the rname property.
     */
    public void setRname(String value) {
        this.rname = value;
    }

    /**
     * Gets the value of the mountpoint property; null when absent.
     */
    public String getMountpoint() {
        return mountpoint;
    }

    /**
     * Sets the value of the mountpoint property.
     */
    public void setMountpoint(String value) {
        this.mountpoint = value;
    }

}
