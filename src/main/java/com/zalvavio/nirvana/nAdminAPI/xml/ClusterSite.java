package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A site of a cluster and the realms in it.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "siteMember"
})
@XmlRootElement(name = "ClusterSite")
public class ClusterSite {

    @XmlElement(name = "SiteMember")
    protected List<SiteMember> siteMember;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "isPrime")
    protected boolean isPrime;

    /**
     * Gets the live list of SiteMember elements, created empty on first use; add to it to add elements.
     */
    public List<SiteMember> getSiteMember() {
        if (siteMember == null) {
            siteMember = new ArrayList<SiteMember>();
        }
        return this.siteMember;
    }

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
     * Gets the value of the isPrime property.
     */
    public boolean isIsPrime() {
        return isPrime;
    }

    /**
     * Sets the value of the isPrime property.
     */
    public void setIsPrime(boolean value) {
        this.isPrime = value;
    }

}
