package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The publish keys of a channel.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "channelKeyEntry"
})
@XmlRootElement(name = "ChannelKeySet")
public class ChannelKeySet {

    @XmlElement(name = "ChannelKeyEntry")
    protected List<ChannelKeyEntry> channelKeyEntry;

    /**
     * Gets the live list of ChannelKeyEntry elements, created empty on first use; add to it to add elements.
     */
    public List<ChannelKeyEntry> getChannelKeyEntry() {
        if (channelKeyEntry == null) {
            channelKeyEntry = new ArrayList<ChannelKeyEntry>();
        }
        return this.channelKeyEntry;
    }

}
