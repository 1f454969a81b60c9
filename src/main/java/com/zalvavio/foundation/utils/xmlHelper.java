package com.zalvavio.foundation.utils;

import java.io.File;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Loads a file into memory and parses it, delegating to an xmlHelperImpl
 */
public class xmlHelper implements xmlHelperImpl
{
    /**
     * Every call is passed to the genericxmlHelperImpl chosen at construction. The field is final,
     * so the delegate never changes.
     */
    private final xmlHelperImpl myxmlHelper;

    /**
     * Constructor
     */
    public xmlHelper()
    {
      myxmlHelper = new genericxmlHelperImpl();
    }

    /**
     * Constructor
     * 
     * @param filename the file to load
     */
    public xmlHelper(File filename)
    {
      // Load or parse errors are logged by the delegate, and getDoc then returns null.
      myxmlHelper = new genericxmlHelperImpl(filename);
    }
    
    /**
     * Constructor
     * @param filename the document to wrap
     */
    public xmlHelper(Document filename)
    {
      // The given document reference is stored as is, so later changes to it show through getDoc.
      myxmlHelper = new genericxmlHelperImpl(filename);
    }

    
    /**
     * @see com.zalvavio.foundation.utils.xmlHelperImpl#getDoc()
     */
    public Document getDoc()
    {
      return myxmlHelper.getDoc();
    }
    
    /**
     * @see com.zalvavio.foundation.utils.xmlHelperImpl#setDoc(org.w3c.dom.Document)
     */
    public void setDoc(Document doc)
    {
      myxmlHelper.setDoc(doc);
    }

    /**
     * @see com.zalvavio.foundation.utils.xmlHelperImpl#encode()
     */
    public byte[] encode()
    {
      return myxmlHelper.encode();
    }

    /**
     * @see com.zalvavio.foundation.utils.xmlHelperImpl#decode(byte[])
     */
    public void decode(byte[] encodedXML)
    {
      myxmlHelper.decode(encodedXML);
    }

    /**
     * @see com.zalvavio.foundation.utils.xmlHelperImpl#dumpDoc(java.io.OutputStream)
     */
    public void dumpDoc(OutputStream stream)
    {
      myxmlHelper.dumpDoc(stream);
    }

    /**
     * @see com.zalvavio.foundation.utils.xmlHelperImpl#dumpDoc()
     */
    public void dumpDoc()
    {
      myxmlHelper.dumpDoc();
    }

    /**
     * @see com.zalvavio.foundation.utils.xmlHelperImpl#getDocumentName()
     */
    public String getDocumentName()
    {
      return myxmlHelper.getDocumentName();
    }
}
