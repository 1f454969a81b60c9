package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A socket (nsp) interface.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmNSPInterfaceEntry", propOrder = {
    "realmInterface",
    "interfacePermissionSet"
})
public class RealmNSPInterfaceEntry {

    @XmlElement(name = "RealmInterface")
    protected RealmInterfaceEntry realmInterface;
    @XmlElement(name = "InterfacePermissionSet")
    protected InterfacePermissionSet interfacePermissionSet;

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

}
