package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A multicast configuration: basic, security and advanced parts.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmMulticastBasicConfigurationEntry",
    "realmMulticastSecurityConfigurationEntry",
    "realmMulticastAdvancedConfigurationEntry"
})
@XmlRootElement(name = "RealmMulticastConfigurationEntry")
public class RealmMulticastConfigurationEntry {

    @XmlElement(name = "RealmMulticastBasicConfigurationEntry")
    protected RealmMulticastBasicConfigurationEntry realmMulticastBasicConfigurationEntry;
    @XmlElement(name = "RealmMulticastSecurityConfigurationEntry")
    protected RealmMulticastSecurityConfigurationEntry realmMulticastSecurityConfigurationEntry;
    @XmlElement(name = "RealmMulticastAdvancedConfigurationEntry")
    protected RealmMulticastAdvancedConfigurationEntry realmMulticastAdvancedConfigurationEntry;

    /**
     * Gets the value of the realmMulticastBasicConfigurationEntry property; null when absent.
     */
    public RealmMulticastBasicConfigurationEntry getRealmMulticastBasicConfigurationEntry() {
        return realmMulticastBasicConfigurationEntry;
    }

    /**
     * Sets the value of the realmMulticastBasicConfigurationEntry property.
     */
    public void setRealmMulticastBasicConfigurationEntry(RealmMulticastBasicConfigurationEntry value) {
        this.realmMulticastBasicConfigurationEntry = value;
    }

    /**
     * Gets the value of the realmMulticastSecurityConfigurationEntry property; null when absent.
     */
    public RealmMulticastSecurityConfigurationEntry getRealmMulticastSecurityConfigurationEntry() {
        return realmMulticastSecurityConfigurationEntry;
    }

    /**
     * Sets the value of the realmMulticastSecurityConfigurationEntry property.
     */
    public void setRealmMulticastSecurityConfigurationEntry(RealmMulticastSecurityConfigurationEntry value) {
        this.realmMulticastSecurityConfigurationEntry = value;
    }

    /**
     * Gets the value of the realmMulticastAdvancedConfigurationEntry property; null when absent.
     */
    public RealmMulticastAdvancedConfigurationEntry getRealmMulticastAdvancedConfigurationEntry() {
        return realmMulticastAdvancedConfigurationEntry;
    }

    /**
     * Sets the value of the realmMulticastAdvancedConfigurationEntry property.
     */
    public void setRealmMulticastAdvancedConfigurationEntry(RealmMulticastAdvancedConfigurationEntry value) {
        this.realmMulticastAdvancedConfigurationEntry = value;
    }

}
