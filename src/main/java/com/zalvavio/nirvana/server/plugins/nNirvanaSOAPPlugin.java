/*
 * Serves SOAP 1.1 calls against the realm over HTTP, using reflection. A POST is authorised first.
 * Its path is then mapped to a service class by locateService and its body parsed by
 * parseOperation. invoke picks a public method by name and argument count, converts each argument
 * with fromXml, runs it on a new service instance and writes the result with toXml. Any SOAPFault
 * raised along the way is answered as a 500 fault envelope. A GET lists the operations or, with a
 * wsdl query, returns describe's WSDL, which is built from the same operations list that dispatch
 * uses.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.server.plugins.modules.Authentication;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.plugins.modules.SOAP.sChannel;
import com.zalvavio.nirvana.server.plugins.modules.SOAP.sRealm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP 1.1 interface to the realm. Two services sit under the mount: "Realm" (sRealm) and
 * "Channel" (sChannel). A POST to mount + service carries a SOAP envelope whose body element names
 * the operation (a public method of the service) and holds its arguments, in order, as child
 * elements. The answer is an envelope with an "operationResponse" element holding "return"; a
 * failure answers 500 with a SOAP fault. A GET with "?wsdl" describes the service.
 * <p>
 * Each call is made with a RealmAccess built for the caller (user and address) below the
 * configured NamespaceRoot. The service classes find it through getContext, keyed by the name of
 * the thread serving the call, which is made unique for the time of the call.
 */
public class nNirvanaSOAPPlugin implements nPlugin
{
	/**
	 * Namespace of the envelope, body and fault elements in every response, bound to the "soap"
	 * prefix.
	 */
	private static final String sSoapNS = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * Namespace of the operation response element and the WSDL target namespace, so a response and
	 * its description use the same namespace.
	 */
	private static final String sServiceNS = "urn:nirvana-soap";
	/**
	 * Static, so it is shared by every plugin instance. An entry exists only while invoke runs; it
	 * is put before the service method runs and removed in a finally block.
	 */
	private static final Hashtable<String, RealmAccess> sContexts = new Hashtable<String, RealmAccess>();
	/**
	 * Gives every call a distinct suffix for the thread name, even when calls run on different
	 * threads at the same time.
	 */
	private static final AtomicLong sCallCount = new AtomicLong();

	private String myMount;
	/**
	 * Stays "/" unless init finds a trimmed NamespaceRoot of two or more characters.
	 */
	private String myRoot = "/";
	/**
	 * Null until init runs. While it is null, authorised lets every caller through.
	 */
	private Authentication myAuth;

	public nNirvanaSOAPPlugin()
	{
	}

	/**
	 * Returns the realm access of the call being served by the named thread, or null
	 */
	public static RealmAccess getContext(String aThreadName)
	{
		// A null name returns null here, because Hashtable.get would throw on a null key.
		if (aThreadName == null)
			return null;
		return sContexts.get(aThreadName);
	}

	public nPlugin makeInstance()
	{
		// The new instance has no mount, root "/" and no authenticator until setMount and init are
		// called on it.
		return new nNirvanaSOAPPlugin();
	}

	public void init(Hashtable<String, String> aConfig)
	{
		if (aConfig.containsKey("NamespaceRoot"))
		{
			String root = aConfig.get("NamespaceRoot").toString();
			// A root of one character or less (for example "" or "/") keeps the default "/" and
			// writes "/" back into the config table.
			if (root.trim().length() > 1)
				myRoot = root.trim();
			else
				aConfig.put("NamespaceRoot", "/");
		}
		// Receives the config after the NamespaceRoot entry may have been rewritten above.
		myAuth = Authentication.createInstance(aConfig);
	}

	public void destroy()
	{
		if (myAuth != null)
			myAuth.close();
	}

	public String getName()
	{
		return "Nirvana SOAP Plugin";
	}

	public String getDescription()
	{
		return "SOAP interface to the Nirvana servers realm and channels";
	}

	public String getMount()
	{
		return myMount;
	}

	public void setMount(String aMount)
	{
		myMount = aMount;
	}

	public Hashtable getConfigurationNames()
	{
		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("NamespaceRoot", "Name of the namespace folder to be used as root");
		return Authentication.getConfigurationNames(names);
	}

	public Authentication getAuthenticator()
	{
		return myAuth;
	}

	/**
	 * The service class a path after the mount names: "Realm" or "Channel" (any case, an "s" prefix
	 * allowed), or null
	 */
	static Class<?> locateService(String aPath)
	{
		// Only the first path segment counts, after leading slashes are stripped: "//realm/x" and
		// "/sRealm" both give sRealm, while "" or "Queue" give null.
		String name = aPath;
		while (name.startsWith("/"))
			name = name.substring(1);
		int slash = name.indexOf('/');
		if (slash != -1)
			name = name.substring(0, slash);
		if (name.equalsIgnoreCase("Realm") || name.equalsIgnoreCase("sRealm"))
			return sRealm.class;
		if (name.equalsIgnoreCase("Channel") || name.equalsIgnoreCase("sChannel"))
			return sChannel.class;
		return null;
	}

	private String servicePath(nHTTPInputStream aRequest)
	{
		String path = aRequest.getRelativePath();
		// For example, mount "/soap/" and relative path "/soap/Channel" give "Channel". A path
		// that does not start with the mount is returned unchanged.
		if (myMount != null && path.startsWith(myMount))
			path = path.substring(myMount.length());
		return path;
	}

	/**
	 * False when an authenticator is configured and refuses the caller; it has then answered
	 */
	private boolean authorised(nHTTPInputStream aRequest, nHTTPOutputStream aResponse) throws IOException
	{
		// With no authenticator configured, every request is allowed.
		if (myAuth == null)
			return true;
		// A thrown exception is logged and then treated as a refusal, just like a false answer.
		try
		{
			if (myAuth.isValid(aRequest, aResponse, myMount))
				return true;
		}
		catch (Exception e)
		{
			nPluginManager.logPluginMessage("User not authorised for access");
		}
		// A status the authenticator already set, such as 401, is kept. Only a status below 300
		// becomes 403, and only while the headers have not gone out.
		if (!aResponse.hasSentHeader() && aResponse.getStatusCode() < 300)
			aResponse.setStatusCode(403);
		return false;
	}

	public void doGet(String aUri, nHTTPInputStream aRequest, nHTTPOutputStream aResponse) throws IOException
	{
		if (!authorised(aRequest, aResponse))
			return;
		Class<?> service = locateService(servicePath(aRequest));
		// Asked for before the 404 check, so even an empty error response carries Content-Length:
		// 0 and the connection can stay open.
		aResponse.setContentLength();
		if (service == null)
		{
			aResponse.setStatusCode(404);
			return;
		}
		String query = aRequest.getQueryString();
		// The check ignores case and only looks at the start of the query, so "WSDL" and "wsdl=1"
		// both return the description.
		if (query != null && query.toLowerCase().startsWith("wsdl"))
		{
			aResponse.setHeader("Content-Type", "text/xml; charset=utf-8");
			aResponse.write(describe(service, aRequest.getRequestURL()).getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			aResponse.setHeader("Content-Type", "text/html; charset=utf-8");
			StringBuilder sb = new StringBuilder();
			sb.append("<html><head><title>Nirvana SOAP Service</title></head><body><h2>");
			sb.append(service.getSimpleName()).append("</h2><ul>");
			// The listing uses the same sorted operations as dispatch, so an overloaded name
			// appears once for each parameter count.
			for (Method m : operations(service))
				sb.append("<li>").append(m.getName()).append("</li>");
			sb.append("</ul><p><a href=\"?wsdl\">WSDL</a></p></body></html>");
			aResponse.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public void doPost(String aUri, nHTTPInputStream aRequest, nHTTPOutputStream aResponse) throws IOException
	{
		if (!authorised(aRequest, aResponse))
			return;
		Class<?> service = locateService(servicePath(aRequest));
		aResponse.setContentLength();
		if (service == null)
		{
			aResponse.setStatusCode(404);
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// The whole body is read into memory before parsing, until the request stream returns -1.
		while ((n = aRequest.read(buffer, 0, buffer.length)) != -1)
			body.write(buffer, 0, n);

		String answer;
		try
		{
			Element operation = parseOperation(body.toByteArray());
			// Built after parsing succeeds, so a malformed envelope is answered with a fault and
			// no realm access is created.
			RealmAccess access = new RealmAccess(myRoot, aRequest);
			answer = invoke(service, operation, access);
			aResponse.setStatusCode(200);
		}
		catch (SOAPFault fault)
		{
			answer = fault(fault.getCode(), fault.getMessage());
			// Client and server faults are both answered with 500. The fault code is what tells
			// them apart.
			aResponse.setStatusCode(500);
		}
		aResponse.setHeader("Content-Type", "text/xml; charset=utf-8");
		aResponse.write(answer.getBytes(StandardCharsets.UTF_8));
	}

	public void doPut(String aUri, nHTTPInputStream aRequest, nHTTPOutputStream aResponse) throws IOException
	{
		aResponse.setHeader("Allow", "GET, POST, OPTIONS");
		aResponse.setStatusCode(405);
	}

	public void doDelete(String aUri, nHTTPInputStream aRequest, nHTTPOutputStream aResponse) throws IOException
	{
		aResponse.setHeader("Allow", "GET, POST, OPTIONS");
		aResponse.setStatusCode(405);
	}

	public void doHead(String aUri, nHTTPInputStream aRequest, nHTTPOutputStream aResponse) throws IOException
	{
		// A HEAD request runs the full GET logic. The response stream then sends the headers and
		// drops the body.
		doGet(aUri, aRequest, aResponse);
	}

	public void doOptions(String aUri, nHTTPInputStream aRequest, nHTTPOutputStream aResponse) throws IOException
	{
		aResponse.setHeader("Allow", "GET, POST, OPTIONS");
		// Set explicitly, so the empty OPTIONS answer is length-delimited.
		aResponse.setHeader("Content-Length", "0");
		aResponse.setStatusCode(200);
	}

	/**
	 * A failure to be answered as a SOAP fault with the given fault code
	 */
	static class SOAPFault extends Exception
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Written into faultcode as "soap:Client" for bad requests or "soap:Server" for failures
		 * inside the service.
		 */
		private final String myCode;

		SOAPFault(String aCode, String aMessage)
		{
			super(aMessage);
			myCode = aCode;
		}

		String getCode()
		{
			return myCode;
		}
	}

	/**
	 * The operation element: the first element inside the envelope's Body
	 */
	static Element parseOperation(byte[] aBody) throws SOAPFault
	{
		Document doc;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName return names without prefixes, so
			// "soap:Envelope" and "SOAP-ENV:Envelope" both match "Envelope".
			factory.setNamespaceAware(true);
			// A document that carries a DOCTYPE fails to parse and is answered as a client fault.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new ByteArrayInputStream(aBody));
		}
		catch (Exception e)
		{
			throw new SOAPFault("soap:Client", "Request is not a well-formed XML document: " + e.getMessage());
		}
		Element envelope = doc.getDocumentElement();
		// Only the local name is checked, not the envelope namespace.
		if (!"Envelope".equals(envelope.getLocalName()))
			throw new SOAPFault("soap:Client", "Request is not a SOAP envelope");
		Element body = firstChild(envelope, "Body");
		if (body == null)
			throw new SOAPFault("soap:Client", "SOAP envelope has no Body");
		// Text and comments before the first element are skipped. Any later sibling elements in
		// the Body are ignored.
		Element operation = firstChild(body, null);
		if (operation == null)
			throw new SOAPFault("soap:Client", "SOAP Body names no operation");
		return operation;
	}

	private static Element firstChild(Element aParent, String aLocalName)
	{
		for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// A null local name matches any element.
			if (n instanceof Element && (aLocalName == null || aLocalName.equals(localName(n))))
				return (Element) n;
		}
		return null;
	}

	private static List<Element> children(Element aParent)
	{
		List<Element> result = new ArrayList<Element>();
		for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				result.add((Element) n);
		}
		return result;
	}

	private static String localName(Node aNode)
	{
		// Falls back to the node name for nodes that were built without namespace support, where
		// getLocalName returns null.
		return aNode.getLocalName() != null ? aNode.getLocalName() : aNode.getNodeName();
	}

	/**
	 * The public methods a service class declares itself, in a stable order
	 */
	static List<Method> operations(Class<?> aService)
	{
		List<Method> result = new ArrayList<Method>();
		for (Method m : aService.getDeclaredMethods())
		{
			// Inherited methods are not included, because only getDeclaredMethods is read.
			if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()))
				result.add(m);
		}
		// Sorted by name, then by parameter count. For example, get(String) comes before
		// get(String,int), and both come before list().
		result.sort((a, b) -> a.getName().equals(b.getName()) ? a.getParameterCount() - b.getParameterCount() : a.getName().compareTo(b.getName()));
		return result;
	}

	/**
	 * Builds the service for the caller, runs the operation and returns the response envelope
	 */
	static String invoke(Class<?> aService, Element anOperation, RealmAccess anAccess) throws SOAPFault
	{
		String name = localName(anOperation);
		List<Element> args = children(anOperation);
		Method target = null;
		for (Method m : operations(aService))
		{
			// The first method in operations order whose name (matched by case) and argument count
			// both fit is used. Arguments are matched by position; the names of the child elements
			// are ignored.
			if (m.getName().equals(name) && m.getParameterCount() == args.size())
			{
				target = m;
				break;
			}
		}
		if (target == null)
			throw new SOAPFault("soap:Client", "No operation " + name + " with " + args.size() + " arguments on " + aService.getSimpleName());
		Object[] values = new Object[args.size()];
		Class<?>[] types = target.getParameterTypes();
		// Arguments are converted before the thread is renamed, so a conversion fault leaves the
		// thread name and sContexts untouched.
		for (int i = 0; i < values.length; i++)
			values[i] = fromXml(args.get(i), types[i]);

		Thread thread = Thread.currentThread();
		String oldName = thread.getName();
		// For example, a thread named "worker-3" on call 17 becomes "worker-3#soap17", which is
		// the key the service looks up through getContext.
		String callName = oldName + "#soap" + sCallCount.incrementAndGet();
		thread.setName(callName);
		sContexts.put(callName, anAccess);
		Object result;
		try
		{
			// A new service instance is made for each call through its no-argument constructor.
			Object instance = aService.getDeclaredConstructor().newInstance();
			result = target.invoke(instance, values);
		}
		catch (InvocationTargetException e)
		{
			// The exception thrown by the service itself is reported, with its message, or its
			// toString when the message is null.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new SOAPFault("soap:Server", cause.getMessage() == null ? cause.toString() : cause.getMessage());
		}
		catch (Exception e)
		{
			throw new SOAPFault("soap:Server", e.toString());
		}
		finally
		{
			sContexts.remove(callName);
			// Runs on success and on failure, so the thread gets its own name back and the context
			// entry is gone before the response is built.
			thread.setName(oldName);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(sSoapNS).append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		// The response element is the operation name plus "Response", for example
		// "getChannelsResponse" for "getChannels".
		sb.append("<soap:Body><ns:").append(name).append("Response xmlns:ns=\"").append(sServiceNS).append("\">");
		if (target.getReturnType() != void.class)
			toXml(sb, "return", result);
		sb.append("</ns:").append(name).append("Response></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * Converts an argument element to the parameter type: text for strings, numbers and booleans,
	 * Base64 for byte arrays, child elements named after the setters for beans such as sEvent
	 */
	static Object fromXml(Element anArg, Class<?> aType) throws SOAPFault
	{
		String nil = anArg.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
		// xsi:nil is honoured only for object types. A primitive parameter still goes through text
		// conversion, so an empty nil int fails as a client fault.
		if ("true".equals(nil) && !aType.isPrimitive())
			return null;
		String text = anArg.getTextContent().trim();
		try
		{
			// Strings keep their untrimmed text. Every other type below is read from the trimmed
			// text.
			if (aType == String.class)
				return anArg.getTextContent();
			if (aType == int.class || aType == Integer.class)
				return Integer.valueOf(text);
			if (aType == long.class || aType == Long.class)
				return Long.valueOf(text);
			// Boolean.valueOf gives false for any text other than "true" in any case, so this
			// conversion never fails.
			if (aType == boolean.class || aType == Boolean.class)
				return Boolean.valueOf(text);
			if (aType == double.class || aType == Double.class)
				return Double.valueOf(text);
			if (aType == byte[].class)
				return Base64.decode(text);
			// Any other type must have a no-argument constructor; otherwise the failure is caught
			// below and answered as a client fault.
			Object bean = aType.getDeclaredConstructor().newInstance();
			for (Element field : children(anArg))
			{
				// For example, a child element <channelName> calls setChannelName. A child with no
				// matching one-argument setter is ignored.
				String setter = "set" + Character.toUpperCase(localName(field).charAt(0)) + localName(field).substring(1);
				for (Method m : aType.getMethods())
				{
					if (m.getName().equals(setter) && m.getParameterCount() == 1)
					{
						// The value is converted recursively to the setter's parameter type, so
						// beans can nest.
						m.invoke(bean, fromXml(field, m.getParameterTypes()[0]));
						break;
					}
				}
			}
			return bean;
		}
		catch (SOAPFault f)
		{
			// Rethrown unchanged, so a fault from a nested field keeps its own message instead of
			// being wrapped again.
			throw f;
		}
		catch (Exception e)
		{
			throw new SOAPFault("soap:Client", "Argument " + localName(anArg) + " cannot be read as " + aType.getSimpleName() + ": " + e);
		}
	}

	/**
	 * Writes a value as an element: null as nil, byte arrays as Base64, arrays as repeated "item"
	 * elements, maps as "entry" elements with "key" and "value", beans as one element per getter
	 */
	static void toXml(StringBuilder anOut, String aName, Object aValue)
	{
		if (aValue == null)
		{
			// The "xsi" prefix is declared on the envelope that invoke writes, so this form is
			// only valid inside that envelope.
			anOut.append('<').append(aName).append(" xsi:nil=\"true\"/>");
			return;
		}
		anOut.append('<').append(aName).append('>');
		// Tested before the array branch, so a byte array becomes one Base64 text node rather than
		// "item" elements.
		if (aValue instanceof byte[])
			anOut.append(Base64.encode((byte[]) aValue));
		else if (aValue instanceof String || aValue instanceof Number || aValue instanceof Boolean || aValue instanceof Character)
			anOut.append(escape(aValue.toString()));
		else if (aValue.getClass().isArray())
		{
			// Each element is written recursively, so a null element appears as a nil "item".
			for (int i = 0; i < Array.getLength(aValue); i++)
				toXml(anOut, "item", Array.get(aValue, i));
		}
		else if (aValue instanceof Map)
		{
			// Entries appear in the map's own iteration order.
			for (Object o : ((Map<?, ?>) aValue).entrySet())
			{
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				anOut.append("<entry>");
				toXml(anOut, "key", e.getKey());
				toXml(anOut, "value", e.getValue());
				anOut.append("</entry>");
			}
		}
		else
		{
			List<Method> getters = new ArrayList<Method>();
			for (Method m : aValue.getClass().getMethods())
			{
				// Excluding methods declared by Object leaves out getClass. The length check
				// leaves out a method named just "get".
				if (m.getDeclaringClass() != Object.class && m.getParameterCount() == 0 && m.getName().startsWith("get")
						&& m.getName().length() > 3 && !Modifier.isStatic(m.getModifiers()))
					getters.add(m);
			}
			// Sorted by name, so the fields of a bean always come out in the same order.
			getters.sort((a, b) -> a.getName().compareTo(b.getName()));
			for (Method m : getters)
			{
				// For example, getChannelName becomes the element "channelName", the reverse of
				// the setter naming in fromXml.
				String field = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
				try
				{
					toXml(anOut, field, m.invoke(aValue));
				}
				catch (Exception e)
				{
					// A getter that throws is written as a nil element, so one failing property
					// does not fail the whole response.
					toXml(anOut, field, null);
				}
			}
		}
		anOut.append("</").append(aName).append('>');
	}

	static String fault(String aCode, String aMessage)
	{
		// Only the message is escaped. The code is one of the fixed fault codes raised in this
		// class.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + sSoapNS + "\"><soap:Body><soap:Fault><faultcode>"
				+ aCode + "</faultcode><faultstring>" + escape(aMessage == null ? "" : aMessage)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private static String xsdType(Class<?> aType)
	{
		if (aType == String.class)
			return "xsd:string";
		if (aType == int.class || aType == Integer.class)
			return "xsd:int";
		if (aType == long.class || aType == Long.class)
			return "xsd:long";
		if (aType == boolean.class || aType == Boolean.class)
			return "xsd:boolean";
		if (aType == double.class || aType == Double.class)
			return "xsd:double";
		if (aType == byte[].class)
			return "xsd:base64Binary";
		return "xsd:anyType";
	}

	/**
	 * A WSDL 1.1 description of the service's operations (document/literal over HTTP)
	 */
	static String describe(Class<?> aService, String anAddress)
	{
		String service = aService.getSimpleName();
		StringBuilder types = new StringBuilder();
		StringBuilder messages = new StringBuilder();
		StringBuilder portOps = new StringBuilder();
		StringBuilder bindOps = new StringBuilder();
		for (Method m : operations(aService))
		{
			String op = m.getName();
			types.append("<xsd:element name=\"").append(op).append("\"><xsd:complexType><xsd:sequence>");
			Class<?>[] params = m.getParameterTypes();
			for (int i = 0; i < params.length; i++)
				types.append("<xsd:element name=\"arg").append(i).append("\" type=\"").append(xsdType(params[i])).append("\"/>");
			types.append("</xsd:sequence></xsd:complexType></xsd:element>");
			types.append("<xsd:element name=\"").append(op).append("Response\"><xsd:complexType><xsd:sequence>");
			if (m.getReturnType() != void.class)
				types.append("<xsd:element name=\"return\" type=\"").append(xsdType(m.getReturnType())).append("\" nillable=\"true\"/>");
			types.append("</xsd:sequence></xsd:complexType></xsd:element>");
			messages.append("<wsdl:message name=\"").append(op).append("Request\"><wsdl:part name=\"parameters\" element=\"tns:").append(op).append("\"/></wsdl:message>");
			messages.append("<wsdl:message name=\"").append(op).append("Response\"><wsdl:part name=\"parameters\" element=\"tns:").append(op).append("Response\"/></wsdl:message>");
			portOps.append("<wsdl:operation name=\"").append(op).append("\"><wsdl:input message=\"tns:").append(op).append("Request\"/><wsdl:output message=\"tns:").append(op).append("Response\"/></wsdl:operation>");
			bindOps.append("<wsdl:operation name=\"").append(op).append("\"><soap:operation soapAction=\"\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + sServiceNS + "\" targetNamespace=\"" + sServiceNS + "\">"
				+ "<wsdl:types><xsd:schema targetNamespace=\"" + sServiceNS + "\" elementFormDefault=\"unqualified\">" + types + "</xsd:schema></wsdl:types>"
				+ messages
				+ "<wsdl:portType name=\"" + service + "\">" + portOps + "</wsdl:portType>"
				+ "<wsdl:binding name=\"" + service + "Binding\" type=\"tns:" + service + "\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + bindOps + "</wsdl:binding>"
				+ "<wsdl:service name=\"" + service + "Service\"><wsdl:port name=\"" + service + "Port\" binding=\"tns:" + service + "Binding\"><soap:address location=\"" + escape(anAddress) + "\"/></wsdl:port></wsdl:service>"
				+ "</wsdl:definitions>";
	}

	private static String escape(String aText)
	{
		// The ampersand is replaced first, so the ampersands added by the later replacements are
		// not escaped a second time.
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
