package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="selector" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ID" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="EID" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="outstandingEvents" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="shared" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="serial" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DurableAttributesEntry")
public class DurableEntry {

    /**
     * The root element name is DurableAttributesEntry, not the class name. Documents must use that
     * element name.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "selector")
    protected String selector;
    @XmlAttribute(name = "ID")
    protected Long id;
    @XmlAttribute(name = "EID")
    protected Long eid;
    @XmlAttribute(name = "outstandingEvents")
    protected Long outstandingEvents;
    /**
     * Transient fields are never written to or read from XML. After unmarshalling, priorityEnabled
     * and queued keep their FALSE defaults, because JAXB runs the no-argument constructor.
     */
    @XmlTransient
    protected Boolean priorityEnabled = Boolean.FALSE;
    @XmlTransient
    protected Boolean queued = Boolean.FALSE;
    /**
     * shared and serial default to FALSE, so a missing attribute unmarshals as FALSE instead of
     * null. Because the value is non-null, marshalling writes shared="false" and serial="false"
     * even if they were never set.
     */
    @XmlAttribute(name = "shared")
    protected Boolean shared = Boolean.FALSE;
    @XmlAttribute(name = "serial")
    protected Boolean serial = Boolean.FALSE;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the selector property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSelector() {
        return selector;
    }

    /**
     * Sets the value of the selector property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSelector(String value) {
        this.selector = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getID() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setID(Long value) {
        this.id = value;
    }

    /**
     * Gets the value of the eid property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getEID() {
        return eid;
    }

    /**
     * Sets the value of the eid property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setEID(Long value) {
        this.eid = value;
    }

    /**
     * Gets the value of the outstandingEvents property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getOutstandingEvents() {
        return outstandingEvents;
    }

    /**
     * Sets the value of the outstandingEvents property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setOutstandingEvents(Long value) {
        this.outstandingEvents = value;
    }

    /**
     * Gets the value of the priorityEnabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isPriorityEnabled() {
        // This can still return null if setPriorityEnabled(null) was called. The default only
        // covers the unset case.
        return priorityEnabled;
    }

    /**
     * Sets the value of the priorityEnabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setPriorityEnabled(Boolean value) {
        this.priorityEnabled = value;
    }

    /**
     * Gets the value of the queued property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isQueued() {
        return queued;
    }

    /**
     * Sets the value of the queued property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setQueued(Boolean value) {
        this.queued = value;
    }

    /**
     * Gets the value of the shared property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isShared() {
        return shared;
    }

    /**
     * Sets the value of the shared property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShared(Boolean value) {
        // Passing null removes the attribute from marshalled output and makes isShared return
        // null.
        this.shared = value;
    }

    /**
     * Gets the value of the serial property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSerial() {
        return serial;
    }

    /**
     * Sets the value of the serial property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSerial(Boolean value) {
        this.serial = value;
    }

}
