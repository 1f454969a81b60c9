package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realm's data groups (written by the admin GUI's exporter).
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "dataGroupEntry"
})
@XmlRootElement(name = "DataGroupSet")
public class DataGroupSet {

    @XmlElement(name = "DataGroupEntry")
    protected List<DataGroupEntry> dataGroupEntry;

    /**
     * Gets the live list of DataGroupEntry elements, created empty on first use; add to it to add elements.
     */
    public List<DataGroupEntry> getDataGroupEntry() {
        if (dataGroupEntry == null) {
            dataGroupEntry = new ArrayList<DataGroupEntry>();
        }
        return this.dataGroupEntry;
    }

}
