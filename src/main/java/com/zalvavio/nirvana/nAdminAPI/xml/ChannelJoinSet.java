package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The joins from a channel.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "channelJoinEntry"
})
@XmlRootElement(name = "ChannelJoinSet")
public class ChannelJoinSet {

    @XmlElement(name = "ChannelJoinEntry")
    protected List<ChannelJoinEntry> channelJoinEntry;

    /**
     * Gets the live list of ChannelJoinEntry elements, created empty on first use; add to it to add elements.
     */
    public List<ChannelJoinEntry> getChannelJoinEntry() {
        if (channelJoinEntry == null) {
            channelJoinEntry = new ArrayList<ChannelJoinEntry>();
        }
        return this.channelJoinEntry;
    }

}
