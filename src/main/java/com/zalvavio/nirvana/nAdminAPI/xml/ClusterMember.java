package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A realm in a cluster, with its RNAME.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ClusterMember")
public class ClusterMember {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "rname", required = true)
    protected String rname;
    @XmlAttribute(name = "canBeMaster")
    protected boolean canBeMaster;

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
     * Gets the value of the canBeMaster property.
     */
    public boolean isCanBeMaster() {
        return canBeMaster;
    }

    /**
     * Sets the value of the canBeMaster property.
     */
    public void setCanBeMaster(boolean value) {
        this.canBeMaster = value;
    }

}
