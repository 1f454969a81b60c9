/*
 * Builds an XML snapshot of a realm's configuration and access-control list and writes it to a
 * file that must not already exist. The constructor sets the environment directories, rejects an
 * existing target file and calls prepareXML, which creates the DOM document and its NirvanaRealm
 * root. exportAll then fills that root, first with config groups from exportConfiguration and then
 * with ACL entries from exportPermissionsSet, and serialises the tree to the file. Every element
 * is created through the document held by myHelper and hung under the shared rootElement, so
 * prepareXML must have run before any export method.
 */
package com.zalvavio.nirvana.server.api;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.initialisation.nConfigTask;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for exporting the current Realm-specific configuration settings to an XML file.
 */
public class nExportConfiguration {
	
	/**
	 * Wraps the DOM document built in prepareXML; every element is created through its getDoc().
	 */
	private xmlHelper myHelper ;
	
	/**
	 * Target file resolved from the constructor's URL; exportAll writes to it.
	 */
	File exportFile;
	
	/**
	 * NirvanaRealm root; the export methods append their sections here.
	 */
	Element rootElement;
	
	/**
	 * Public constructor, throws an Exception if the file already exists.
	 *
	 * @param fileUrl URL of the file to export to
	 * @param dataDir the data directory of the realm
	 * @throws Exception if the export file already exists or the setup fails
	 */
	public nExportConfiguration(String fileUrl, String dataDir) throws Exception
	{
		// A null dataDir passes through as null and no RealmSpecific folder is created.
		dataDir = determinePath(dataDir);
		fEnvironment.setDataDir(dataDir);
		fEnvironment.setBaseDir(dataDir);
	    fEnvironment.setBaseDir(dataDir);
		
		// The URL must be a file URL, since File(URI) accepts only the file scheme.
		exportFile = new File(new URL(fileUrl).toURI());
		// Existence is checked only here, so a file created before exportAll runs is still
		// overwritten.
		if (exportFile.exists())
		{
			String errorMsg = "Export configuration file already exists("+exportFile.getAbsolutePath()+"). Overwrite is not allowed.";
			System.out.println(errorMsg);
			throw new Exception(errorMsg); 
		}
		prepareXML();
	}

	/**
	 * Creates dataDir/RealmSpecific, including any missing parents, and returns dataDir unchanged;
	 * for null it returns null and creates nothing.
	 */
	private String determinePath(String dataDir) throws Exception {
		String path = dataDir;
		if (path != null) {
			File dataFolder = new File(path + "/RealmSpecific");
			dataFolder.mkdirs();
			return path;
		}

		return null;
	}
	
	private void prepareXML() throws ParserConfigurationException, DatatypeConfigurationException
	{
		
		tlr nRealm = tlr.getInstance();
		// State is loaded first so that getLocalRealm below returns the realm name written to the
		// root.
		nRealm.loadState();
		
		GregorianCalendar calendar = new GregorianCalendar();
		// The current local time becomes the exportDate attribute in XML Schema lexical form.
		XMLGregorianCalendar cal =  DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar); 
		DocumentBuilderFactory dbf
		   = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		
		rootElement = doc.createElement("NirvanaRealm");
		rootElement.setAttribute("comment", "Realm configuration from nirvana");
		rootElement.setAttribute("exportDate", cal.toString());
		
		 rootElement.setAttribute("name", nRealm.getLocalRealm());
		
			
			// Append root element to document
			doc.appendChild(rootElement);
			
			myHelper = new xmlHelper(doc);	
	}
	
	/**
	 * Exports the complete configuration to XML.
	 * 
	 * @throws TransformerException if the XML cannot be written
	 */
	public void exportAll() throws TransformerException
	{
		// Configuration is appended before permissions, so RealmConfiguration precedes
		// RealmPermissionSet in the output.
		exportConfiguration();
		exportPermissionsSet();
		
		// set up a transformer
	    TransformerFactory transfac = TransformerFactory.newInstance();
	    Transformer trans = transfac.newTransformer();
	    trans.setOutputProperty(OutputKeys.INDENT, "yes");
	    // Sets the indent width through the Apache XSLT extension property; transformers that do
	    // not support it may ignore it or reject it.
	    trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	
	    // write the xml tree to the export file
	    DOMSource source = new DOMSource(myHelper.getDoc());
	    StreamResult result = new StreamResult(exportFile);
	    
	    trans.transform(source, result);
	}

	private void exportPermissionsSet()
	{
		tlr nRealm = tlr.getInstance();
		nRealm.loadState();
		
		Element realmPermissionSet = myHelper.getDoc().createElement("RealmPermissionSet");
		// If the local realm has no secure-realm object, an empty RealmPermissionSet is still
		// appended.
		nSecureRealm secureRealm = nRealm.get_nRealm(nRealm.getLocalRealm());
		if(secureRealm!=null)
		{
			Iterator it = secureRealm.getIterator();
			while (it.hasNext()) 
			{
				fAclEntry entry = (fAclEntry) it.next();
				// Null ACL entries are skipped rather than written.
				if (entry != null) 
				{
					fSubject subject = entry.getSubject();
					// Group subjects are written with only a group name, and user subjects with a
					// name and a host.
					if (subject.isGroup()) 
					{
						writePermissionACLGroupAttributes(realmPermissionSet, subject, entry.getPriv());
					} 
					else
					{
						writePermissionACLAttributes(realmPermissionSet, subject, entry.getPriv());
					}
				}
			}
		}
		rootElement.appendChild(realmPermissionSet);
	}
	
	private void writePermissionACLAttributes(Element parent, fSubject subject, long privs)
	{
		Element aclEntry = myHelper.getDoc().createElement("RealmACLEntry");
		aclEntry.setAttribute("name", subject.getUser());
		aclEntry.setAttribute("host", subject.getHost());
		
		writeRealmPriv(aclEntry,privs);
		
		parent.appendChild(aclEntry);
	}

	private void writePermissionACLGroupAttributes(Element parent,
			fSubject subject, long privs) 
	{
		Element aclEntry = myHelper.getDoc().createElement("RealmGroupACLEntry");
		aclEntry.setAttribute("groupname", subject.getName());

		writeRealmPriv(aclEntry,  privs);
		
		parent.appendChild(aclEntry);		
	}
	
	private void writeRealmPriv(Element parent, long privs)
	{
		// fullControl is true only when privs exactly equals REALM_ALL; every other attribute
		// tests single bits.
		parent.setAttribute("fullControl", String.valueOf(convertPrivToBoolean(privs, nSecureRealm.REALM_ALL)));
		parent.setAttribute("listACLEntries", String.valueOf(convertPrivToBoolean(privs, 4L)));
		// Both bits are required: privs 3 gives true, privs 1 gives false.
		parent.setAttribute("modifyACLEntries", String.valueOf(convertPrivToBoolean(privs, 1L) && convertPrivToBoolean(privs, 2L)));
		parent.setAttribute("addremoveChannels", String.valueOf(convertPrivToBoolean(privs, 128L)));
		parent.setAttribute("addremoveJoins", String.valueOf(convertPrivToBoolean(privs, 64L)));
		parent.setAttribute("addremoveRealms", String.valueOf(convertPrivToBoolean(privs, 32L)));
		parent.setAttribute("changeRealmConfig", String.valueOf(convertPrivToBoolean(privs, 1024L)));
		parent.setAttribute("connectToRealm", String.valueOf(convertPrivToBoolean(privs, 256L)));
		parent.setAttribute("overrideConnectionCount", String.valueOf(convertPrivToBoolean(privs, 512L)));
		parent.setAttribute("manageDatagroups", String.valueOf(convertPrivToBoolean(privs, 4096L)));
		parent.setAttribute("publishDatagroups", String.valueOf(convertPrivToBoolean(privs, 8192L)));
		parent.setAttribute("ownDatagroups", String.valueOf(convertPrivToBoolean(privs, 16384L)));
		parent.setAttribute("useAdminAPI", String.valueOf(convertPrivToBoolean(privs, 16L)));
	}
	
	/**
	 * Returns whether any bit of check is set in privs, for example privs 6 and check 4 give
	 * 6&4=4, so true. When check is REALM_ALL, an exact match is required instead, so a partial
	 * privilege set is not reported as full control.
	 */
	private boolean convertPrivToBoolean(long privs, long check) {
		boolean checkResult = (privs&check) > 0;
		
		 if(nSecureRealm.REALM_ALL == check) {
			 checkResult = privs == check;
		}
		return checkResult;
	}

	private void exportConfiguration() throws TransformerException
	{
		Element configRecordBase = myHelper.getDoc().createElement("RealmConfiguration");
		
		// The RealmConfiguration node is attached before it is filled, so the groups appended
		// later appear in the tree.
		Node configRecordBaseNode = rootElement.appendChild(configRecordBase);
		
		//Ensure that the configs are loaded
		nConfigTask nConfigTask = new nConfigTask();
		// The task is started so that fConfigManager has loaded groups to iterate, and it is
		// stopped once iteration ends.
		nConfigTask.start();
		
		Iterator groups = fConfigManager.getGroups();
		
		while(groups.hasNext()) 
		{
			fConfigObject group = (fConfigObject) groups.next();
			
			Element grouprecord = myHelper.getDoc().createElement("ConfigGroup");
			
			grouprecord.setAttribute("name", group.getGroupName());
			
			writeConfigValues(grouprecord,group.getObjects());		
			configRecordBaseNode.appendChild(grouprecord);
		}
		
		nConfigTask.stop();
	}
	
	/**
	 * Writes one ConfigItem per entry with its key and value as attributes; an empty list leaves
	 * the group element without children.
	 */
	private void writeConfigValues(Element parent, List<fConfigObjectItem> params)
	{
		for(fConfigObjectItem param : params) 
		{
			Element configvalue = myHelper.getDoc().createElement("ConfigItem");
			
			configvalue.setAttribute("name", param.getKey());
			
			configvalue.setAttribute("value", param.getValue());
				
			parent.appendChild(configvalue);	
		}
	}
	
}
