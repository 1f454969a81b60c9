package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ciphers an SSL interface enables.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmInterfaceSupportedCipher"
})
@XmlRootElement(name = "RealmInterfaceSupportedCipherSet")
public class RealmInterfaceSupportedCipherSet {

    @XmlElement(name = "RealmInterfaceSupportedCipher")
    protected List<RealmInterfaceSupportedCipher> realmInterfaceSupportedCipher;

    /**
     * Gets the live list of RealmInterfaceSupportedCipher elements, created empty on first use; add to it to add elements.
     */
    public List<RealmInterfaceSupportedCipher> getRealmInterfaceSupportedCipher() {
        if (realmInterfaceSupportedCipher == null) {
            realmInterfaceSupportedCipher = new ArrayList<RealmInterfaceSupportedCipher>();
        }
        return this.realmInterfaceSupportedCipher;
    }

}
