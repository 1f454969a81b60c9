package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The header attributes of an event.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "eventAttrib"
})
@XmlRootElement(name = "EventAttribSet")
public class EventAttribSet {

    @XmlElement(name = "EventAttrib")
    protected List<EventAttrib> eventAttrib;

    /**
     * Gets the live list of EventAttrib elements, created empty on first use; add to it to add elements.
     */
    public List<EventAttrib> getEventAttrib() {
        if (eventAttrib == null) {
            eventAttrib = new ArrayList<EventAttrib>();
        }
        return this.eventAttrib;
    }

}
