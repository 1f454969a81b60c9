package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The clusters the realm belongs to.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "clusterEntry"
})
@XmlRootElement(name = "ClusterSet")
public class ClusterSet {

    @XmlElement(name = "ClusterEntry")
    protected List<ClusterEntry> clusterEntry;

    /**
     * Gets the live list of ClusterEntry elements, created empty on first use; add to it to add elements.
     */
    public List<ClusterEntry> getClusterEntry() {
        if (clusterEntry == null) {
            clusterEntry = new ArrayList<ClusterEntry>();
        }
        return this.clusterEntry;
    }

}
