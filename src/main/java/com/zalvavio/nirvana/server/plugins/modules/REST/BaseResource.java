/*
 * Base for the API's server resources: it reaches the owning servlet through the application to
 * build error bodies with the servlet's formatter, maps type names to byte codes, parses query
 * strings into a table, and offers a static client helper that prints a fetched resource.
 * Subclasses call getServer and generateErrorRepresentation while handling requests, which needs
 * the application to have been built with a servlet.
 */
package com.zalvavio.nirvana.server.plugins.modules.REST;

import com.zalvavio.foundation.utils.StringEscapeUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.ext.wadl.WadlServerResource;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class BaseResource extends WadlServerResource
{
   /**
    * Message comes first here but the servlet's getErrorMessage takes the code first; the
    * representation is tagged with the same media used to pick the body format.
    */
   protected Representation generateErrorRepresentation(String errormessage, String errorcode, MediaType media)
   {
      return new StringRepresentation(getServer().getErrorMessage(errorcode,errormessage,media),media);
   }

   /**
    * Null when the application came from the no-argument constructor, as in the standalone main.
    */
   protected APIServlet getServer()
   {
      return ((APIApplication)getApplication()).getServer();
   }
    
   /**
    * Codes returned by getTypeConstant; every array type shares one code whatever its element
    * type, and unrecognised names get -1.
    */
   public static final byte c_String = 0;
   public static final byte c_Long = 1;
   public static final byte c_Double = 2;
   public static final byte c_Boolean = 3;
   public static final byte c_Integer = 4;
   public static final byte c_Float = 5;
   public static final byte c_Char = 6;
   public static final byte c_Byte = 7;
   public static final byte c_Short = 8;
   public static final byte c_Dictionary = 9; 
   public static final byte c_Array= 100;
   public static final byte c_UnknownType = (byte)-1;
   /**
    * Exact names are compared case-insensitively before the array test, so "Double" gives 2,
    * "String[]" fails every name and gives 100, and "Number" gives -1. A null argument throws.
    */
   public static byte getTypeConstant(String str)
   {
     if(str.equalsIgnoreCase("String"))
       return c_String;
     if(str.equalsIgnoreCase("Long"))
       return c_Long;
     if(str.equalsIgnoreCase("Double"))
       return c_Double;
     if(str.equalsIgnoreCase("Boolean"))
       return c_Boolean; 
     if(str.equalsIgnoreCase("Integer"))
       return c_Integer;
     if(str.equalsIgnoreCase("Float"))
       return c_Float;
     if(str.equalsIgnoreCase("Character"))
       return c_Char;
     if(str.equalsIgnoreCase("Byte"))
       return c_Byte;
     if(str.equalsIgnoreCase("Short"))
       return c_Short;
     if(str.equalsIgnoreCase("fEventDictionary"))
       return c_Dictionary;
     if (str.indexOf("[]") != -1)
       return c_Array;
     return c_UnknownType;
   }
	
   /**
    * Fetches the resource in the given media type and prints it to standard out.
    * On an error response the response entity is exhausted.
    * 
    * @param client the client resource to fetch
    * @param mediatype the media type to request
    * @throws IOException 
    * @throws ResourceException 
    */
   public static void get(ClientResource client, MediaType mediatype) throws IOException, ResourceException
   {
      // A ResourceException is caught after printing its status and message, so callers never
      // receive it despite the throws clause; on success the entity is streamed to standard out
      // followed by a blank line.
      try {
         Representation r = client.get(mediatype);
         r.write(System.out);
         System.out.println("");
      } catch (ResourceException e) {
         System.out.println("Error  status: " + e.getStatus());
         System.out.println("Error message: " + e.getMessage());
         client.getResponseEntity().exhaust();       
      }     
   }
   
   /**
    * Returns null, not an empty table, when the URL has no query, so callers must check for null.
    * Names and values are XML-unescaped, a null value becomes "", and everything up to and
    * including the first semicolon is dropped; for example name "a;b" with value "x;y;z" is stored
    * as "b" mapped to "y;z". Repeated names keep the last value, since put overwrites.
    */
   protected Hashtable getQueryParameters(Request req) {
      Hashtable parameters = null;
      if (req.getResourceRef().getQuery()!=null) {
         parameters = new Hashtable();
         Form form =  req.getResourceRef().getQueryAsForm();
         Iterator<Parameter> pIt = form.iterator();
         while (pIt.hasNext()) {
            Parameter p = pIt.next();
            String name = StringEscapeUtils.unescapeXml(p.getName());
            if(name.indexOf(";")>=0) {
               name = name.substring(name.indexOf(";")+1);
            }
            String value = StringEscapeUtils.unescapeXml(p.getValue() == null ? "" : p.getValue());
            if(value.indexOf(";")>=0) {
               value = value.substring(value.indexOf(";")+1);
            }
            parameters.put(name, value);
         }
      }
      return parameters;
   }
}
