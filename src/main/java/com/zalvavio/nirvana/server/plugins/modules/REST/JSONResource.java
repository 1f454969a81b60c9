/*
 * Serves a REST resource that exchanges events as JSON: GET renders either a list of channels and
 * queues or the events of one channel, POST turns a JSON body into an event and publishes it, and
 * PUT purges a range of events. The resolved channel set, the access object and the server helpers
 * come from the base class. GET picks a generator from the number of resolved channels and the
 * Data query parameter, while POST publishes to the first resolved channel. Dictionary bodies are
 * decoded recursively by getDictionary, whose type codes match the table that describePost writes
 * into the WADL documentation. The static sample builders feed both that documentation and the
 * client walk-through in main.
 */
package com.zalvavio.nirvana.server.plugins.modules.REST;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.plugins.modules.json.jsonChannelList;
import com.zalvavio.nirvana.server.plugins.modules.json.jsonEvent;
import com.zalvavio.nirvana.server.plugins.modules.json.jsonEventData;
import com.zalvavio.nirvana.server.plugins.modules.json.jsonEventDictionary;
import com.zalvavio.nirvana.server.plugins.modules.json.jsonEventList;
import com.zalvavio.nirvana.server.plugins.modules.json.jsonGenerator;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.wadl.MethodInfo;
import org.restlet.ext.wadl.ParameterInfo;
import org.restlet.ext.wadl.ParameterStyle;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ResourceException;

/**
 * Each request handler sets the server agent string, in a finally block or just before returning,
 * so success and error responses alike carry the same agent name.
 */
public class JSONResource extends BaseRepresentationResource {
    
    /**
     * The framework creates the resource reflectively, so this public no-argument constructor has
     * to stay even though it does nothing.
     */
    public JSONResource()
    {
        
    }

    /**
     * Sets the name and description before delegating, so the base class includes them in the
     * description it builds.
     */
    @Override
    protected Representation describe() {
        setName("Nirvana REST JSON API.");
        setDescription("The Nirvana REST JSON API allows publish, purge and get operations for events in channels or queues using the JSON format.");
        return super.describe();
    }
    
    /**
     * Documents GET for WADL: one required path parameter naming a container, channel or queue,
     * the 200 and 404 statuses, and example bodies taken from the static samples. Each sample has
     * its newlines replaced by <br/> so its layout survives when shown as HTML.
     */
    protected void describeGet(MethodInfo method) {
        super.describeGet(method);
        getResponse().getServerInfo().setAgent("Nirvana REST API");
        String channelOrQueueDescription = "Specifies the the channel or queue who's events will be represented.";
        // TEMPLATE style marks the value as part of the URI path after the plugin mount, not as a
        // query parameter.
        ParameterInfo qName = new ParameterInfo("ChannelOrQueue", ParameterStyle.TEMPLATE, "Channel or queue full namespace path");
        qName.setIdentifier("ChannelOrQueue");
        qName.setRequired(true);
        qName.setDocumentation(channelOrQueueDescription);

        // setParameters replaces whatever parameter list the superclass put on the request with
        // this single entry.
        List<ParameterInfo> queryParams = new ArrayList<ParameterInfo>();
        queryParams.add(qName);
        method.getRequest().setParameters(queryParams);
        
        String methodDocumentation = "Provides JSON representations of channels/queues or events in a channel or queue as specified by the ChannelOrQueue parameter. The parameter is represented by the URI Path following the REST Plugin mount. <br/>"
                                   + "If the value supplied corresponds to a Nirvana namespace container, the representation returned is a list of channels and queues present in the container. If the value supplied corresponds to a channel or queue then the representation returned is a list of events. "
                                   +"Finally if the value supplied does not correspond to either a container or a channel / queue a 404 response will be returned with no body."
                                   + "<p>Container example: http://localhost/rest/API/json/testcontainer will provide a JSON representation of channels and queues that exist in container testcontainer. <br/>"
                                   + "<br/>Channel example: http://localhost/rest/API/json/testcontainer/testchannel will provide a JSON representation of events published to channel /testcontainer/testchannel. </p>";
        method.setDocumentation(methodDocumentation);
        // Only 200 and 404 are declared here, although jsonRoot can also answer 204 when no
        // channel is resolved.
        method.getResponse().getStatuses().add(Status.SUCCESS_OK);
        method.getResponse().getStatuses().add(Status.CLIENT_ERROR_NOT_FOUND);
        
        String responseDocumentation =  "<strong>JSON REPRESENTATION</strong><br/>A JSON representation of channels/queues or events in a channel or queue as specified by the ChannelOrQueue parameter.";
        responseDocumentation += "<br/><p>Should the parameter point to an existing container, the response code is <strong>200</strong> and the response looks like this:";                
        // replaceAll takes a regular expression, but a plain newline has no special meaning there,
        // so every line break becomes <br/>.
        responseDocumentation += "<br/>" + getChannelListJSONSample().replaceAll("\n", "<br/>") + "</p>";
        responseDocumentation += "<br/><p>If the REST plugin is configured to include realm status, some additional information about the realm is presented:";        
        responseDocumentation += "<br/>" + getChannelListJSONSampleWithRealmInfo().replaceAll("\n", "<br/>") + "</p>";
        responseDocumentation += "<br/><p>Should the parameter point to an existing channel or queue, the response code is <strong>200</strong> and the response looks like this:";
        responseDocumentation += "<br/>"+getEventListJSONSample().replaceAll("\n", "<br/>")+"</p>";
        responseDocumentation += "<br/><p>You can follow the provided links to view individual events. If you choose to look at an individual byte event, the response code is <strong>200</strong> and the response looks like this:";
        responseDocumentation += "<br/>"+getByteJSONEventSample().replaceAll("\n", "<br/>")+"</p>";
        responseDocumentation += "<br/><p>If you choose to look at an individual XML event, the response code is <strong>200</strong> and the response looks like this:";
        responseDocumentation += "<br/>"+getDOMJSONEventSample().replaceAll("\n", "<br/>")+"</p>";
        responseDocumentation += "<br/><p>If you choose to look at an individual Dictionary event, the response code is <strong>200</strong> and the response looks like this:";
        // If indenting the dictionary sample throws a JSONException, that sample is left out and
        // the rest of the documentation is still built.
        try {
            responseDocumentation += "<br/>"+getSampleJSONDictionaryEvent().toString(2).replaceAll("\n", "<br/>")+"</p>";
        } catch (JSONException e) {
            
        }
        responseDocumentation += "<br/><p>If the rest plugin is configured to include type information in representations, dictionary event representations will include them. In this case, responses looks like this:";
        try {
            // The typed sample is built separately, so a failure in the plain dictionary sample
            // above does not remove it.
            responseDocumentation += "<br/>"+getSampleJSONDictionaryEventWithTypes().toString(2).replaceAll("\n", "<br/>")+"</p>";
        } catch (JSONException e) {
            
        }
        responseDocumentation += "<br/><p>Finally, should the parameter point to a non existing container or channel / queue, the response code is <strong>404</strong> without a response body</p>";
                

        // get(0) assumes the superclass has already registered at least one response
        // representation; with none it throws.
        method.getResponse().getRepresentations().get(0).setDocumentation(responseDocumentation);
        
    }
    
    /**
     * Static sample text used only in the documentation. The generators do not produce it, so
     * changes to the real output must be copied here by hand. Links use &amp; because the text is
     * embedded in HTML.
     */
    private static String getEventListJSONSample()
    {
        // In this sample the links follow the real query format, Data= plus EID=, and NextLink
        // points one past LastEID (214 + 1 = 215).
        return "{\n"+
        "     \"ChannelName\": \"http://localhost:8080/rest/API/json/testsrc\",\n"+
        "     \"Comment\": \"Constructed by examplesoft Nirvana REST-Plugin : Wed Mar 02 12:19:22 EET 2011\",\n"+
        "     \"Events\": [\n"+
        "          {\n"+
        "               \"ByteLink\": \"http://localhost:8080/rest/API/json/testsrc?Data=Byte&amp;EID=213\",\n"+
        "               \"DataSize\": \"9\",\n"+
        "               \"EID\": \"213\",\n"+
        "               \"Tag\": \"Test Tag\",\n"+
        "               \"hasByte\": \"true\"\n"+
        "          },\n"+
        "          {\n"+
        "               \"DictionaryLink\": \"http://localhost:8080/rest/API/json/testsrc?Data=Dictionary&amp;EID=214\",\n"+
        "               \"EID\": \"214\",\n"+
        "               \"hasDictionary\": \"true\"\n"+
        "          }\n"+
        "     ],\n"+
        "     \"FirstEvent\": \"http://localhost:8080/rest/API/json/testsrc?Data=Dictionary&amp;EID=first\",\n"+
        "     \"LastEID\": \"214\",\n"+
        "     \"LastEvent\": \"http://localhost:8080/rest/API/json/testsrc?Data=Dictionary&amp;EID=last\",\n"+
        "     \"Name\": \"Nirvana-RealmServer-EventList\",\n"+
        "     \"NextLink\": \"http://localhost:8080/rest/API/json/testsrc?EID=215\",\n"+
        "     \"StartEID\": \"213\"\n"+
        "}";
    }
    
    /**
     * Shares its layout with the XML sample below; only the Name value tells a raw byte event from
     * an XML one.
     */
    private static String getByteJSONEventSample()
    {
        return "{\n"+
        "     \"ChannelName\": \"http://localhost:8080/rest/API/json/testsrc\",\n"+
        "     \"Comment\": \"Constructed by examplesoft Nirvana REST-Plugin : Wed Mar 02 12:21:46 EET 2011\",\n"+
        "     \"Data\": \"VGVzdCBCb2R5\",\n"+
        "     \"EID\": \"213\",\n"+
        "     \"Name\": \"Nirvana-RealmServer-RawData\",\n"+
        "     \"Tag\": \"Test Tag\"\n"+
        "}";
    }

    /**
     * Same fields as the byte sample, with the Name value marking the event as XML data.
     */
    private static String getDOMJSONEventSample()
    {
        return "{\n"+
        "     \"ChannelName\": \"http://localhost:8080/rest/API/json/testsrc\",\n"+
        "     \"Comment\": \"Constructed by examplesoft Nirvana REST-Plugin : Wed Mar 02 12:21:46 EET 2011\",\n"+
        "     \"Data\": \"VGVzdCBCb2R5\",\n"+
        "     \"EID\": \"213\",\n"+
        "     \"Name\": \"Nirvana-RealmServer-XMLData\",\n"+
        "     \"Tag\": \"Test Tag\"\n"+
        "}";
    }

    /**
     * Identical to the plain channel list sample except for the extra Realm object, which shows
     * what the realm-status flag adds.
     */
    private static String getChannelListJSONSampleWithRealmInfo()
    {
        return "{\n"+
        "     \"Channels\": [\n"+
        "          {\n"+
        "               \"EventsConsumed\": \"0\",\n"+
        "               \"EventsPublished\": \"0\",\n"+
        "               \"LastEventID\": \"-1\",\n"+
        "               \"Name\": \"testqueue\",\n"+
        "               \"NumberEvents\": \"0\",\n"+
        "               \"fqn\": \"http://localhost:8080/rest/API/json/testqueue\"\n"+
        "          },\n"+
        "          {\n"+
        "               \"EventsConsumed\": \"0\",\n"+
        "               \"EventsPublished\": \"0\",\n"+
        "               \"LastEventID\": \"212\",\n"+
        "               \"Name\": \"testchannel\",\n"+
        "               \"NumberEvents\": \"0\",\n"+
        "               \"fqn\": \"http://localhost:8080/rest/API/json/testchannel\"\n"+
        "          }\n"+
        "     ],\n"+
        "     \"Comment\": \"Constructed by examplesoft Nirvana REST-Plugin : Wed Mar 02 11:38:30 EET 2011\",\n"+
        "     \"Name\": \"Nirvana-RealmServer-ChannelList\",\n"+
        "     \"NumberOfChannels\": \"2\",\n"+
        "     \"Realm\": {\n"+
        "          \"FreeMemory\": \"503291048\",\n"+
        "          \"RealmName\": \"nirvana6\",\n"+
        "          \"Threads\": \"104\",\n"+
        "          \"TotalConnections\": \"1\",\n"+
        "          \"TotalConsumed\": \"0\",\n"+
        "          \"TotalMemory\": \"530186240\",\n"+
        "          \"TotalPublished\": \"0\"\n"+
        "     }\n"+
        "}";
    }

    /**
     * Used for the container case of the GET documentation when realm status is not included.
     */
    private static String getChannelListJSONSample()
    {
        return "{\n"+
        "     \"Channels\": [\n"+
        "          {\n"+
        "               \"EventsConsumed\": \"0\",\n"+
        "               \"EventsPublished\": \"0\",\n"+
        "               \"LastEventID\": \"-1\",\n"+
        "               \"Name\": \"testqueue\",\n"+
        "               \"NumberEvents\": \"0\",\n"+
        "               \"fqn\": \"http://localhost:8080/rest/API/json/testqueue\"\n"+
        "          },\n"+
        "          {\n"+
        "               \"EventsConsumed\": \"0\",\n"+
        "               \"EventsPublished\": \"0\",\n"+
        "               \"LastEventID\": \"212\",\n"+
        "               \"Name\": \"testchannel\",\n"+
        "               \"NumberEvents\": \"0\",\n"+
        "               \"fqn\": \"http://localhost:8080/rest/API/json/testchannel\"\n"+
        "          }\n"+
        "     ],\n"+
        "     \"Comment\": \"Constructed by examplesoft Nirvana REST-Plugin : Wed Mar 02 11:38:30 EET 2011\",\n"+
        "     \"Name\": \"Nirvana-RealmServer-ChannelList\",\n"+
        "     \"NumberOfChannels\": \"2\",\n"+
        "}";
    }
    
    
    /**
     * Handles GET for JSON: the body is the indented text built by jsonRoot, sent as
     * application/json, and jsonRoot has already set any non-default status.
     */
    @Get("json")
    public Representation represent()
    {
        StringRepresentation rep = new StringRepresentation(jsonRoot(getRequest(), getResponse()),MediaType.APPLICATION_JSON);
        getResponse().getServerInfo().setAgent("Nirvana REST API");
        return rep;
    }

    
    /**
     * Documents POST for WADL: the required destination path parameter, a request section with
     * byte, dictionary and typed dictionary samples plus the type code table, and a response
     * section for 201 and 400.
     */
    protected void describePost(MethodInfo method) {
        super.describePost(method);
        getResponse().getServerInfo().setAgent("Nirvana REST API");
        String channelDesc = "Specifies the publishing destination of events, which can be a channel or queue. If not specified publishing will fail.";
        ParameterInfo qName = new ParameterInfo("ChannelOrQueue", ParameterStyle.TEMPLATE, "Channel or queue full namespace path");
        qName.setIdentifier("ChannelOrQueue");
        qName.setRequired(true);
        qName.setDocumentation(channelDesc);

        List<ParameterInfo> queryParams = new ArrayList<ParameterInfo>();
        queryParams.add(qName);
        method.getRequest().setParameters(queryParams);
        
        String message =  "";
            // All request samples are built inside one try, so a JSONException drops every sample
            // after the one that failed.
            try {
                message += "<strong>JSON PUBLISH REQUEST</strong><br/><br/>JSON Byte events can be represented as follows: <br/>"+getSampleJSONBytesEvent().toString(2).replaceAll("\n", "<br/>")+"<br/>";
                message += "<br/><strong>Important Note:</strong> data and tag should always be submitted in base64 encoded form.<br/><br/>";
                message += "JSON Dictionary events can be represented as follows:<br/>"+getSampleJSONDictionaryEvent().toString(2).replaceAll("\n", "<br/>")+"<br/>";
                message += "<br/>Optionally, dictionary events can include type information. This allows the Nirvana REST API to preserve these types when publishing the event.<br/>";
                message += "The types are defined as byte constants to keep typed dictionary events compact in size. The list of types is: <br/>";
                // These are the codes getDictionary switches on; a change on either side has to be
                // made on both.
                message += "<br/>String : 0 <br/>Long : 1<br/>Double : 2<br/>Boolean : 3<br/>Integer:4<br/>Float:5<br/>Character:6<br/>Byte:7<br/>Short:8<br/>Dictionary:9<br/>Array:100<br/>";
                message += "<br/>Dictionary events (with type information) can be represented as follows: <br/>"+getSampleJSONDictionaryEventWithTypes().toString(2).replaceAll("\n", "<br/>")+"<br/>";
                message += "<br/><strong>Important Note:</strong> byte[] types should always be submitted in base64 encoded form.<br/>";
                
            } catch (JSONException e) {
            }        
        
        String methodDocumentation = "Allows publishing of an event to a channel or queue specified by the ChannelOrQueue parameter, which is represented by the URI Path following the REST Plugin mount. <br/>"
                                   + "For example http://localhost/rest/API/json/testchannel expects a JSON byte, XML or dictionary event to be published to channel testchannel.<br/>";
        method.setDocumentation(methodDocumentation);
        
        method.getRequest().getRepresentations().get(0).setDocumentation(message);
        
                
        // Builds the success body the same way publishEvent does and indents it by five spaces,
        // the width jsonRoot also uses.
        JSONObject result = null;
        String resultString = null;
        result = new JSONObject();
        try {
            result.put("Response", "OK");
            resultString = result.toString(5);
        } catch (JSONException e) {
        }

        // message is reused: the request text was already attached above, so clearing it starts
        // the response section.
        message =  "";
        // The declared statuses match publishEvent, which answers 201 on success and 400 on every
        // failure.
        method.getResponse().getStatuses().add(Status.SUCCESS_CREATED);
        method.getResponse().getStatuses().add(Status.CLIENT_ERROR_BAD_REQUEST);
        message += "<strong>JSON PUBLISH RESPONSE</strong><br/>A JSON representation to indicate the status of attempting to publish an event to the channel or queue specified by the ChannelOrQueue parameter";
        message += "<br/><p>Should the publish call be successfull, the response code is <strong>201</strong> and the response looks like this:";                
        message += "<br/>" + resultString.replaceAll("\n", "<br/>") + "</p>";
        message += "<br/><p>Should the publish call fail for any reason, the response code is <strong>400</strong> and the response looks like this:";
        // The 400 sample comes from the server's own error formatter, with placeholder code and
        // message, so it shows the real error layout.
        message += "<br/>"+getServer().getErrorMessage("ErrorCode", "Error Message", MediaType.APPLICATION_JSON).replaceAll("\n", "<br/>")+"</p>";
        
        method.getResponse().getRepresentations().get(0).setDocumentation(message);
        
    }

    
    /**
     * Publishes an event to the channel or queue decoded from the URI. The JSON body may hold:<p>
     * 
     * {<br/>
     * "data":String (Base64 representation of message data), <br/>
     * "tag":String (Base64 representation of message tag), <br/>
     * "isPersistent":Boolean (defaults to false), <br/>
     * "TTL":Number (defaults to 0), <br/>
     * "dictionary":{ "String_Key" : [value] or [value, type] or [values, 100, element type] }<br/>
     * }<br/></p>
     * 
     * At least data or dictionary must be present. On success the status is 201 and the body is
     * {"Response":"OK"}; otherwise the status is 400 and a JSON error representation is set.
     */
    @Post("json")
    public Representation publishEvent(Representation entity) {
        // The locals start at the defaults the doc comment lists, so absent keys leave tag and
        // data null, persistence off and TTL at zero.
        JSONObject jsonPublish = null;
        fEventDictionary eventDictionary = null;
        byte tag[] = null;
        byte data[] = null;
        boolean isPersistent = false;
        long ttlInMillis = 0;
        
        try {
            // Any failure to read the body as a JSON object ends the request here with 400 and
            // code JSONError; the finally block still sets the agent before the return completes.
            JsonRepresentation jsonRep = new JsonRepresentation(entity);
            jsonPublish = jsonRep.getJsonObject();
            
        }catch(Exception ex) { 
            // The failure goes both to standard error and to the server log.
            ex.printStackTrace();
            getServer().log("Error while converting entity to JSON",ex);
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            getResponse().setEntity(generateErrorRepresentation("Error while converting entity to JSON: "+ex.getMessage(), "JSONError", MediaType.APPLICATION_JSON));
            return getResponse().getEntity();
        } finally {
            getResponse().getServerInfo().setAgent("Nirvana REST API");
        }
        
        try  {
            // optString with a null default keeps an absent key apart from an empty string; only
            // present keys are Base64-decoded, and if decoding throws, the catch below answers
            // 400.
            String dataB64 = jsonPublish.optString("data",null);
            if ( dataB64 != null ) {                
                data = Base64.decode(dataB64);
            }
            // The tag is optional and decoded the same way as the data; it never counts as a
            // payload on its own.
            String tagB64 = jsonPublish.optString("tag",null);
            if ( tagB64 != null ) {
                tag = Base64.decode(tagB64);
            }            
            isPersistent = jsonPublish.optBoolean("isPersistent",false);
            ttlInMillis = jsonPublish.optLong("TTL", 0L);
            // getDictionary returns null when the key is absent or does not hold a JSON object,
            // and the check below reads null as no dictionary.
            eventDictionary = getDictionary("dictionary", jsonPublish);
            
            // An event needs a payload, either data or a dictionary or both. For example, a body
            // holding only tag and isPersistent is rejected with 400 and code PublishError.
            if ( (data != null) || (eventDictionary != null) ) {
                // The event carries the unique id from the first resolved channel's attributes and
                // is published through the inherited access object to that same channel; with no
                // channel resolved, elementAt(0) throws and the catch answers 400.
                nPublished event = new nPublished(((nChannelList) myChannels.elementAt(0)).getAttributes().getUniqueId(), tag, data, (byte)0, eventDictionary, ttlInMillis, isPersistent, null);
                myAccess.publishEvent((nChannelList) myChannels.elementAt(0), event);
                setStatus(Status.SUCCESS_CREATED);
                JSONObject resp = new JSONObject();
                resp.put("Response", "OK");
                return new JsonRepresentation(resp);
            } else {
                // There is no early return here: the error entity set in this branch is what the
                // final return hands back.
                setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                String error = "Insufficient data to publish an event! Both dictionary and data are null!";
                getResponse().setEntity(generateErrorRepresentation(error, "PublishError", MediaType.APPLICATION_JSON));
                getServer().log(error);
            }
        } catch (Exception ex) {
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            String error = "Unable to parse JSON Publish Request: "+ex.getMessage();
            getResponse().setEntity(generateErrorRepresentation(error, "JSONError", MediaType.APPLICATION_JSON));
            getServer().log(error,ex);
        } finally {
            getResponse().getServerInfo().setAgent("Nirvana REST API");
        }        
        // Reached only on the failure paths, so it returns the error entity set by whichever
        // branch ran.
        return getResponse().getEntity();
    }
    
    /**
     * Converts a JSON object into an fEventDictionary. With a key, it reads the object stored
     * under that key in source; with null, source itself is the dictionary, which is how the
     * recursive calls for nested dictionaries and dictionary arrays enter. Every value must be a
     * JSON array: a one-element array is stored as its text, and a longer one has its first
     * element converted by the type code in the second. Example: {"a":["x"],"b":[7,4]} yields the
     * String "x" and the Integer 7.
     */
    @SuppressWarnings("unchecked")
    private fEventDictionary getDictionary(String key, JSONObject source) throws JSONException {
        JSONObject dict = null;
        fEventDictionary result = null; 
        
        if ( key != null ) {            
            dict = source.optJSONObject(key);
        } else {
            dict = source;
        }
        
        // An absent or non-object value gives null rather than an empty dictionary, while an empty
        // JSON object gives an empty dictionary.
        if ( dict == null ) {
            return null;
        } else {
            result = new fEventDictionary();
        }
        
        Iterator<String> keys = dict.keys();
        while(keys.hasNext()) {
            String entryKey = keys.next();
            String value = null;
            // getJSONArray throws when a value is not an array, so {"a":"x"} fails the whole
            // request with 400.
            JSONArray typedEntry = dict.getJSONArray(entryKey);
            byte type = -1; 
            
            if ( typedEntry.length() > 1 ) {
                // The code is cast to byte, so 100 stays 100, but 256 wraps to 0 and is then read
                // as a String.
                type = (byte) typedEntry.getInt(1);
                // A code with no case below, for example [1,10], adds nothing for that key and
                // raises no error.
                switch(type) {
                    case 0:
                        value = typedEntry.getString(0);
                        // The limit is compared with the string's length in characters, and a
                        // length equal to the limit is accepted.
                        if ( value.length() <= cConstants.getMaxBufferSize() ) {
                            result.put(entryKey,value);
                        } else {
                            throw new JSONException("Value of key "+entryKey+" exceeds the max permitted buffer size");
                        }
                        break;
                    case 1: 
                        // getLong and the getters below convert the first element or throw, so
                        // ["abc",1] fails the request.
                        result.put(entryKey,typedEntry.getLong(0));
                        break;
                    case 2:
                        result.put(entryKey,typedEntry.getDouble(0));
                        break;
                    case 3:
                        result.put(entryKey,typedEntry.getBoolean(0));
                        break;
                    case 4:
                        result.put(entryKey,typedEntry.getInt(0));
                        break;
                    case 5:
                        // The double is narrowed to float, so values such as 0.1 are stored as the
                        // nearest float.
                        result.put(entryKey,(float)typedEntry.getDouble(0));
                        break;
                    case 6:
                        // Only the first character is kept: ["abc",6] stores 'a', and an empty
                        // string throws.
                        result.put(entryKey,typedEntry.getString(0).charAt(0));
                        break;
                    case 7:
                        // The cast keeps the low eight bits, so [300,7] stores 44 (300 − 256).
                        result.put(entryKey,(byte)typedEntry.getInt(0));
                        break;
                    case 8: 
                        // The cast keeps the low sixteen bits, so [70000,8] stores 4464 (70000 −
                        // 65536).
                        result.put(entryKey,(short)typedEntry.getInt(0));
                        break;
                    case 9:                                                   
                        // The first element must be a JSON object; it is decoded by the same rules
                        // through the null-key path.
                        fEventDictionary nestedDictionary = getDictionary(null,typedEntry.getJSONObject(0));
                        result.put(entryKey,nestedDictionary);
                        break;
                    case 100:
                        // arrays carry the element type as the third entry
                        byte arrayType = (byte) typedEntry.getInt(2);
                        
                        // Byte arrays are sent as one Base64 string rather than a JSON array, in
                        // the form [<base64 text>,100,7].
                        if ( arrayType == 7 ) {                            
                            String valueArray = typedEntry.getString(0);
                            // The size limit applies to the encoded text, not to the decoded
                            // bytes.
                            if ( valueArray.length() <= cConstants.getMaxBufferSize() ) {
                                result.put(entryKey,Base64.decode(valueArray));
                            } else {
                                throw new JSONException("Value of key "+entryKey+" exceeds the max permitted buffer size");
                            }                            
                        } else {                            
                            // Every other element type expects the first entry to be a JSON array;
                            // [["one","two"],100,0] gives the String[] {"one","two"}. An element
                            // type without a case below, such as 100, leaves the key out of the
                            // result.
                            JSONArray arrayOfValues = typedEntry.getJSONArray(0);
                            switch(arrayType) {
                            case 0: 
                                // The zero-length array passed to toArray fixes the runtime type,
                                // so the dictionary receives a String[] rather than an Object[].
                                String[] emptyString = new String[0];
                                ArrayList<String> list = new ArrayList<String>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    String v = arrayOfValues.getString(i);
                                    // Each element is checked on its own, so a single oversized
                                    // string fails the whole request.
                                    if ( v.length() <= cConstants.getMaxBufferSize() ) {
                                        list.add(v);
                                    } else {
                                        throw new JSONException("Value of key "+entryKey+" exceeds the max permitted buffer size");
                                    }
                                }
                                result.put(entryKey,list.toArray(emptyString));
                                break;
                            case 1:
                                Long[] emptyLong = new Long[0];
                                ArrayList<Long> listOfLongs = new ArrayList<Long>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    // Elements are boxed, so the dictionary receives Long[] and
                                    // not long[]; the same holds for the other numeric cases.
                                    listOfLongs.add(arrayOfValues.getLong(i));
                                }
                                result.put(entryKey,(Object)listOfLongs.toArray(emptyLong));
                                break;
                            case 2:
                                Double[] emptyDouble = new Double[0];
                                ArrayList<Double> listOfDoubles = new ArrayList<Double>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    listOfDoubles.add(arrayOfValues.getDouble(i));
                                }
                                result.put(entryKey,(Object)listOfDoubles.toArray(emptyDouble));
                                break;
                            case 3:
                                Boolean[] emptyBoolean = new Boolean[0];
                                ArrayList<Boolean> listOfBooleans = new ArrayList<Boolean>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    listOfBooleans.add(arrayOfValues.getBoolean(i));
                                }
                                result.put(entryKey,(Object)listOfBooleans.toArray(emptyBoolean));                            
                                break;
                            case 4:
                                Integer[] emptyInteger = new Integer[0];
                                ArrayList<Integer> listOfIntegers = new ArrayList<Integer>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    listOfIntegers.add(arrayOfValues.getInt(i));
                                }
                                result.put(entryKey,(Object)listOfIntegers.toArray(emptyInteger));                            
                                break;
                            case 5:
                                Float[] emptyFloat = new Float[0];
                                ArrayList<Float> listOfFloats = new ArrayList<Float>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    // Each element is narrowed from double to float, as in the
                                    // scalar case.
                                    listOfFloats.add((float)arrayOfValues.getDouble(i));
                                }
                                result.put(entryKey,(Object)listOfFloats.toArray(emptyFloat));                            
                                break;
                            case 6:
                                Character[] emptyChar = new Character[0];
                                ArrayList<Character> listOfCharacters = new ArrayList<Character>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    // As in the scalar case, only the first character of each
                                    // string is kept, and an empty string throws.
                                    listOfCharacters.add(arrayOfValues.getString(i).charAt(0));
                                }
                                result.put(entryKey,(Object)listOfCharacters.toArray(emptyChar));                            
                                break;
                            case 8:
                                Short[] emptyShort = new Short[0];
                                ArrayList<Short> listOfShorts = new ArrayList<Short>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    // Each element wraps as in the scalar short case, for example
                                    // 70000 becomes 4464.
                                    listOfShorts.add((short)arrayOfValues.getInt(i));
                                }
                                result.put(entryKey,(Object)listOfShorts.toArray(emptyShort));                            
                                break;
                            case 9:
                                fEventDictionary[] emptyFEvents = new fEventDictionary[0];
                                ArrayList<fEventDictionary> listOfFEvents = new ArrayList<fEventDictionary>();
                                for(int i=0;i<arrayOfValues.length();i++) {
                                    // Each element must be a JSON object and is decoded
                                    // recursively; the resulting dictionaries keep the array's
                                    // order.
                                    fEventDictionary nestedArrayDictionary = getDictionary(null,arrayOfValues.getJSONObject(i));
                                    listOfFEvents.add(nestedArrayDictionary);
                                }                                                                
                                result.put(entryKey,listOfFEvents.toArray(emptyFEvents));
                                break;
                            }
                        }
                        break;
                }
            } else {
                // With one element, or none, the value is stored as its text: [5] becomes "5" and
                // [true] becomes "true". An empty array throws from get(0).
                value = typedEntry.get(0).toString();
                // The same character limit as typed strings applies, and it counts the text form
                // of numbers and objects too.
                if ( value.length() <= cConstants.getMaxBufferSize() ) {
                    result.put(entryKey,value);
                } else {
                    throw new JSONException("Value of key "+entryKey+" exceeds the max permitted buffer size");
                }
            }
        }
        // Keys appear in the order the JSON object's iterator returns them, which need not match
        // the order in the body.
        return result;
    }

    /**
     * Purges events of the channel or queue decoded from the URI. The JSON body is expected as:<p>
     * 
     * {<br/>
     *   "startEID": Number,  // Start Event ID<br/>
     *   "endEID": Number, // End Event ID (defaults to -1)<br/>
     *   "selector":String // event selector (can be missing or empty)<br/>
     *   "purgeJoins": boolean // defaults to false<br/>
     * }<br/>
     * </p>
     * 
     * On success the status is 201 and the body is {"Response":"OK"}; otherwise the status is 400
     * and a JSON error representation is returned.
     */
    @Put("json")
    public Representation purgeEvents(Representation entity) throws IOException
    {        
        // The body is read as text before the try, so an IOException from getText leaves the
        // method instead of producing a 400 response.
        JsonRepresentation jsonRep = new JsonRepresentation(entity.getText());
        
        try {            
            JSONObject jsonRequest = jsonRep.getJsonObject();
            
            // startEID is required, since getLong throws when it is missing, while endEID falls
            // back to −1 and purgeJoins to false.
            long eventId = jsonRequest.getLong("startEID");            
            long endEventId = jsonRequest.optLong("endEID",-1);            
            boolean purgeJoins = jsonRequest.optBoolean("purgeJoins", false);
            
            // An absent selector becomes null, while an empty one, as in the sample purge request,
            // is passed on as an empty string.
            String selector = jsonRequest.optString("selector", null);
            
            // The work is delegated to the inherited four-argument purgeEvents; any exception it
            // throws is reported as a parse error with status 400.
            purgeEvents(eventId, endEventId, selector, purgeJoins);
            setStatus(Status.SUCCESS_CREATED);
            JSONObject resp = new JSONObject();
            resp.put("Response", "OK");
            return new JsonRepresentation(resp);
            
        } catch (Exception ex) {
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            // Unlike publishEvent, the error representation is returned directly instead of being
            // set on the response first.
            return generateErrorRepresentation("Unable to parse JSON Purge Request: "+ex.getMessage(), "JSONError", MediaType.APPLICATION_JSON);
        } finally {
            getResponse().getServerInfo().setAgent("Nirvana REST API");
        }        
    }
    
    /**
     * Builds the GET body: it chooses a generator from the number of resolved channels and the
     * query parameters, runs it, and indents the resulting JSON by five spaces. An empty or failed
     * generation falls back to a no-data event, and null is returned only if serialization throws.
     */
    public String jsonRoot(Request req, Response resp)
    {
        jsonGenerator gen = null;
        // The base reference is given a trailing slash, so the base passed to every generator ends
        // in exactly one slash; for example .../rest/API/json becomes .../rest/API/json/.
        String baseRef = req.getResourceRef().getBaseRef().toString();
        if(!baseRef.endsWith("/"))baseRef+="/";
        // The query parameters may be null, which the one-channel case checks before reading Data.
        Hashtable queryParms = getQueryParameters(req);
        
        if(gen==null)
        {
            switch (myChannels.size())
            {
                // With no channel resolved, the status is 204, yet a no-channel event is still
                // generated as the body.
                case 0:resp.setStatus(Status.SUCCESS_NO_CONTENT);gen=new jsonEvent(jsonEvent.getNoChannel(""));break;
                // With one channel, Data=byte selects the raw data generator and Data=dictionary
                // selects the dictionary generator, which embeds type info when the server flag is
                // set; the match ignores case. Any other Data value breaks out with no generator,
                // so the no-data event below is returned, and without Data the event list
                // generator runs.
                case 1:
                    //only 1 channel so should check dataformat type
                    if(queryParms!=null){
                        if(queryParms.containsKey("Data"))
                        {
                            String dataType = queryParms.get("Data").toString();
                            if(dataType.equalsIgnoreCase("byte"))gen = new jsonEventData((nChannelList) myChannels.elementAt(0),myAccess, queryParms, baseRef);
                            else if(dataType.equalsIgnoreCase("dictionary")){
                                gen = new jsonEventDictionary((nChannelList) myChannels.elementAt(0),myAccess, queryParms, baseRef);
                                ((jsonEventDictionary)gen).setTypeInfoEmbedding(getServer().getIncludeTypeInfoFlag());
                            }
                            // This break leaves the whole switch, so the event list line below
                            // runs only when Data is absent.
                            break;
                        }
                    }
                    gen = new jsonEventList((nChannelList) myChannels.elementAt(0),myAccess,queryParms,baseRef);
                   
                    break;
                default:
                    // Two or more channels produce a channel list, with the server's realm-status
                    // flag deciding whether realm figures are added.
                    gen = new jsonChannelList(myChannels,myAccess,baseRef,getServer().getRealmStatusFlag());
            }
        }
        // Catches the unrecognised Data value case, where no generator was chosen.
        if(gen==null)gen=new jsonEvent(jsonEvent.getNoData());

        JSONObject result = gen.generate();
        
        // A generator may return null; the fallback keeps the response a valid JSON object.
        if (result == null)
        {
        	result = new jsonEvent(jsonEvent.getNoData()).generate();
        }
        
        try {
			// Serialization failures are logged through the plugin manager, and the method then
			// returns null.
			return result.toString(5);
		} catch (Exception e) {
                    nPluginManager.logPluginException(e);
		}
        return null;
    }

    /**
     * Sample byte event used by describePost and main: data and tag are Base64-encoded as
     * publishEvent expects, and persistence is on.
     */
    public static JSONObject getSampleJSONBytesEvent() { 
        JSONObject resourceAsText = new JSONObject();
                
        byte body[] = "Test Body".getBytes();
        byte tag[] = "Test Tag".getBytes();
        try {
            resourceAsText.put("data", Base64.encode(body));
            resourceAsText.put("tag", Base64.encode(tag));
            resourceAsText.put("isPersistent", true);            
        }catch(JSONException jsonEx)
        {
            
        }
        return resourceAsText;
    }

    /**
     * Same as the byte sample with an extra isDOM flag set to true.
     */
    public static JSONObject getSampleJSONDOMEvent() { 
        JSONObject resourceAsText = new JSONObject();
                
        byte body[] = "Test Body".getBytes();
        byte tag[] = "Test Tag".getBytes();
        try {
            resourceAsText.put("data", Base64.encode(body));
            resourceAsText.put("tag", Base64.encode(tag));
            resourceAsText.put("isPersistent", true);
            resourceAsText.put("isDOM", true);
        }catch(JSONException jsonEx)
        {
            
        }
        return resourceAsText;
    }

    /**
     * Sample untyped dictionary event. append wraps each value in a JSON array, producing the
     * one-element form that getDictionary stores as text; for example "testlong":[1] is published
     * as the String "1".
     */
    public static JSONObject getSampleJSONDictionaryEvent()
    {
        JSONObject json = new JSONObject();
        try {
         JSONObject eds = new JSONObject();
         eds.append("teststring", "teststringvalue");
         
         eds.append("testlong", new Long(1));
         eds.append("testdouble", new Double(1));
         eds.append("testboolean", new Boolean(true));
         eds.append("testinteger", new Integer(1));
         eds.append("testfloat", new Float(1));
         eds.append("testcharacter", new Character('a'));
         
         
         JSONObject eds1 = new JSONObject();
         eds1.append("teststring", "teststringvalue");
         eds1.append("testlong", new Long(1));
         eds1.append("testdouble", new Double(1));
         eds1.append("testboolean", new Boolean(true));
         eds1.append("testinteger", new Integer(1));
         eds1.append("testfloat", new Float(1));
         eds1.append("testcharacter", new Character('a'));
         // The nested object is also untyped, so when published it is stored as one String holding
         // its JSON text, not as a nested dictionary.
         eds.append("testdictionary",eds1);

         String[]arrayOfStrings ={"one","two","three"};
         
         // The whole array is appended as a single element, so this entry also takes the
         // one-element path in getDictionary.
         eds.append("teststringarray", arrayOfStrings);

         json.put("dictionary", eds);
         json.put("isPersistent", true);
     
        }catch(JSONException jsonEx)
        {
            
        }
        return json;
    }

    /**
     * Builds the PUT body for purgeEvents; main fills the range from a listing, and the empty
     * selector and false purgeJoins match the defaults that method applies.
     */
    public static JSONObject getSampleJSONPurgeRequest(long eventId, long endEventId)
    {
        JSONObject json = new JSONObject();
        try {
         json.put("startEID", eventId);
         json.put("endEID", endEventId);
         json.put("selector", "");
         json.put("purgeJoins", false);
     
        }catch(JSONException jsonEx)
        {
            
        }
        return json;
    }

    /**
     * Sample typed dictionary event: a second append adds the type code to the same array, so
     * "testlong" becomes [1,1], which getDictionary stores as the Long 1.
     */
    public static JSONObject getSampleJSONDictionaryEventWithTypes()
    {
        JSONObject json = new JSONObject();
        try {
         JSONObject eds = new JSONObject();
         eds.append("teststring", "teststringvalue");
         eds.append("teststring", (byte) 0);

         eds.append("testlong", new Long(1));
         eds.append("testlong", (byte) 1);
         
         eds.append("testdouble", new Double(1));
         eds.append("testdouble", (byte) 2);
         
         eds.append("testboolean", new Boolean(true));
         eds.append("testboolean", (byte) 3);
         
         eds.append("testinteger", new Integer(1));
         eds.append("testinteger", (byte) 4);
         
         eds.append("testfloat", new Float(1));
         eds.append("testfloat", (byte) 5);
         
         eds.append("testcharacter", new Character('a'));
         eds.append("testcharacter", (byte) 6);
         
         
         JSONObject eds1 = new JSONObject();
         eds1.append("teststring", "teststringvalue");
         eds1.append("teststring", (byte) 0);

         eds1.append("testlong", new Long(1));
         eds1.append("testlong", (byte) 1);
         
         eds1.append("testdouble", new Double(1));
         eds1.append("testdouble", (byte) 2);
         
         eds1.append("testboolean", new Boolean(true));
         eds1.append("testboolean", (byte) 3);
         
         eds1.append("testinteger", new Integer(1));
         eds1.append("testinteger", (byte) 4);
         
         eds1.append("testfloat", new Float(1));
         eds1.append("testfloat", (byte) 5);
         
         eds1.append("testcharacter", new Character('a'));
         eds1.append("testcharacter", (byte) 6);
         
         eds.append("testdictionary",eds1);
         // Code 9 makes getDictionary decode the nested object recursively instead of storing its
         // text.
         eds.append("testdictionary", (byte) 9);

         String[]arrayOfStrings ={"one","two","three"};

         eds.append("teststringarray", arrayOfStrings);
         // Array entries take three elements: the values, the array code 100, and the element
         // code, here 0 for String[].
         eds.append("teststringarray", (byte) 100);
         eds.append("teststringarray", (byte) 0);

         json.put("dictionary", eds);
         json.put("isPersistent", true);
     
        }catch(JSONException jsonEx)
        {
            
        }
        return json;
    }

    /**
     * Manual client walk-through against a local server and channel testsrc: print the resource
     * description, publish a byte event and a typed dictionary event, list the events, purge the
     * listed range, and list again.
     */
    public static void main(String args[]) throws Exception, ResourceException {
        ClientResource clientResource = new ClientResource("http://localhost:8080/rest/API/json/testsrc");
        // An OPTIONS request asks the resource for its description, which is written to standard
        // output.
        Representation options = clientResource.options(); 
        options.write(System.out);
        
        JSONObject json = getSampleJSONBytesEvent();
        JSONObject dictCJson = getSampleJSONDictionaryEventWithTypes();

        try
        {
            // The client throws ResourceException on a non-success status such as 400, and its
            // status and message are printed before the next step.
            clientResource.post(new JsonRepresentation(json), MediaType.APPLICATION_JSON);
            System.out.println("Published new bytes event");    
        }catch(ResourceException ex) {
            System.out.println("Error  status: "+ex.getStatus());
            System.out.println("Error message: "+ex.getMessage());
        }

        try
        {
            // The typed sample is used here, so the published dictionary keeps its Long, Double
            // and other types.
            clientResource.post(new JsonRepresentation(dictCJson), MediaType.APPLICATION_JSON);
            System.out.println("Published new dictionary event");    
        }catch(ResourceException ex) {
            System.out.println("Error  status: "+ex.getStatus());
            System.out.println("Error message: "+ex.getMessage());
        }

        System.out.println("All current events");
        get(clientResource, MediaType.APPLICATION_JSON);

        // The listing is fetched again to read StartEID and LastEID; getLong throws if either key
        // is missing, which ends main with an exception.
        Representation get = clientResource.get(MediaType.APPLICATION_JSON);
        JSONObject wle = new JsonRepresentation(get).getJsonObject();
        
        long startEventId = wle.getLong("StartEID");
        long endEventId = wle.getLong("LastEID");                
        
        // The purge request covers exactly the observed range, from the first listed event to the
        // last.
        JSONObject sp = getSampleJSONPurgeRequest(startEventId, endEventId);

        try
        {
            // PUT carries the purge body to purgeEvents, and the final listing shows what is left
            // after the purge.
            clientResource.put(new JsonRepresentation(sp),MediaType.APPLICATION_JSON);
            System.out.println("Purged events between EIDs "+startEventId+" and "+endEventId);    
        }catch(ResourceException ex) {
            System.out.println("Error  status: "+ex.getStatus());
            System.out.println("Error message: "+ex.getMessage());
        }

        System.out.println("All current events");
        get(clientResource, MediaType.APPLICATION_JSON);

    }
    
    
}
