// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.json;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * JSON content, given as text, as another representation or as a JSON object.
 */
public class JsonRepresentation extends Representation
{
    private final String myText;
    private final JSONObject myObject;

    public JsonRepresentation(String aText)
    {
        super(MediaType.APPLICATION_JSON);
        myText = aText;
        myObject = null;
    }

    public JsonRepresentation(Representation aRepresentation) throws IOException
    {
        this(aRepresentation == null ? null : aRepresentation.getText());
    }

    public JsonRepresentation(JSONObject anObject)
    {
        super(MediaType.APPLICATION_JSON);
        myText = null;
        myObject = anObject;
    }

    /**
     * Parses the content; fails on content that is missing or not a JSON object
     */
    public JSONObject getJsonObject() throws JSONException
    {
        if (myObject != null)
            return myObject;
        if (myText == null)
            throw new JSONException("No JSON content");
        return new JSONObject(myText);
    }

    @Override
    public String getText()
    {
        if (myObject != null)
            return myObject.toString();
        return myText;
    }
}
