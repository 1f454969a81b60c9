package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The name of a security group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmSecurityGroupEntry")
public class RealmSecurityGroupEntry {

    @XmlAttribute(name = "groupname", required = true)
    protected String groupname;

    /**
     * Gets the value of the groupname property; null when absent.
     */
    public String getGroupname() {
        return groupname;
    }

    /**
     * Sets the value of the groupname property.
     */
    public void setGroupname(String value) {
        this.groupname = value;
    }

}
