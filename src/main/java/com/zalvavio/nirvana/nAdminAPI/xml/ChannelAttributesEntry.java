package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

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
 *       &lt;attribute name="TTL" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="capacity" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="EID" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="jmsEngine" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="mergeEngine" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="type">
 *         &lt;simpleType>
 *           &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *           &lt;/restriction>
 *         &lt;/simpleType>
 *       &lt;/attribute>
 *       &lt;attribute name="deadEventStore" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="clusterWide" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelAttributesEntry")
public class ChannelAttributesEntry {

    /**
     * Access is by field, so JAXB reads and writes these fields directly and never calls the
     * setters during unmarshalling. Only name is required by the schema. The other attributes use
     * wrapper types so that an absent attribute stays null rather than becoming 0 or false.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "TTL")
    protected Long ttl;
    @XmlAttribute(name = "capacity")
    protected Integer capacity;
    @XmlAttribute(name = "EID")
    protected Long eid;
    @XmlAttribute(name = "jmsEngine")
    protected Boolean jmsEngine;
    @XmlAttribute(name = "mergeEngine")
    protected Boolean mergeEngine;
    /**
     * On unmarshal this adapter trims leading and trailing whitespace and collapses inner runs to
     * one space, to fit the xs:token restriction. For example, "  a   b " becomes "a b".
     * deadEventStore below gets no such treatment.
     */
    @XmlAttribute(name = "type")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String type;
    @XmlAttribute(name = "deadEventStore")
    protected String deadEventStore;
    @XmlAttribute(name = "clusterWide")
    protected Boolean clusterWide;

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
     * Gets the value of the ttl property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getTTL() {
        // This returns null when the TTL attribute was absent. Assigning it to a primitive long
        // then throws NullPointerException.
        return ttl;
    }

    /**
     * Sets the value of the ttl property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setTTL(Long value) {
        this.ttl = value;
    }

    /**
     * Gets the value of the capacity property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getCapacity() {
        return capacity;
    }

    /**
     * Sets the value of the capacity property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setCapacity(Integer value) {
        this.capacity = value;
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
     * Gets the value of the jmsEngine property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isJmsEngine() {
        // This returns null when jmsEngine was absent. Using it directly in a condition then
        // throws NullPointerException on unboxing.
        return jmsEngine;
    }

    /**
     * Sets the value of the jmsEngine property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setJmsEngine(Boolean value) {
        this.jmsEngine = value;
    }

    /**
     * Gets the value of the mergeEngine property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isMergeEngine() {
        return mergeEngine;
    }

    /**
     * Sets the value of the mergeEngine property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setMergeEngine(Boolean value) {
        this.mergeEngine = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the deadEventStore property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDeadEventStore() {
        return deadEventStore;
    }

    /**
     * Sets the value of the deadEventStore property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDeadEventStore(String value) {
        this.deadEventStore = value;
    }

    /**
     * Gets the value of the clusterWide property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isClusterWide() {
        return clusterWide;
    }

    /**
     * Sets the value of the clusterWide property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setClusterWide(Boolean value) {
        this.clusterWide = value;
    }

}
