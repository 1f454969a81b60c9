/*
 * Parses XML from a file or byte array into a DOM Document, holds it, and writes it back out as
 * bytes or to a stream. The idoc field is the only shared state: the constructors, setDoc and
 * decode store into it, and encode, dumpDoc and getDocumentName read it. Both parsing paths turn
 * on validation and namespace awareness and turn off external entities. Failures in parsing or
 * writing are caught and logged, never thrown to the caller.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.logger.fLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class genericxmlHelperImpl implements xmlHelperImpl
{
    /**
     * Stays null when the File constructor's parse fails. When decode fails, it keeps whatever
     * document it held before.
     */
    private Document idoc = null;

    public genericxmlHelperImpl()
    {
    }

    public genericxmlHelperImpl(File filename)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is what lets getLocalName in getDocumentName return the
            // element's name.
            dbf.setValidating(true);
            dbf.setNamespaceAware(true);
            // Do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // No error handler is set on this builder, unlike in decode, so validation messages do
            // not go through the logger here.
            idoc = db.parse(fFile.openFileInputStream(filename));
        }
        catch (Exception ex)
        {
            fLogger.log.report(fLogger.sFailure,"XML failure on file=" + filename + " - " + ex);
        }
    }
 
    public genericxmlHelperImpl(Document filename)
    {
      idoc = filename;
    }

    public Document getDoc()
    {
        if (idoc != null)
        {
            return idoc;
        }
        return null;
    }
    public void setDoc(Document doc)
    {
        idoc = doc;
    }
    /**
     * XMLErrorHandler only holds the anonymous handler, and getActualHandler returns it unchanged,
     * so the cast gives back that same object.
     */
    protected ErrorHandler getErrorHandler() {
      return (ErrorHandler) new XMLErrorHandler(
        new ErrorHandler() {
          // Each callback only logs and returns, so warnings and validation errors do not stop the
          // parse.
          public void warning(SAXParseException ex) throws SAXParseException {
            fLogger.log.report(fLogger.sWarning,"XMLHelper Parsing Warning - " + ex);
          }
          public void error(SAXParseException ex) throws SAXParseException {
            fLogger.log.report(fLogger.sFailure,"XMLHelper Parsing Failure - " + ex);
          }
          public void fatalError(SAXParseException ex) throws SAXParseException {
            fLogger.log.report(fLogger.sFatal,"XMLHelper Parsing Fatal Error - " + ex);
          }
        }
      ).getActualHandler();
    }

    public byte[] encode()
    {
        // 5000 bytes is only the starting capacity; the stream grows for larger documents.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(5000);
        if (idoc != null)
        {
            try
            {
            	DOMSource source = new DOMSource(idoc);
                StreamResult result = new StreamResult(bos);
                
                Transformer xformer = TransformerFactory.newInstance().newTransformer();
                xformer.transform(source, result);
            }
            catch (Exception ex)
            {
                fLogger.log.report(fLogger.sFailure,"Failed to encode XML - " + ex);
            }
            // This is reached even after a caught transform failure, so the bytes may be partial
            // or empty. Null is returned only when no document is held.
            return bos.toByteArray();
        }
        return null;
    }

    public void decode(byte[] buffer)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(true);
            dbf.setNamespaceAware(true);
            // Do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Set before parse so that validation problems in the byte stream are routed to the
            // logger.
            db.setErrorHandler(this.getErrorHandler());
            idoc = db.parse(new ByteArrayInputStream(buffer));
            // Runs only after parse succeeds; if parse throws, this step is skipped and idoc keeps
            // its old value.
            idoc.normalizeDocument();
        }
        catch (Exception ex)
        {
            fLogger.log.report(fLogger.sFailure,"Failed to decode XML bytestream - " + ex);
        }
    }

    /**
     * Does nothing when no document is held; a transform failure is logged, not thrown.
     */
    public void dumpDoc(OutputStream out)
    {
        if (idoc != null)
        {
            try
            {
                StreamResult result = new StreamResult(out);
                
                Transformer xformer = TransformerFactory.newInstance().newTransformer();
                xformer.transform(new DOMSource(idoc), result);
            }
            catch (Exception ex)
            {
            	fLogger.log.report(fLogger.sFailure,"Failed to dump XML - " + ex);
            }
        }
    }

    public void dumpDoc()
    {
        dumpDoc(System.out);
    }

    public String getDocumentName()
    {
        return getDocumentName(idoc);
    }

    /**
     * getDocumentName always passes idoc, so the document-node branch is the one taken. For a
     * document whose first child is the element root, it returns "root". A null idoc fails at
     * getNodeType, so call it only after a document is loaded.
     */
    private String getDocumentName(Node child)
    {
        Node node;
        int type;
        String str;
        type = child.getNodeType();
        if (type == Node.DOCUMENT_NODE)
        {
            node = child.getFirstChild();
            return node.getLocalName();
        }
        else
        {
            node = child.getFirstChild();
            str = null;
            while (node != null)
            {
                str = getDocumentName(node);
                if (str == null)
                {
                    node = node.getNextSibling();
                }
            }
        }
        return null;
    }  
    private static class XMLErrorHandler
    {
      private final Object myObject;
      public XMLErrorHandler (Object myObject)
      {
        this.myObject = myObject;
      }
      public Object getActualHandler()
      {
        return myObject;
      }
    }
}
