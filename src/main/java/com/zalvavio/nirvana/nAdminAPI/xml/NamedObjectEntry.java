package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so accessor names such as getID or isClusterWide play no part in the
 * XML; only the annotation names do.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "NamedObjectAttributesEntry")
public class NamedObjectEntry
{
	@XmlAttribute(name = "name", required = true)
	protected String name;
	/**
	 * Every attribute after name uses a wrapper type, so an absent attribute stays null, and a
	 * null field is left out when marshalled.
	 */
	@XmlAttribute(name = "selector")
    protected String selector;
	@XmlAttribute(name = "ID")
    protected Long id;
	@XmlAttribute(name = "EID")
    protected Long eid;
	@XmlAttribute(name = "outstandingEvents")
    protected Long outstandingEvents;
	@XmlAttribute(name = "clusterWide")
	protected Boolean clusterWide;
	@XmlAttribute(name = "persistent")
	protected Boolean persistent;
	@XmlAttribute(name = "priorityEnabled")
	protected Boolean priorityEnabled;
	@XmlAttribute(name = "queued")
	protected Boolean queued;
	@XmlAttribute(name = "shared")
	protected Boolean shared;
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the selector
	 */
	public String getSelector() {
		return selector;
	}
	/**
	 * @param selector the selector to set
	 */
	public void setSelector(String selector) {
		this.selector = selector;
	}
	/**
	 * @return the id
	 */
	public Long getID() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setID(Long id) {
		this.id = id;
	}
	/**
	 * @return the eid
	 */
	public Long getEID() {
		return eid;
	}
	/**
	 * @param eid the eid to set
	 */
	public void setEID(Long eid) {
		this.eid = eid;
	}
	/**
	 * @return the outstandingEvents
	 */
	public Long getOutstandingEvents() {
		return outstandingEvents;
	}
	/**
	 * @param outstandingEvents the outstandingEvents to set
	 */
	public void setOutstandingEvents(Long outstandingEvents) {
		this.outstandingEvents = outstandingEvents;
	}
	/**
	 * @return the clusterWide
	 */
	public Boolean isClusterWide() {
		// Returns null when the attribute was absent, and unboxing that to boolean throws
		// NullPointerException; the other is-getters behave the same.
		return clusterWide;
	}
	/**
	 * @param clusterWide the clusterWide to set
	 */
	public void setClusterWide(Boolean clusterWide) {
		this.clusterWide = clusterWide;
	}
	/**
	 * @return the persistent
	 */
	public Boolean isPersistent() {
		return persistent;
	}
	/**
	 * @param persistent the persistent to set
	 */
	public void setPersistent(Boolean persistent) {
		this.persistent = persistent;
	}
	/**
	 * @return the priorityEnabled
	 */
	public Boolean isPriorityEnabled() {
		return priorityEnabled;
	}
	/**
	 * @param priorityEnabled the priorityEnabled to set
	 */
	public void setPriorityEnabled(Boolean priorityEnabled) {
		this.priorityEnabled = priorityEnabled;
	}
	/**
	 * @return the queued
	 */
	public Boolean isQueued() {
		return queued;
	}
	/**
	 * @param queued the queued to set
	 */
	public void setQueued(Boolean queued) {
		this.queued = queued;
	}
	/**
	 * @return the shared
	 */
	public Boolean isShared() {
		return shared;
	}
	/**
	 * @param shared the shared to set
	 */
	public void setShared(Boolean shared) {
		this.shared = shared;
	}
}
