package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}RealmConfiguration" minOccurs="0"/>
 *         &lt;element ref="{}RealmPermissionSet" minOccurs="0"/>
 *         &lt;element ref="{}ClusterSet" minOccurs="0"/>
 *         &lt;element ref="{}RealmSet" minOccurs="0"/>
 *         &lt;element ref="{}ChannelSet" minOccurs="0"/>
 *         &lt;element ref="{}QueueSet" minOccurs="0"/>
 *         &lt;element ref="{}RealmInterfaces" minOccurs="0"/>
 *         &lt;element ref="{}RealmSecurityGroupSet" minOccurs="0"/>
 *         &lt;element ref="{}DataGroupSet" minOccurs="0"/>
 *         &lt;element ref="{}RealmSchedulerSet" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="exportDate" use="required" type="{http://www.w3.org/2001/XMLSchema}date" />
 *       &lt;attribute name="comment" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="buildInfo" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmConfiguration",
    "realmPermissionSet",
    "clusterSet",
    "realmSet",
    "channelSet",
    "queueSet",
    "realmInterfaces",
    "realmSecurityGroupSet",
    "dataGroupSet",
    "realmSchedulerSet"
})
@XmlRootElement(name = "NirvanaRealm")
public class NirvanaRealm {

    // All child elements are optional, so each getter may return null. The propOrder list fixes
    // the order in which these elements are written and must name these fields exactly.
    @XmlElement(name = "RealmConfiguration")
    protected RealmConfiguration realmConfiguration;
    @XmlElement(name = "RealmPermissionSet")
    protected RealmPermissionSet realmPermissionSet;
    @XmlElement(name = "ClusterSet")
    protected ClusterSet clusterSet;
    @XmlElement(name = "RealmSet")
    protected RealmSet realmSet;
    @XmlElement(name = "ChannelSet")
    protected ChannelSet channelSet;
    @XmlElement(name = "QueueSet")
    protected QueueSet queueSet;
    // The element is named RealmInterfaces, but its type is RealmInterfaceSet. propOrder refers to
    // the field name, realmInterfaces.
    @XmlElement(name = "RealmInterfaces")
    protected RealmInterfaceSet realmInterfaces;
    @XmlElement(name = "RealmSecurityGroupSet")
    protected RealmSecurityGroupSet realmSecurityGroupSet;
    // Data groups and schedulers are written by the admin GUI's exporter only.
    @XmlElement(name = "DataGroupSet")
    protected DataGroupSet dataGroupSet;
    @XmlElement(name = "RealmSchedulerSet")
    protected RealmSchedulerSet realmSchedulerSet;
    // name and exportDate are marked required for the schema. When marshalling without a schema
    // set, a null value is simply left out rather than rejected.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // exportDate has no default and is declared as an xs:date attribute. A realm built in code
    // needs this set before export for the output to match the schema.
    @XmlAttribute(name = "exportDate", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar exportDate;
    @XmlAttribute(name = "comment")
    protected String comment;
    // version and buildInfo are optional free-form strings with no format checks.
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "buildInfo")
    protected String buildInfo;

    /**
     * Gets the value of the realmConfiguration property.
     * 
     * @return
     *     possible object is
     *     {@link RealmConfiguration }
     *     
     */
    public RealmConfiguration getRealmConfiguration() {
        return realmConfiguration;
    }

    /**
     * Sets the value of the realmConfiguration property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmConfiguration }
     *     
     */
    public void setRealmConfiguration(RealmConfiguration value) {
        this.realmConfiguration = value;
    }

    /**
     * Gets the value of the realmPermissionSet property.
     * 
     * @return
     *     possible object is
     *     {@link RealmPermissionSet }
     *     
     */
    public RealmPermissionSet getRealmPermissionSet() {
        return realmPermissionSet;
    }

    /**
     * Sets the value of the realmPermissionSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmPermissionSet }
     *     
     */
    public void setRealmPermissionSet(RealmPermissionSet value) {
        this.realmPermissionSet = value;
    }

    /**
     * Gets the value of the clusterSet property.
     * 
     * @return
     *     possible object is
     *     {@link ClusterSet }
     *     
     */
    public ClusterSet getClusterSet() {
        return clusterSet;
    }

    /**
     * Sets the value of the clusterSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClusterSet }
     *     
     */
    public void setClusterSet(ClusterSet value) {
        this.clusterSet = value;
    }

    /**
     * Gets the value of the realmSet property.
     * 
     * @return
     *     possible object is
     *     {@link RealmSet }
     *     
     */
    public RealmSet getRealmSet() {
        return realmSet;
    }

    /**
     * Sets the value of the realmSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmSet }
     *     
     */
    public void setRealmSet(RealmSet value) {
        this.realmSet = value;
    }

    /**
     * Gets the value of the channelSet property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelSet }
     *     
     */
    public ChannelSet getChannelSet() {
        return channelSet;
    }

    /**
     * Sets the value of the channelSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelSet }
     *     
     */
    public void setChannelSet(ChannelSet value) {
        this.channelSet = value;
    }

    /**
     * Gets the value of the queueSet property.
     * 
     * @return
     *     possible object is
     *     {@link QueueSet }
     *     
     */
    public QueueSet getQueueSet() {
        return queueSet;
    }

    /**
     * Sets the value of the queueSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link QueueSet }
     *     
     */
    public void setQueueSet(QueueSet value) {
        this.queueSet = value;
    }

    /**
     * Gets the value of the realmInterfaces property.
     * 
     * @return
     *     possible object is
     *     {@link RealmInterfaceSet }
     *     
     */
    public RealmInterfaceSet getRealmInterfaces() {
        return realmInterfaces;
    }

    /**
     * Sets the value of the realmInterfaces property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmInterfaceSet }
     *     
     */
    public void setRealmInterfaces(RealmInterfaceSet value) {
        this.realmInterfaces = value;
    }

    /**
     * Gets the value of the realmSecurityGroupSet property.
     * 
     * @return
     *     possible object is
     *     {@link RealmSecurityGroupSet }
     *     
     */
    public RealmSecurityGroupSet getRealmSecurityGroupSet() {
        return realmSecurityGroupSet;
    }

    /**
     * Sets the value of the realmSecurityGroupSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmSecurityGroupSet }
     *     
     */
    public void setRealmSecurityGroupSet(RealmSecurityGroupSet value) {
        this.realmSecurityGroupSet = value;
    }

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
     * Gets the value of the exportDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getExportDate() {
        // XMLGregorianCalendar is mutable and the held object is returned directly. Changing it
        // through this reference changes the realm's export date.
        return exportDate;
    }

    /**
     * Sets the value of the exportDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setExportDate(XMLGregorianCalendar value) {
        // The calendar is stored as passed, not copied. Later changes by the caller alter what
        // gets exported.
        this.exportDate = value;
    }

    /**
     * Gets the value of the comment property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComment() {
        return comment;
    }

    /**
     * Sets the value of the comment property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComment(String value) {
        this.comment = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the buildInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuildInfo() {
        return buildInfo;
    }

    /**
     * Sets the value of the buildInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuildInfo(String value) {
        this.buildInfo = value;
    }

    /**
     * Gets the value of the dataGroupSet property.
     * 
     * @return
     *     possible object is
     *     {@link DataGroupSet }
     *     
     */
    public DataGroupSet getDataGroupSet() {
        return dataGroupSet;
    }

    /**
     * Sets the value of the dataGroupSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataGroupSet }
     *     
     */
    public void setDataGroupSet(DataGroupSet value) {
        this.dataGroupSet = value;
    }

    /**
     * Gets the value of the realmSchedulerSet property.
     * 
     * @return
     *     possible object is
     *     {@link RealmSchedulerSet }
     *     
     */
    public RealmSchedulerSet getRealmSchedulerSet() {
        return realmSchedulerSet;
    }

    /**
     * Sets the value of the realmSchedulerSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmSchedulerSet }
     *     
     */
    public void setRealmSchedulerSet(RealmSchedulerSet value) {
        this.realmSchedulerSet = value;
    }

}
