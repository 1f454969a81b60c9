/*
 * Builds one realm object tree with the JAXB ObjectFactory, marshals it to a temporary file, reads
 * it back by path through NirvanaRealmParser, and compares the two trees by marshalling each to a
 * string with the same settings. Spot checks then read single values whose type could change on
 * the way: booleans set and unset, an unset optional Boolean, raw bytes, a BigInteger id, and ints
 * nested deep in the interface entries. A second test marshals a ChannelSet as the root element
 * and requires the parser to reject it. createMarshaller serves both the file write and toXML, so
 * every compared text shares one format and encoding.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A realm configuration written as the realm XML export tools write it, and read back as the
 * import tool reads it.
 */
public class RealmXMLBindingTest
{
	/**
	 * Context path for JAXBContext.newInstance; it has to name the package holding the generated
	 * ObjectFactory, or the context cannot find the bound classes.
	 */
	private static final String PACKAGE = "com.zalvavio.nirvana.nAdminAPI.xml";

	/**
	 * JUnit makes a fresh folder before each test and deletes it after, so the fixed file names
	 * never collide between tests.
	 */
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	/**
	 * Round trip of a realm that has one entry in each set buildRealm fills; comparing marshalled
	 * text catches any value lost or changed by the write and the read.
	 */
	@Test
	public void realmConfigurationReadsBackEqual() throws Exception
	{
		NirvanaRealm realm = buildRealm(new ObjectFactory());
		File file = myFolder.newFile("realm.xml");
		JAXBContext context = JAXBContext.newInstance(PACKAGE);
		// The writer uses UTF-8 explicitly so the bytes on disk match the encoding the marshaller
		// declares in the XML header; try-with-resources closes the file before the parser opens
		// it.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			createMarshaller(context).marshal(realm, out);
		}

		// Read by path through the parser rather than through the context above, so the parser's
		// own unmarshalling is what gets tested.
		NirvanaRealm read = NirvanaRealmParser.getNirvanaRealm(file.getPath());

		// Both trees are marshalled with identical settings, so any difference in the strings
		// means the round trip changed a value; the export date, taken from the current time, sits
		// in both strings and cancels out.
		assertEquals(toXML(context, realm), toXML(context, read));
		ChannelEntry channel = read.getChannelSet().getChannelEntry().get(0);
		ChannelACLEntry acl = channel.getChannelPermissionSet().getChannelACLEntry().get(0);
		// publish was set true in buildRealm while purgeEvents was never set, and the test
		// requires the unset one to read back as false.
		assertTrue(acl.isPublish());
		assertFalse(acl.isPurgeEvents());
		// isArchival was never set on the join; assertNull requires it to stay absent after
		// reading back instead of gaining a default.
		assertNull(channel.getChannelJoinSet().getChannelJoinEntry().get(0).isArchival());
		Event event = channel.getEventsSet().getEvent().get(0);
		// 0xFF is a negative byte in Java, so this checks that the full byte range survives the
		// text encoding in the file and back.
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xFF }, event.getEventData());
		// The id was set as BigInteger 42; BigInteger.equals compares values, so any text form of
		// 42 in the file passes.
		assertEquals(BigInteger.valueOf(42), event.getId());
		// Port 9443 comes from createInterface; the plugin value is the most deeply nested value
		// built, so reading it back shows the whole chain of plugin, REST entry and config entry
		// was kept.
		RealmNHPSInterfaceEntry https = read.getRealmInterfaces().getRealmNHPSInterface().get(0);
		assertEquals(9443, https.getRealmInterface().getPort());
		assertEquals("basic", https.getRealmInterfacePlugin().get(0).getNirvanaRESTPlugin().getPluginConfigEntry().get(0).getValue());
		// adapterBufferSize is never set in buildRealm, so the test requires 1450000 to come back
		// when the file leaves it out.
		assertEquals(1450000, read.getRealmInterfaces().getRealmMulticastConfiguration().get(0)
				.getRealmMulticastBasicConfigurationEntry().getAdapterBufferSize());
	}

	/**
	 * The file is well-formed XML but its root is a ChannelSet; the test passes only if
	 * getNirvanaRealm throws JAXBException, since a return fails it and any other exception errors
	 * it.
	 */
	@Test
	public void parserRefusesFileWithoutRealm() throws Exception
	{
		ChannelSet notARealm = new ObjectFactory().createChannelSet();
		File file = myFolder.newFile("channels.xml");
		// Marshalling straight to the File leaves no writer to close.
		createMarshaller(JAXBContext.newInstance(PACKAGE)).marshal(notARealm, file);
		try
		{
			NirvanaRealmParser.getNirvanaRealm(file.getPath());
			fail("a file without a NirvanaRealm element was accepted");
		}
		catch (JAXBException expected)
		{
		}
	}

	/**
	 * Formatted output adds line breaks and indentation; because both compared strings and the
	 * file come from this method, they always share them.
	 */
	private static Marshaller createMarshaller(JAXBContext aContext) throws JAXBException
	{
		Marshaller marshaller = aContext.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		return marshaller;
	}

	/**
	 * Marshals into memory; called on both the built and the read realm with marshallers from the
	 * same context, so their texts are comparable.
	 */
	private static String toXML(JAXBContext aContext, NirvanaRealm aRealm) throws JAXBException
	{
		StringWriter out = new StringWriter();
		createMarshaller(aContext).marshal(aRealm, out);
		return out.toString();
	}

	/**
	 * Fills the configuration, realm permissions, one channel, one queue and the interfaces with
	 * one entry each; several values set here are asserted after reading back and must change
	 * together with those assertions.
	 */
	private static NirvanaRealm buildRealm(ObjectFactory f) throws Exception
	{
		NirvanaRealm realm = f.createNirvanaRealm();
		realm.setName("realm1");
		// The current time makes each run's file different, which is why the round-trip test
		// compares the two trees with each other and never with fixed text.
		realm.setExportDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
		realm.setVersion("10.15");

		RealmConfiguration config = f.createRealmConfiguration();
		ConfigGroup group = f.createConfigGroup();
		group.setName("Global Values");
		ConfigItem item = f.createConfigItem();
		item.setName("MaxBufferSize");
		item.setValue("1048576");
		group.getConfigItem().add(item);
		config.getConfigGroup().add(group);
		realm.setRealmConfiguration(config);

		RealmPermissionSet realmAcl = f.createRealmPermissionSet();
		RealmACLEntry realmEntry = f.createRealmACLEntry();
		realmEntry.setName("admin");
		realmEntry.setHost("127.0.0.1");
		realmEntry.setFullControl(true);
		realmEntry.setUseAdminAPI(true);
		realmAcl.getRealmACLEntry().add(realmEntry);
		RealmGroupACLEntry realmGroup = f.createRealmGroupACLEntry();
		realmGroup.setGroupname("operators");
		realmGroup.setConnectToRealm(true);
		realmAcl.getRealmGroupACLEntry().add(realmGroup);
		realm.setRealmPermissionSet(realmAcl);

		ChannelEntry channel = f.createChannelEntry();
		ChannelAttributesEntry attributes = f.createChannelAttributesEntry();
		attributes.setName("/naming/defaultContext");
		attributes.setTTL(0L);
		attributes.setCapacity(100);
		attributes.setEID(7L);
		attributes.setJmsEngine(false);
		attributes.setMergeEngine(false);
		attributes.setType("PERSISTENT_TYPE");
		channel.setChannelAttributesEntry(attributes);
		ChannelPermissionSet channelAcl = f.createChannelPermissionSet();
		ChannelACLEntry channelEntry = f.createChannelACLEntry();
		channelEntry.setName("*");
		channelEntry.setHost("*");
		channelEntry.setPublish(true);
		channelEntry.setSubscribe(true);
		channelAcl.getChannelACLEntry().add(channelEntry);
		ChannelGroupACLEntry channelGroup = f.createChannelGroupACLEntry();
		channelGroup.setGroupname("operators");
		channelGroup.setFullControl(true);
		channelAcl.getChannelGroupACLEntry().add(channelGroup);
		channel.setChannelPermissionSet(channelAcl);
		ChannelKeySet keys = f.createChannelKeySet();
		ChannelKeyEntry key = f.createChannelKeyEntry();
		key.setKeyName("symbol");
		key.setKeyDepth(1);
		keys.getChannelKeyEntry().add(key);
		channel.setChannelKeySet(keys);
		ChannelJoinSet joins = f.createChannelJoinSet();
		ChannelJoinEntry join = f.createChannelJoinEntry();
		join.setFrom("/naming/defaultContext");
		// The join targets a channel on another realm with hop count 3; isArchival is left unset,
		// and the round-trip test checks that it stays null.
		join.setTo("/other@realm2");
		join.setHopcount(3);
		joins.getChannelJoinEntry().add(join);
		channel.setChannelJoinSet(joins);
		DurableSet durables = f.createDurableSet();
		DurableEntry durable = f.createDurableEntry();
		durable.setName("sub1");
		durable.setEID(5L);
		durables.getDurableEntry().add(durable);
		channel.setDurableSet(durables);
		EventsSet events = f.createEventsSet();
		Event event = f.createEvent();
		event.setTag("binding");
		event.setId(BigInteger.valueOf(42));
		// The same three bytes are asserted after reading back.
		event.setEventData(new byte[] { 0, 1, (byte) 0xFF });
		EventPropSet props = f.createEventPropSet();
		EventProp prop = f.createEventProp();
		prop.setName("alias");
		prop.setValue("queue1");
		prop.setType("String");
		props.getEventProp().add(prop);
		event.setEventPropSet(props);
		events.getEvent().add(event);
		channel.setEventsSet(events);
		ChannelSet channels = f.createChannelSet();
		channels.getChannelEntry().add(channel);
		realm.setChannelSet(channels);

		QueueEntry queue = f.createQueueEntry();
		// A queue reuses the channel attributes type for its name and its dead event store.
		ChannelAttributesEntry queueAttributes = f.createChannelAttributesEntry();
		queueAttributes.setName("/queue1");
		queueAttributes.setDeadEventStore("/dead");
		queue.setChannelAttributesEntry(queueAttributes);
		QueuePermissionSet queueAcl = f.createQueuePermissionSet();
		QueueACLEntry queueEntry = f.createQueueACLEntry();
		queueEntry.setName("app");
		queueEntry.setHost("localhost");
		queueEntry.setPop(true);
		queueAcl.getQueueACLEntry().add(queueEntry);
		queue.setQueuePermissionSet(queueAcl);
		QueueSet queues = f.createQueueSet();
		queues.getQueueEntry().add(queue);
		realm.setQueueSet(queues);

		RealmInterfaceSet interfaces = f.createRealmInterfaceSet();
		RealmNSPInterfaceEntry nsp = f.createRealmNSPInterfaceEntry();
		// Each interface built by createInterface differs only in name and port; 9443 for the
		// second is asserted after reading back.
		nsp.setRealmInterface(createInterface(f, "nsp0", 9000));
		InterfacePermissionSet via = f.createInterfacePermissionSet();
		InterfaceACLEntry viaEntry = f.createInterfaceACLEntry();
		viaEntry.setName("*");
		viaEntry.setHost("127.0.0.1");
		via.getInterfaceACLEntry().add(viaEntry);
		nsp.setInterfacePermissionSet(via);
		interfaces.getRealmNSPInterface().add(nsp);
		RealmNHPSInterfaceEntry https = f.createRealmNHPSInterfaceEntry();
		https.setRealmInterface(createInterface(f, "nhps0", 9443));
		JavascriptConfigEntryType javascript = f.createJavascriptConfigEntryType();
		javascript.setEnableWebSockets(true);
		javascript.setAjaxLPActiveDelay(1000L);
		javascript.setCORSAllowedOrigins("http://localhost");
		CustomHeadersConfigEntryType header = f.createCustomHeadersConfigEntryType();
		header.setKey("X-Test");
		header.setValue("1");
		header.setUserAgents("*");
		javascript.getCustomHeadersConfig().add(header);
		https.setJavascriptConfigEntry(javascript);
		RealmInterfacePluginEntry plugin = f.createRealmInterfacePluginEntry();
		plugin.setName("Nirvana REST plugin");
		plugin.setMountPoint("/rest");
		NirvanaRESTPluginEntry rest = f.createNirvanaRESTPluginEntry();
		PluginConfigEntryType setting = f.createPluginConfigEntryType();
		setting.setName("Authentication");
		// This value is asserted after reading back through the plugin, the REST entry and the
		// config entry.
		setting.setValue("basic");
		setting.setDescription("how clients log in");
		rest.getPluginConfigEntry().add(setting);
		plugin.setNirvanaRESTPlugin(rest);
		https.getRealmInterfacePlugin().add(plugin);
		RealmInterfaceSupportedCipherSet ciphers = f.createRealmInterfaceSupportedCipherSet();
		RealmInterfaceSupportedCipher cipher = f.createRealmInterfaceSupportedCipher();
		cipher.setName("TLS_AES_128_GCM_SHA256");
		ciphers.getRealmInterfaceSupportedCipher().add(cipher);
		https.setRealmInterfaceSupportedCipherSet(ciphers);
		RealmInterfaceSSLConfig ssl = f.createRealmInterfaceSSLConfig();
		ssl.setKeyStorePath("/tmp/server.jks");
		ssl.setTrustStorePath("/tmp/trust.jks");
		ssl.setEnableClientValidation(true);
		https.setRealmInterfaceSSLConfig(ssl);
		interfaces.getRealmNHPSInterface().add(https);
		RealmMulticastConfigurationEntry multicast = f.createRealmMulticastConfigurationEntry();
		// adapterBufferSize is left unset here; the round-trip test expects 1450000 from the
		// read-back entry.
		RealmMulticastBasicConfigurationEntry basic = f.createRealmMulticastBasicConfigurationEntry();
		basic.setName("mc1");
		basic.setMulticastAddress("239.0.0.1");
		basic.setAdapterAddress("127.0.0.1");
		basic.setUseforChannels(true);
		multicast.setRealmMulticastBasicConfigurationEntry(basic);
		RealmMulticastSecurityConfigurationEntry security = f.createRealmMulticastSecurityConfigurationEntry();
		security.setCRCtype("MD5");
		security.setEncryptionlevel("NONE");
		multicast.setRealmMulticastSecurityConfigurationEntry(security);
		RealmMulticastAdvancedConfigurationEntry advanced = f.createRealmMulticastAdvancedConfigurationEntry();
		advanced.setACKmode("NACK-WINDOW");
		advanced.setPacketSize(1400);
		multicast.setRealmMulticastAdvancedConfigurationEntry(advanced);
		interfaces.getRealmMulticastConfiguration().add(multicast);
		realm.setRealmInterfaces(interfaces);
		return realm;
	}

	/**
	 * Gives every interface the same adapter, autostart and auth time, so callers only choose name
	 * and port.
	 */
	private static RealmInterfaceEntry createInterface(ObjectFactory f, String aName, int aPort)
	{
		RealmInterfaceEntry entry = f.createRealmInterfaceEntry();
		entry.setName(aName);
		entry.setAdapter("127.0.0.1");
		entry.setPort(aPort);
		entry.setAutostart(true);
		entry.setAuthtime(10000);
		return entry;
	}
}
