package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realm's interfaces and multicast configurations, by kind.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmNSPInterface",
    "realmNHPInterface",
    "realmNSPSInterface",
    "realmNHPSInterface",
    "realmSHMConfiguration",
    "realmMulticastConfiguration"
})
@XmlRootElement(name = "RealmInterfaceSet")
public class RealmInterfaceSet {

    @XmlElement(name = "RealmNSPInterface")
    protected List<RealmNSPInterfaceEntry> realmNSPInterface;
    @XmlElement(name = "RealmNHPInterface")
    protected List<RealmNHPInterfaceEntry> realmNHPInterface;
    @XmlElement(name = "RealmNSPSInterface")
    protected List<RealmNSPSInterfaceEntry> realmNSPSInterface;
    @XmlElement(name = "RealmNHPSInterface")
    protected List<RealmNHPSInterfaceEntry> realmNHPSInterface;
    @XmlElement(name = "RealmSHMConfiguration")
    protected List<RealmSHMConfigurationEntry> realmSHMConfiguration;
    @XmlElement(name = "RealmMulticastConfiguration")
    protected List<RealmMulticastConfigurationEntry> realmMulticastConfiguration;

    /**
     * Gets the live list of RealmNSPInterface elements, created empty on first use; add to it to add elements.
     */
    public List<RealmNSPInterfaceEntry> getRealmNSPInterface() {
        if (realmNSPInterface == null) {
            realmNSPInterface = new ArrayList<RealmNSPInterfaceEntry>();
        }
        return this.realmNSPInterface;
    }

    /**
     * Gets the live list of RealmNHPInterface elements, created empty on first use; add to it to add elements.
     */
    public List<RealmNHPInterfaceEntry> getRealmNHPInterface() {
        if (realmNHPInterface == null) {
            realmNHPInterface = new ArrayList<RealmNHPInterfaceEntry>();
        }
        return this.realmNHPInterface;
    }

    /**
     * Gets the live list of RealmNSPSInterface elements, created empty on first use; add to it to add elements.
     */
    public List<RealmNSPSInterfaceEntry> getRealmNSPSInterface() {
        if (realmNSPSInterface == null) {
            realmNSPSInterface = new ArrayList<RealmNSPSInterfaceEntry>();
        }
        return this.realmNSPSInterface;
    }

    /**
     * Gets the live list of RealmNHPSInterface elements, created empty on first use; add to it to add elements.
     */
    public List<RealmNHPSInterfaceEntry> getRealmNHPSInterface() {
        if (realmNHPSInterface == null) {
            realmNHPSInterface = new ArrayList<RealmNHPSInterfaceEntry>();
        }
        return this.realmNHPSInterface;
    }

    /**
     * Gets the live list of RealmSHMConfiguration elements, created empty on first use; add to it to add elements.
     */
    public List<RealmSHMConfigurationEntry> getRealmSHMConfiguration() {
        if (realmSHMConfiguration == null) {
            realmSHMConfiguration = new ArrayList<RealmSHMConfigurationEntry>();
        }
        return this.realmSHMConfiguration;
    }

    /**
     * Gets the live list of RealmMulticastConfiguration elements, created empty on first use; add to it to add elements.
     */
    public List<RealmMulticastConfigurationEntry> getRealmMulticastConfiguration() {
        if (realmMulticastConfiguration == null) {
            realmMulticastConfiguration = new ArrayList<RealmMulticastConfigurationEntry>();
        }
        return this.realmMulticastConfiguration;
    }

}
