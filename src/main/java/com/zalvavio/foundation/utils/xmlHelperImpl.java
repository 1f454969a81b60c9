package com.zalvavio.foundation.utils;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Holds an XML document and turns it into bytes and back.
 */
public interface xmlHelperImpl
{
  public Document getDoc();

  public void setDoc(Document doc);

  public byte[] encode();

  public void decode(byte[] encodedXML);

  public void dumpDoc(OutputStream stream);

  public void dumpDoc();

  public String getDocumentName();
}
