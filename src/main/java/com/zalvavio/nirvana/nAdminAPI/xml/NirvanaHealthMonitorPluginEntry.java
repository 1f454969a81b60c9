package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NirvanaHealthMonitorPluginEntry complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="NirvanaHealthMonitorPluginEntry">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PluginConfigEntry" type="{}PluginConfigEntryType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NirvanaHealthMonitorPluginEntry", propOrder = {
    "pluginConfigEntry"
})
public class NirvanaHealthMonitorPluginEntry {

    // There is no setter. The list is created on first access, and callers add entries through the
    // live list the getter returns.
    @XmlElement(name = "PluginConfigEntry")
    protected List<PluginConfigEntryType> pluginConfigEntry;

    /**
     * Gets the value of the pluginConfigEntry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pluginConfigEntry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPluginConfigEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PluginConfigEntryType }
     * 
     * 
     */
    public List<PluginConfigEntryType> getPluginConfigEntry() {
        // After this the getter never returns null. If the getter is never called, the field stays
        // null and no PluginConfigEntry elements are written.
        if (pluginConfigEntry == null) {
            pluginConfigEntry = new ArrayList<PluginConfigEntryType>();
        }
        return this.pluginConfigEntry;
    }

}
