/*
 * Supplies schema content from an in-memory DOM document by serializing it to XML text on each
 * load. XMLSchemaValidator also reads the document directly to use it as a root schema.
 */
package com.hp.iarxiu.xmlschemavalidator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XSDSchemaLocation implements SchemaLocation {

  private Document xsdDocument;

  public XSDSchemaLocation() {
    // Do nothing;
  }

  public XSDSchemaLocation(Document xsdDocument) {
    super();
    this.xsdDocument = xsdDocument;
  }

  public Document getXsdDocument() {
    return xsdDocument;
  }

  public void setXsdDocument(Document xsdDocument) {
    this.xsdDocument = xsdDocument;
  }

  /**
   * Any exception during serialization is wrapped in XMLSchemaValidatorException with a fixed
   * message.
   */
  public InputStream loadSchema() throws XMLSchemaValidatorException {
    try {
      return createStream(xsdDocument);
    } catch (Exception e) {
      throw new XMLSchemaValidatorException("Unable to load XSD schema", e);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  /**
   * Uses an identity Transformer to write the DOM as text into memory, then encodes that text as
   * UTF-8 bytes, so the whole schema is held in memory both as a string and as bytes.
   */
  private InputStream createStream(Document doc) throws TransformerConfigurationException, TransformerException {
    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer = factory.newTransformer();
    StringWriter sw = new StringWriter();
    transformer.transform(new DOMSource(doc), new StreamResult(sw));
    return new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8));
  }
}
