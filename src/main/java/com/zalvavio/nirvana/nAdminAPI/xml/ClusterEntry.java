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
 * A cluster: its members and sites.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "clusterMember",
    "clusterSite"
})
@XmlRootElement(name = "ClusterEntry")
public class ClusterEntry {

    @XmlElement(name = "ClusterMember")
    protected List<ClusterMember> clusterMember;
    @XmlElement(name = "ClusterSite")
    protected List<ClusterSite> clusterSite;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the live list of ClusterMember elements, created empty on first use; add to it to add elements.
     */
    public List<ClusterMember> getClusterMember() {
        if (clusterMember == null) {
            clusterMember = new ArrayList<ClusterMember>();
        }
        return this.clusterMember;
    }

    /**
     * Gets the live list of ClusterSite elements, created empty on first use; add to it to add elements.
     */
    public List<ClusterSite> getClusterSite() {
        if (clusterSite == null) {
            clusterSite = new ArrayList<ClusterSite>();
        }
        return this.clusterSite;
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

}
