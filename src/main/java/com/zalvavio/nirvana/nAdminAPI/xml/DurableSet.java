package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The durable subscriptions of a channel.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "durableEntry"
})
@XmlRootElement(name = "DurableSet")
public class DurableSet {

    @XmlElement(name = "DurableAttributesEntry")
    protected List<DurableEntry> durableEntry;

    /**
     * Gets the live list of DurableAttributesEntry elements, created empty on first use; add to it to add elements.
     */
    public List<DurableEntry> getDurableEntry() {
        if (durableEntry == null) {
            durableEntry = new ArrayList<DurableEntry>();
        }
        return this.durableEntry;
    }

}
