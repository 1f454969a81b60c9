package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The via list of an interface: user entries and group entries.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "interfaceACLEntry",
    "interfaceGroupACLEntry"
})
@XmlRootElement(name = "InterfacePermissionSet")
public class InterfacePermissionSet {

    @XmlElement(name = "InterfaceACLEntry")
    protected List<InterfaceACLEntry> interfaceACLEntry;
    @XmlElement(name = "InterfaceGroupACLEntry")
    protected List<InterfaceGroupACLEntry> interfaceGroupACLEntry;

    /**
     * Gets the live list of InterfaceACLEntry elements, created empty on first use; add to it to add elements.
     */
    public List<InterfaceACLEntry> getInterfaceACLEntry() {
        if (interfaceACLEntry == null) {
            interfaceACLEntry = new ArrayList<InterfaceACLEntry>();
        }
        return this.interfaceACLEntry;
    }

    /**
     * Gets the live list of InterfaceGroupACLEntry elements, created empty on first use; add to it to add elements.
     */
    public List<InterfaceGroupACLEntry> getInterfaceGroupACLEntry() {
        if (interfaceGroupACLEntry == null) {
            interfaceGroupACLEntry = new ArrayList<InterfaceGroupACLEntry>();
        }
        return this.interfaceGroupACLEntry;
    }

}
