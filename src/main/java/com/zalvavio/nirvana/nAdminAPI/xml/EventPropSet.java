package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The properties of an event.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "eventProp"
})
@XmlRootElement(name = "EventPropSet")
public class EventPropSet {

    @XmlElement(name = "EventProp")
    protected List<EventProp> eventProp;

    /**
     * Gets the live list of EventProp elements, created empty on first use; add to it to add elements.
     */
    public List<EventProp> getEventProp() {
        if (eventProp == null) {
            eventProp = new ArrayList<EventProp>();
        }
        return this.eventProp;
    }

}
