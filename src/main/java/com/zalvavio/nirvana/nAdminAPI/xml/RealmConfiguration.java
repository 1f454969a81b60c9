package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realm's configuration groups.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "configGroup"
})
@XmlRootElement(name = "RealmConfiguration")
public class RealmConfiguration {

    @XmlElement(name = "ConfigGroup")
    protected List<ConfigGroup> configGroup;

    /**
     * Gets the live list of ConfigGroup elements, created empty on first use; add to it to add elements.
     */
    public List<ConfigGroup> getConfigGroup() {
        if (configGroup == null) {
            configGroup = new ArrayList<ConfigGroup>();
        }
        return this.configGroup;
    }

}
