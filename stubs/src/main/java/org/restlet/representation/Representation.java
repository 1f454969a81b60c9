// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

/**
 * The content of a request or response, held as text, with its media type.
 */
public abstract class Representation
{
    private MediaType myMediaType;

    protected Representation(MediaType aMediaType)
    {
        myMediaType = aMediaType;
    }

    public MediaType getMediaType()
    {
        return myMediaType;
    }

    /**
     * The content as text, null when there is none
     */
    public abstract String getText() throws IOException;

    /**
     * Writes the content as UTF-8
     */
    public void write(OutputStream anOut) throws IOException
    {
        String text = getText();
        if (text != null)
            anOut.write(text.getBytes(StandardCharsets.UTF_8));
        anOut.flush();
    }

    /**
     * Reads and drops the content, returning how many bytes it had
     */
    public long exhaust() throws IOException
    {
        String text = getText();
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }
}
