package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realm's security groups.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmSecurityGroup"
})
@XmlRootElement(name = "RealmSecurityGroupSet")
public class RealmSecurityGroupSet {

    @XmlElement(name = "RealmSecurityGroup")
    protected List<RealmSecurityGroup> realmSecurityGroup;

    /**
     * Gets the live list of RealmSecurityGroup elements, created empty on first use; add to it to add elements.
     */
    public List<RealmSecurityGroup> getRealmSecurityGroup() {
        if (realmSecurityGroup == null) {
            realmSecurityGroup = new ArrayList<RealmSecurityGroup>();
        }
        return this.realmSecurityGroup;
    }

}
