package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A data group: attributes, conflation, publishers and nested groups.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "dataGroupAttributesEntry",
    "conflationAttributesEntry",
    "dataGroupPublisherEntry",
    "nestedGroupEntry"
})
@XmlRootElement(name = "DataGroupEntry")
public class DataGroupEntry {

    @XmlElement(name = "DataGroupAttributesEntry")
    protected DataGroupAttributesEntry dataGroupAttributesEntry;
    @XmlElement(name = "ConflationAttributesEntry")
    protected ConflationAttributesEntry conflationAttributesEntry;
    @XmlElement(name = "DataGroupPublisherEntry")
    protected List<DataGroupPublisherEntry> dataGroupPublisherEntry;
    @XmlElement(name = "NestedGroupEntry")
    protected List<NestedGroupEntry> nestedGroupEntry;

    /**
     * Gets the value of the dataGroupAttributesEntry property; null when absent.
     */
    public DataGroupAttributesEntry getDataGroupAttributesEntry() {
        return dataGroupAttributesEntry;
    }

    /**
     * Sets the value of the dataGroupAttributesEntry property.
     */
    public void setDataGroupAttributesEntry(DataGroupAttributesEntry value) {
        this.dataGroupAttributesEntry = value;
    }

    /**
     * Gets the value of the conflationAttributesEntry property; null when absent.
     */
    public ConflationAttributesEntry getConflationAttributesEntry() {
        return conflationAttributesEntry;
    }

    /**
     * Sets the value of the conflationAttributesEntry property.
     */
    public void setConflationAttributesEntry(ConflationAttributesEntry value) {
        this.conflationAttributesEntry = value;
    }

    /**
     * Gets the live list of DataGroupPublisherEntry elements, created empty on first use; add to it to add elements.
     */
    public List<DataGroupPublisherEntry> getDataGroupPublisherEntry() {
        if (dataGroupPublisherEntry == null) {
            dataGroupPublisherEntry = new ArrayList<DataGroupPublisherEntry>();
        }
        return this.dataGroupPublisherEntry;
    }

    /**
     * Gets the live list of NestedGroupEntry elements, created empty on first use; add to it to add elements.
     */
    public List<NestedGroupEntry> getNestedGroupEntry() {
        if (nestedGroupEntry == null) {
            nestedGroupEntry = new ArrayList<NestedGroupEntry>();
        }
        return this.nestedGroupEntry;
    }

}
