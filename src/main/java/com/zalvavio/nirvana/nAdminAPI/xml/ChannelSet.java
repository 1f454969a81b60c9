package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realm's channels.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "channelEntry"
})
@XmlRootElement(name = "ChannelSet")
public class ChannelSet {

    @XmlElement(name = "ChannelEntry")
    protected List<ChannelEntry> channelEntry;

    /**
     * Gets the live list of ChannelEntry elements, created empty on first use; add to it to add elements.
     */
    public List<ChannelEntry> getChannelEntry() {
        if (channelEntry == null) {
            channelEntry = new ArrayList<ChannelEntry>();
        }
        return this.channelEntry;
    }

}
