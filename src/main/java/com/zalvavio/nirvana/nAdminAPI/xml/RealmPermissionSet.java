package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realm ACL: user entries and group entries.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmACLEntry",
    "realmGroupACLEntry"
})
@XmlRootElement(name = "RealmPermissionSet")
public class RealmPermissionSet {

    @XmlElement(name = "RealmACLEntry")
    protected List<RealmACLEntry> realmACLEntry;
    @XmlElement(name = "RealmGroupACLEntry")
    protected List<RealmGroupACLEntry> realmGroupACLEntry;

    /**
     * Gets the live list of RealmACLEntry elements, created empty on first use; add to it to add elements.
     */
    public List<RealmACLEntry> getRealmACLEntry() {
        if (realmACLEntry == null) {
            realmACLEntry = new ArrayList<RealmACLEntry>();
        }
        return this.realmACLEntry;
    }

    /**
     * Gets the live list of RealmGroupACLEntry elements, created empty on first use; add to it to add elements.
     */
    public List<RealmGroupACLEntry> getRealmGroupACLEntry() {
        if (realmGroupACLEntry == null) {
            realmGroupACLEntry = new ArrayList<RealmGroupACLEntry>();
        }
        return this.realmGroupACLEntry;
    }

}
