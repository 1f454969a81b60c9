package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One configuration group and its items.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "configItem"
})
@XmlRootElement(name = "ConfigGroup")
public class ConfigGroup {

    @XmlElement(name = "ConfigItem")
    protected List<ConfigItem> configItem;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the live list of ConfigItem elements, created empty on first use; add to it to add elements.
     */
    public List<ConfigItem> getConfigItem() {
        if (configItem == null) {
            configItem = new ArrayList<ConfigItem>();
        }
        return this.configItem;
    }

    /**
     * Gets the value of the name property; null when absent.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

}
