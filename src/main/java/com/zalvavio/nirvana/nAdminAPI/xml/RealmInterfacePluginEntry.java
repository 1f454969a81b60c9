package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
* <p>Java class for RealmInterfacePluginEntry complex type.
* 
* <p>The following schema fragment specifies the expected content contained within this class.
* 
* <pre>
* &lt;complexType name="RealmInterfacePluginEntry">
*   &lt;complexContent>
*     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
*       &lt;sequence>
*         &lt;element name="NirvanaXMLPlugin" type="{}NirvanaXMLPluginEntry" minOccurs="0"/>
*         &lt;element name="NirvanaFilePlugin" type="{}NirvanaFilePluginEntry" minOccurs="0"/>
*         &lt;element name="NirvanaProxyPassThroughPlugin" type="{}NirvanaProxyPassThroughPluginEntry" minOccurs="0"/>
*         &lt;element name="NirvanaStatusPlugin" type="{}NirvanaStatusPluginEntry" minOccurs="0"/>
*         &lt;element name="NirvanaPasswordPlugin" type="{}NirvanaPasswordPluginEntry" minOccurs="0"/>
*         &lt;element name="NirvanaServletPlugin" type="{}NirvanaServletPluginEntry" minOccurs="0"/>
*         &lt;element name="NirvanaRESTPlugin" type="{}NirvanaRESTPluginEntry" minOccurs="0"/>
*         &lt;element name="NirvanaHealthMonitorPlugin" type="{}NirvanaHealthMonitorPluginEntry" minOccurs="0"/>
*         &lt;element name="NirvanaSOAPPlugin" type="{}NirvanaSOAPPluginEntry" minOccurs="0"/>
*       &lt;/sequence>
*       &lt;attribute name="mountPoint" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
*       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
*     &lt;/restriction>
*   &lt;/complexContent>
* &lt;/complexType>
* </pre>
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmInterfacePluginEntry", propOrder = {
		"nirvanaXMLPlugin",
		"nirvanaFilePlugin",
		"nirvanaProxyPassThroughPlugin",
		"nirvanaStatusPlugin",
		"nirvanaPasswordPlugin",
		"nirvanaServletPlugin",
		"nirvanaRESTPlugin",
		"nirvanaHealthMonitorPlugin",
		"nirvanaSOAPPlugin"
})
public class RealmInterfacePluginEntry {

	// Access is by field, so JAXB reads and writes these fields directly and the accessors below
	// play no part in binding. The propOrder list names these Java fields, not the XML element
	// names. Renaming a field without updating that list makes building the JAXB context fail.
	// Elements are written in that order, XML plugin first and health monitor last. Each plugin
	// element is optional and any mix of them may be set at once; a null field means the element
	// is absent and nothing is written for it.
	@XmlElement(name = "NirvanaXMLPlugin")
	protected NirvanaXMLPluginEntry nirvanaXMLPlugin;
	@XmlElement(name = "NirvanaFilePlugin")
	protected NirvanaFilePluginEntry nirvanaFilePlugin;
	@XmlElement(name = "NirvanaProxyPassThroughPlugin")
	protected NirvanaProxyPassThroughPluginEntry nirvanaProxyPassThroughPlugin;
	@XmlElement(name = "NirvanaStatusPlugin")
	protected NirvanaStatusPluginEntry nirvanaStatusPlugin;
	@XmlElement(name = "NirvanaPasswordPlugin")
	protected NirvanaPasswordPluginEntry nirvanaPasswordPlugin;
	@XmlElement(name = "NirvanaServletPlugin")
	protected NirvanaServletPluginEntry nirvanaServletPlugin;
	@XmlElement(name = "NirvanaRESTPlugin")
	protected NirvanaRESTPluginEntry nirvanaRESTPlugin;
	@XmlElement(name = "NirvanaHealthMonitorPlugin")
	protected NirvanaHealthMonitorPluginEntry nirvanaHealthMonitorPlugin;
	// Written by the admin GUI's exporter only.
	@XmlElement(name = "NirvanaSOAPPlugin")
	protected NirvanaSOAPPluginEntry nirvanaSOAPPlugin;
	// Here required only marks the attribute in a generated schema. Without schema validation, a
	// missing mountPoint unmarshals as null and a null one is simply not written. The same holds
	// for name below.
	@XmlAttribute(name = "mountPoint", required = true)
	protected String mountPoint;
	@XmlAttribute(name = "name", required = true)
	protected String name;

	/**
	 * Gets the value of the nirvanaXMLPlugin property.
	 *
	 * @return possible object is {@link NirvanaXMLPluginEntry }
	 * @see NirvanaXMLPluginEntry
	 */
	public NirvanaXMLPluginEntry getNirvanaXMLPlugin ()
	{
		// Null when no NirvanaXMLPlugin element was present; the same holds for every plugin
		// getter in this class.
		return this.nirvanaXMLPlugin;
	}

	/**
	 * Sets the value of the nirvanaXMLPlugin property.
	 *
	 * @param value allowed object is {@link NirvanaXMLPluginEntry }
	 * @see NirvanaXMLPluginEntry
	 */
	public void setNirvanaXMLPlugin (NirvanaXMLPluginEntry value)
	{
		// Stores the reference as given. Passing null drops the element from the next marshalled
		// output; the other plugin setters behave the same way.
		this.nirvanaXMLPlugin = value;
	}

	/**
	 * Gets the value of the nirvanaFilePlugin property.
	 *
	 * @return possible object is {@link NirvanaFilePluginEntry }
	 * @see NirvanaFilePluginEntry
	 */
	public NirvanaFilePluginEntry getNirvanaFilePlugin ()
	{
		return this.nirvanaFilePlugin;
	}

	/**
	 * Sets the value of the nirvanaFilePlugin property.
	 *
	 * @param value allowed object is {@link NirvanaFilePluginEntry }
	 * @see NirvanaFilePluginEntry
	 */
	public void setNirvanaFilePlugin (NirvanaFilePluginEntry value)
	{
		this.nirvanaFilePlugin = value;
	}

	/**
	 * Gets the value of the nirvanaProxyPassThroughPlugin property.
	 *
	 * @return possible object is {@link NirvanaProxyPassThroughPluginEntry }
	 * @see NirvanaProxyPassThroughPluginEntry
	 */
	public NirvanaProxyPassThroughPluginEntry getNirvanaProxyPassThroughPlugin ()
	{
		return this.nirvanaProxyPassThroughPlugin;
	}

	/**
	 * Sets the value of the nirvanaProxyPassThroughPlugin property.
	 *
	 * @param value allowed object is {@link NirvanaProxyPassThroughPluginEntry }
	 * @see NirvanaProxyPassThroughPluginEntry
	 */
	public void setNirvanaProxyPassThroughPlugin (NirvanaProxyPassThroughPluginEntry value)
	{
		this.nirvanaProxyPassThroughPlugin = value;
	}

	/**
	 * Gets the value of the nirvanaStatusPlugin property.
	 *
	 * @return possible object is {@link NirvanaStatusPluginEntry }
	 * @see NirvanaStatusPluginEntry
	 */
	public NirvanaStatusPluginEntry getNirvanaStatusPlugin ()
	{
		return this.nirvanaStatusPlugin;
	}

	/**
	 * Sets the value of the nirvanaStatusPlugin property.
	 *
	 * @param value allowed object is {@link NirvanaStatusPluginEntry }
	 * @see NirvanaStatusPluginEntry
	 */
	public void setNirvanaStatusPlugin (NirvanaStatusPluginEntry value)
	{
		this.nirvanaStatusPlugin = value;
	}

	/**
	 * Gets the value of the nirvanaPasswordPlugin property.
	 *
	 * @return possible object is {@link NirvanaPasswordPluginEntry }
	 * @see NirvanaPasswordPluginEntry
	 */
	public NirvanaPasswordPluginEntry getNirvanaPasswordPlugin ()
	{
		return this.nirvanaPasswordPlugin;
	}

	/**
	 * Sets the value of the nirvanaPasswordPlugin property.
	 *
	 * @param value allowed object is {@link NirvanaPasswordPluginEntry }
	 * @see NirvanaPasswordPluginEntry
	 */
	public void setNirvanaPasswordPlugin (NirvanaPasswordPluginEntry value)
	{
		this.nirvanaPasswordPlugin = value;
	}

	/**
	 * Gets the value of the nirvanaServletPlugin property.
	 *
	 * @return possible object is {@link NirvanaServletPluginEntry }
	 * @see NirvanaServletPluginEntry
	 */
	public NirvanaServletPluginEntry getNirvanaServletPlugin ()
	{
		return this.nirvanaServletPlugin;
	}

	/**
	 * Sets the value of the nirvanaServletPlugin property.
	 *
	 * @param value allowed object is {@link NirvanaServletPluginEntry }
	 * @see NirvanaServletPluginEntry
	 */
	public void setNirvanaServletPlugin (NirvanaServletPluginEntry value)
	{
		this.nirvanaServletPlugin = value;
	}

	/**
	 * Gets the value of the nirvanaRESTPlugin property.
	 *
	 * @return possible object is {@link NirvanaRESTPluginEntry }
	 * @see NirvanaRESTPluginEntry
	 */
	public NirvanaRESTPluginEntry getNirvanaRESTPlugin ()
	{
		return this.nirvanaRESTPlugin;
	}

	/**
	 * Sets the value of the nirvanaRESTPlugin property.
	 *
	 * @param value allowed object is {@link NirvanaRESTPluginEntry }
	 * @see NirvanaRESTPluginEntry
	 */
	public void setNirvanaRESTPlugin (NirvanaRESTPluginEntry value)
	{
		this.nirvanaRESTPlugin = value;
	}

	/**
	 * Gets the value of the nirvanaHealthMonitorPlugin property.
	 *
	 * @return possible object is {@link NirvanaHealthMonitorPluginEntry }
	 * @see NirvanaHealthMonitorPluginEntry
	 */
	public NirvanaHealthMonitorPluginEntry getNirvanaHealthMonitorPlugin ()
	{
		return this.nirvanaHealthMonitorPlugin;
	}

	/**
	 * Sets the value of the nirvanaHealthMonitorPlugin property.
	 *
	 * @param value allowed object is {@link NirvanaHealthMonitorPluginEntry }
	 * @see NirvanaHealthMonitorPluginEntry
	 */
	public void setNirvanaHealthMonitorPlugin (NirvanaHealthMonitorPluginEntry value)
	{
		this.nirvanaHealthMonitorPlugin = value;
	}

	/**
	 * Gets the value of the mountPoint property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getMountPoint ()
	{
		// May be null despite the required flag; see the note on the field.
		return this.mountPoint;
	}

	/**
	 * Sets the value of the mountPoint property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setMountPoint (String value)
	{
		this.mountPoint = value;
	}

	/**
	 * Gets the value of the name property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getName ()
	{
		// May be null for the same reason as mountPoint.
		return this.name;
	}

	/**
	 * Sets the value of the name property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setName (String value)
	{
		this.name = value;
	}

	/**
	 * Gets the value of the nirvanaSOAPPlugin property.
	 *
	 * @return possible object is {@link NirvanaSOAPPluginEntry }
	 * @see NirvanaSOAPPluginEntry
	 */
	public NirvanaSOAPPluginEntry getNirvanaSOAPPlugin ()
	{
		return this.nirvanaSOAPPlugin;
	}

	/**
	 * Sets the value of the nirvanaSOAPPlugin property.
	 *
	 * @param value allowed object is {@link NirvanaSOAPPluginEntry }
	 * @see NirvanaSOAPPluginEntry
	 */
	public void setNirvanaSOAPPlugin (NirvanaSOAPPluginEntry value)
	{
		this.nirvanaSOAPPlugin = value;
	}

}
