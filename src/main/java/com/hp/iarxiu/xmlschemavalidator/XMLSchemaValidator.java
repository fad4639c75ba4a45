/*
 * Validates XML documents against XSD schemas registered by target namespace. Schemas held as DOM
 * documents form the root grammar, and a private resolver looks up every registered location, URL
 * or DOM, by namespace when the schema factory asks for one. Each validate call builds a new
 * factory, grammar and validator from the current map, so registrations made between calls apply
 * to the next call. Failures in loading, grammar building or validation reach the caller as
 * XMLSchemaValidatorException.
 */
package com.hp.iarxiu.xmlschemavalidator;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class XMLSchemaValidator {

  private static final Log log = LogFactory.getLog(XMLSchemaValidator.class);

  /**
   * When true, namespaces missing from the map are left to the factory's own resolution; when
   * false, such a lookup aborts validation.
   */
  private boolean enableDefaultResolver = true;

  /**
   * Namespace URI to location; there is one entry per namespace, so registering the same namespace
   * again replaces the earlier location.
   */
  private Map<String, SchemaLocation> schemaLocations = new HashMap<String, SchemaLocation>();

  public boolean isEnableDefaultResolver() {
    return enableDefaultResolver;
  }

  public void setEnableDefaultResolver(boolean enableDefaultResolver) {
    this.enableDefaultResolver = enableDefaultResolver;
  }

  public Map<String, SchemaLocation> getSchemaLocations() {
    return schemaLocations;
  }


  /**
   * Keeps the given map itself rather than a copy, so later changes made through either reference
   * are seen by the next validation.
   */
  public void setSchemaLocations(Map<String, SchemaLocation> schemaLocations) {
    this.schemaLocations = schemaLocations;
  }

  public void addSchemaLocation(String namespaceUri, SchemaLocation schemaLocation) {
    this.schemaLocations.put(namespaceUri, schemaLocation);
  }

  public void addSchemaLocation(String namespaceUri, URL url) {
    this.schemaLocations.put(namespaceUri, new URLSchemaLocation(url));
  }

  public void addSchemaLocation(String namespaceUri, Document xsd) {
    this.schemaLocations.put(namespaceUri, new XSDSchemaLocation(xsd));
  }

  /**
   * Registers a DOM schema under its targetNamespace; a schema without one is rejected, and a root
   * that is not a schema element makes getTargetNamespace throw.
   */
  public void addSchema(Document xsd) {
    String tns = getTargetNamespace(xsd);
    if (tns == null) {
      throw new IllegalArgumentException("Schema has no namespace");
    }
    addSchemaLocation(tns, xsd);
  }

  public void removeSchemaLocation(String namespaceUri) {
    this.schemaLocations.remove(namespaceUri);
  }

  public void removeSchema(Document xsd) {
    String tns = getTargetNamespace(xsd);
    if (tns == null) {
      throw new IllegalArgumentException("XML is not a Schema");
    }
    removeSchemaLocation(tns);
  }

  public void validate(Document xml) throws XMLSchemaValidatorException {
    this.validate(xml == null ? null : new DOMSource(xml));
  }

  public void validate(Source xml) throws XMLSchemaValidatorException {
    // Only DOM schemas are collected here, so if only URL locations are registered the check below
    // fails with IllegalStateException even though the resolver could load them.
    Source[] xsds = getSchemas();
    if (xml == null) {
      throw new IllegalArgumentException("Missing document to be validated");
    }
    if (xsds == null || xsds.length == 0) {
      throw new IllegalStateException("Missing at least one schema file");
    }
    try {
      if (log.isDebugEnabled()) {
        log.debug("Validating document against " + xsds.length + " schemas");
      }
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      factory.setResourceResolver(new SchemaResolver(this.schemaLocations, this.enableDefaultResolver));
      if (log.isDebugEnabled()) {
        log.debug("Created SchemaFactory");
      }
      // Imports and includes of the collected schemas go through SchemaResolver while the grammar
      // is built, so lookup and loading failures surface here.
      Schema schema = factory.newSchema(xsds);
      if (log.isDebugEnabled()) {
        log.debug("Created SchemaGrammar");
      }
      Validator validator = schema.newValidator();
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      if (log.isDebugEnabled()) {
        log.debug("Created SchemaValidator");
      }
      if (log.isDebugEnabled()) {
        log.debug("Starting validation");
      }
      validator.validate(xml);
      if (log.isDebugEnabled()) {
        log.debug("Validation successful");
      }
    } catch (RuntimeException rte) {
      // SchemaResolver may throw a RuntimeException to abort validation. We need to rethrow
      // the cause to provide a nice message
      Throwable cause = rte.getCause();
      // SchemaResolver's lookup failure and SchemaInput's loading failure both carry an
      // XMLSchemaValidatorException as cause; that cause is thrown directly, and any other runtime
      // exception propagates unchanged.
      if (cause != null && cause instanceof XMLSchemaValidatorException) {
        throw (XMLSchemaValidatorException) cause;
      }
      throw rte;
    } catch (Exception e) {
      // Checked failures such as SAXException from grammar building or from invalid content, or
      // IOException while reading, are wrapped with a generic message.
      throw new XMLSchemaValidatorException("Unable to validate xml document", e);
    }
  }

  /**
   * Wraps each XSDSchemaLocation's document as a DOMSource in the map's iteration order, which
   * HashMap does not fix; URL locations are skipped.
   */
  private Source[] getSchemas() throws XMLSchemaValidatorException {
    List<DOMSource> domSources = new ArrayList<DOMSource>();
    for (SchemaLocation schemaLocation : this.schemaLocations.values()) {
      if (schemaLocation instanceof XSDSchemaLocation) {
        XSDSchemaLocation xsdSchemaLocation = (XSDSchemaLocation) schemaLocation;
        domSources.add(new DOMSource(xsdSchemaLocation.getXsdDocument()));
      }
    }
    return domSources.toArray(new DOMSource[] {});
  }

  /**
   * Accepts a root named schema that is unqualified or in the XSD namespace and returns its
   * targetNamespace attribute, or null when the attribute is absent, so a root schema element with
   * targetNamespace="urn:a" gives urn:a; any other root throws IllegalArgumentException.
   */
  private String getTargetNamespace(Document xsd) {
    Element schema = xsd.getDocumentElement();
    if ("schema".equals(schema.getLocalName()) && (schema.getNamespaceURI() == null || XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(schema.getNamespaceURI()))) {
      return schema.hasAttribute("targetNamespace") ? schema.getAttribute("targetNamespace") : null;
    }
    throw new IllegalArgumentException("The XML Document is not an Schema");
  }

  /**
   * Answers the factory's lookups using only the namespace URI; the other identifiers are just
   * copied into the returned input.
   */
  private static class SchemaResolver implements LSResourceResolver {

    private Map<String, SchemaLocation> schemaLocations;
    private boolean enableDefaultResolver;

    public SchemaResolver(Map<String, SchemaLocation> schemaLocations, boolean enableDefaultResolver) {
      this.schemaLocations = schemaLocations;
      this.enableDefaultResolver = enableDefaultResolver;
    }

    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
      if (log.isDebugEnabled()) {
        log.debug("Looking for schema location for '" + namespaceURI + "'");
      }
      SchemaLocation location = this.schemaLocations.get(namespaceURI);
      if (location != null) {
        if (log.isDebugEnabled()) {
          log.debug("Schema location found (" + location + ")");
        }
        return new SchemaInput(publicId, systemId, baseURI, location);
      }

      if (log.isDebugEnabled()) {
        log.debug("Schema location not found");
      }
      if (!this.enableDefaultResolver) {
        if (log.isDebugEnabled()) {
          log.debug("External resolution is disabled");
        }
        XMLSchemaValidatorException sve = new XMLSchemaValidatorException("Schema location '" + namespaceURI + "' not found");
        // The resolver interface allows no checked exception, so the real error travels as the
        // cause of a RuntimeException that validate unwraps.
        throw new RuntimeException("Schema location not found", sve);
      }
      if (log.isDebugEnabled()) {
        log.debug("Using default resolver");
      }
      // Returning null tells the factory to resolve the reference by its own means.
      return null;
    }
  }

  /**
   * Minimal LSInput that exposes the location's content only as a byte stream; its setters ignore
   * their argument, so the parser cannot change these values.
   */
  private static class SchemaInput implements LSInput {

    private String publicId;
    private String systemId;
    private String baseURI;
    private SchemaLocation location;

    public SchemaInput(String publicId, String systemId, String baseURI, SchemaLocation location) {
      this.publicId = publicId;
      this.systemId = systemId;
      this.baseURI = baseURI;
      this.location = location;
    }

    public String getBaseURI() {
      return baseURI;
    }

    /**
     * Loads the schema lazily and opens a new stream on every call; a load failure is wrapped in a
     * RuntimeException whose cause validate rethrows if that exception reaches it.
     */
    public InputStream getByteStream() {
      try {
        if (log.isDebugEnabled()) {
          log.debug("Loading schema");
        }
        return this.location.loadSchema();
      } catch (XMLSchemaValidatorException e) {
        throw new RuntimeException("Error loadiong schema", e);
      }
    }

    public boolean getCertifiedText() {
      return false;
    }

    public Reader getCharacterStream() {
      return null;
    }

    public String getEncoding() {
      return null;
    }

    public String getPublicId() {
      return publicId;
    }

    public String getStringData() {
      return null;
    }

    public String getSystemId() {
      return systemId;
    }

    public void setBaseURI(String baseURI) {

    }

    public void setByteStream(InputStream byteStream) {

    }

    public void setCertifiedText(boolean certifiedText) {

    }

    public void setCharacterStream(Reader characterStream) {

    }

    public void setEncoding(String encoding) {

    }

    public void setPublicId(String publicId) {

    }

    public void setStringData(String stringData) {

    }

    public void setSystemId(String systemId) {

    }

  }
}
