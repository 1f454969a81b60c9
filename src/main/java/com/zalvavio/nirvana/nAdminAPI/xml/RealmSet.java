package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realms known to the realm.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmEntry"
})
@XmlRootElement(name = "RealmSet")
public class RealmSet {

    @XmlElement(name = "RealmEntry")
    protected List<RealmEntry> realmEntry;

    /**
     * Gets the live list of RealmEntry elements, created empty on first use; add to it to add elements.
     */
    public List<RealmEntry> getRealmEntry() {
        if (realmEntry == null) {
            realmEntry = new ArrayList<RealmEntry>();
        }
        return this.realmEntry;
    }

}
