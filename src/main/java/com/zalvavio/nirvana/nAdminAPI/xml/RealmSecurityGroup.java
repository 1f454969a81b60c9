package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A security group: its name, the groups it holds and its subjects.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmSecurityGroupEntry",
    "securityGroupReferenceEntry",
    "securityGroupSubjectEntry"
})
@XmlRootElement(name = "RealmSecurityGroup")
public class RealmSecurityGroup {

    @XmlElement(name = "RealmSecurityGroupEntry")
    protected RealmSecurityGroupEntry realmSecurityGroupEntry;
    @XmlElement(name = "SecurityGroupReferenceEntry")
    protected List<SecurityGroupReferenceEntry> securityGroupReferenceEntry;
    @XmlElement(name = "SecurityGroupSubjectEntry")
    protected List<SecurityGroupSubjectEntry> securityGroupSubjectEntry;

    /**
     * Gets the value of the realmSecurityGroupEntry property; null when absent.
     */
    public RealmSecurityGroupEntry getRealmSecurityGroupEntry() {
        return realmSecurityGroupEntry;
    }

    /**
     * Sets the value of the realmSecurityGroupEntry property.
     */
    public void setRealmSecurityGroupEntry(RealmSecurityGroupEntry value) {
        this.realmSecurityGroupEntry = value;
    }

    /**
     * Gets the live list of SecurityGroupReferenceEntry elements, created empty on first use; add to it to add elements.
     */
    public List<SecurityGroupReferenceEntry> getSecurityGroupReferenceEntry() {
        if (securityGroupReferenceEntry == null) {
            securityGroupReferenceEntry = new ArrayList<SecurityGroupReferenceEntry>();
        }
        return this.securityGroupReferenceEntry;
    }

    /**
     * Gets the live list of SecurityGroupSubjectEntry elements, created empty on first use; add to it to add elements.
     */
    public List<SecurityGroupSubjectEntry> getSecurityGroupSubjectEntry() {
        if (securityGroupSubjectEntry == null) {
            securityGroupSubjectEntry = new ArrayList<SecurityGroupSubjectEntry>();
        }
        return this.securityGroupSubjectEntry;
    }

}
