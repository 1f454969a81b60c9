package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"namedObjectEntry"})
@XmlRootElement(name = "NamedObjectSet")
public class NamedObjectSet
{
	// Each entry is written as a repeated namedObjectEntry element, with no wrapper element around
	// the list.
	@XmlElement(required = true, name = "namedObjectEntry")
    protected List<NamedObjectEntry> namedObjectEntry;

    /**
     * Gets the value of the namedObjectEntry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the namedObjectEntry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNamedObjectEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NamedObjectEntry }
     * 
     * 
     */
    public List<NamedObjectEntry> getNamedObjectEntry() {
        // Unmarshalling sets the field directly and leaves it null when no entries are present, so
        // creating the list here means callers never get null.
        if (namedObjectEntry == null) {
            namedObjectEntry = new ArrayList<NamedObjectEntry>();
        }
        return this.namedObjectEntry;
    }
}
