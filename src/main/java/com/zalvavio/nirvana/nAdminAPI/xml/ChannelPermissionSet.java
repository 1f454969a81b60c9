package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A channel ACL: user entries and group entries.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "channelACLEntry",
    "channelGroupACLEntry"
})
@XmlRootElement(name = "ChannelPermissionSet")
public class ChannelPermissionSet {

    @XmlElement(name = "ChannelACLEntry")
    protected List<ChannelACLEntry> channelACLEntry;
    @XmlElement(name = "ChannelGroupACLEntry")
    protected List<ChannelGroupACLEntry> channelGroupACLEntry;

    /**
     * Gets the live list of ChannelACLEntry elements, created empty on first use; add to it to add elements.
     */
    public List<ChannelACLEntry> getChannelACLEntry() {
        if (channelACLEntry == null) {
            channelACLEntry = new ArrayList<ChannelACLEntry>();
        }
        return this.channelACLEntry;
    }

    /**
     * Gets the live list of ChannelGroupACLEntry elements, created empty on first use; add to it to add elements.
     */
    public List<ChannelGroupACLEntry> getChannelGroupACLEntry() {
        if (channelGroupACLEntry == null) {
            channelGroupACLEntry = new ArrayList<ChannelGroupACLEntry>();
        }
        return this.channelGroupACLEntry;
    }

}
