package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realm's queues.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queueEntry"
})
@XmlRootElement(name = "QueueSet")
public class QueueSet {

    @XmlElement(name = "QueueEntry")
    protected List<QueueEntry> queueEntry;

    /**
     * Gets the live list of QueueEntry elements, created empty on first use; add to it to add elements.
     */
    public List<QueueEntry> getQueueEntry() {
        if (queueEntry == null) {
            queueEntry = new ArrayList<QueueEntry>();
        }
        return this.queueEntry;
    }

}
