package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The realm's schedulers (written by the admin GUI's exporter).
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "scheduler"
})
@XmlRootElement(name = "RealmSchedulerSet")
public class RealmSchedulerSet {

    @XmlElement(name = "Scheduler")
    protected List<Scheduler> scheduler;

    /**
     * Gets the live list of Scheduler elements, created empty on first use; add to it to add elements.
     */
    public List<Scheduler> getScheduler() {
        if (scheduler == null) {
            scheduler = new ArrayList<Scheduler>();
        }
        return this.scheduler;
    }

}
