package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A queue ACL: user entries and group entries.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queueACLEntry",
    "queueGroupACLEntry"
})
@XmlRootElement(name = "QueuePermissionSet")
public class QueuePermissionSet {

    @XmlElement(name = "QueueACLEntry")
    protected List<QueueACLEntry> queueACLEntry;
    @XmlElement(name = "QueueGroupACLEntry")
    protected List<QueueGroupACLEntry> queueGroupACLEntry;

    /**
     * Gets the live list of QueueACLEntry elements, created empty on first use; add to it to add elements.
     */
    public List<QueueACLEntry> getQueueACLEntry() {
        if (queueACLEntry == null) {
            queueACLEntry = new ArrayList<QueueACLEntry>();
        }
        return this.queueACLEntry;
    }

    /**
     * Gets the live list of QueueGroupACLEntry elements, created empty on first use; add to it to add elements.
     */
    public List<QueueGroupACLEntry> getQueueGroupACLEntry() {
        if (queueGroupACLEntry == null) {
            queueGroupACLEntry = new ArrayList<QueueGroupACLEntry>();
        }
        return this.queueGroupACLEntry;
    }

}
