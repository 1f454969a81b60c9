package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An HTTPS (nhps) interface with its plug-ins.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmNHPSInterfaceEntry", propOrder = {
    "realmInterface",
    "interfacePermissionSet",
    "javascriptConfigEntry",
    "realmInterfacePlugin",
    "realmInterfaceSupportedCipherSet",
    "realmInterfaceSSLConfig"
})
public class RealmNHPSInterfaceEntry {

    @XmlElement(name = "RealmInterface")
    protected RealmInterfaceEntry realmInterface;
    @XmlElement(name = "InterfacePermissionSet")
    protected InterfacePermissionSet interfacePermissionSet;
    @XmlElement(name = "JavascriptConfigEntry")
    protected JavascriptConfigEntryType javascriptConfigEntry;
    @XmlElement(name = "RealmInterfacePlugin")
    protected List<RealmInterfacePluginEntry> realmInterfacePlugin;
    @XmlElement(name = "RealmInterfaceSupportedCipherSet")
    protected RealmInterfaceSupportedCipherSet realmInterfaceSupportedCipherSet;
    @XmlElement(name = "RealmInterfaceSSLConfig")
    protected RealmInterfaceSSLConfig realmInterfaceSSLConfig;

    /**
     * Gets the value of the realmInterface property; null when absent.
     */
    public RealmInterfaceEntry getRealmInterface() {
        return realmInterface;
    }

    /**
     * Sets the value of the realmInterface property.
     */
    public void setRealmInterface(RealmInterfaceEntry value) {
        this.realmInterface = value;
    }

    /**
     * Gets the value of the interfacePermissionSet property; null when absent.
     */
    public InterfacePermissionSet getInterfacePermissionSet() {
        return interfacePermissionSet;
    }

    /**
     * Sets the value of the interfacePermissionSet property.
     */
    public void setInterfacePermissionSet(InterfacePermissionSet value) {
        this.interfacePermissionSet = value;
    }

    /**
     * Gets the value of the javascriptConfigEntry property; null when absent.
     */
    public JavascriptConfigEntryType getJavascriptConfigEntry() {
        return javascriptConfigEntry;
    }

    /**
     * Sets the value of the javascriptConfigEntry property.
     */
    public void setJavascriptConfigEntry(JavascriptConfigEntryType value) {
        this.javascriptConfigEntry = value;
    }

    /**
     * Gets the live list of RealmInterfacePlugin elements, created empty on first use; add to it to add elements.
     */
    public List<RealmInterfacePluginEntry> getRealmInterfacePlugin() {
        if (realmInterfacePlugin == null) {
            realmInterfacePlugin = new ArrayList<RealmInterfacePluginEntry>();
        }
        return this.realmInterfacePlugin;
    }

    /**
     * Gets the value of the realmInterfaceSupportedCipherSet property; null when absent.
     */
    public RealmInterfaceSupportedCipherSet getRealmInterfaceSupportedCipherSet() {
        return realmInterfaceSupportedCipherSet;
    }

    /**
     * Sets the value of the realmInterfaceSupportedCipherSet property.
     */
    public void setRealmInterfaceSupportedCipherSet(RealmInterfaceSupportedCipherSet value) {
        this.realmInterfaceSupportedCipherSet = value;
    }

    /**
     * Gets the value of the realmInterfaceSSLConfig property; null when absent.
     */
    public RealmInterfaceSSLConfig getRealmInterfaceSSLConfig() {
        return realmInterfaceSSLConfig;
    }

    /**
     * Sets the value of the realmInterfaceSSLConfig property.
     */
    public void setRealmInterfaceSSLConfig(RealmInterfaceSSLConfig value) {
        this.realmInterfaceSSLConfig = value;
    }

}
