package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The settings of the realm status plug-in.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NirvanaStatusPluginEntry", propOrder = {
    "pluginConfigEntry"
})
public class NirvanaStatusPluginEntry {

    @XmlElement(name = "PluginConfigEntry")
    protected List<PluginConfigEntryType> pluginConfigEntry;

    /**
     * Gets the live list of PluginConfigEntry elements, created empty on first use; add to it to add elements.
     */
    public List<PluginConfigEntryType> getPluginConfigEntry() {
        if (pluginConfigEntry == null) {
            pluginConfigEntry = new ArrayList<PluginConfigEntryType>();
        }
        return this.pluginConfigEntry;
    }

}
