/*
 * Exercises XMLSchemaValidator with two schemas: an order schema in urn:order imports urn:item
 * without a schemaLocation, so each test chooses how that import is resolved. It can come from a
 * registered DOM document, from a registered file URL, or not at all. Schemas and instances come
 * from inline strings through a namespace-aware parser. JUnit gives each test a fresh validator
 * and temporary folder. The tests also pin exception types and messages for these cases: no
 * schema, a non-schema document, null input, removed registrations and an unreadable URL.
 */
package com.hp.iarxiu.xmlschemavalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class XMLSchemaValidatorTest {

  /**
   * Declares the xs prefix; it is spliced into both schema strings.
   */
  private static final String XS = "xmlns:xs='http://www.w3.org/2001/XMLSchema'";

  /** The validator's HashMap yields urn:order before urn:item, so the import goes through the resolver. */
  private static final String ITEM_NS = "urn:item";

  /** Imported schema: a global element count of type int. */
  private static final String ITEM_XSD = "<xs:schema " + XS + " targetNamespace='urn:item'>"
      + "<xs:element name='count' type='xs:int'/></xs:schema>";

  /** Root schema: an order holding one count from the imported namespace. */
  private static final String ORDER_XSD = "<xs:schema " + XS + " xmlns:it='urn:item' targetNamespace='urn:order'>"
      + "<xs:import namespace='urn:item'/>"
      + "<xs:element name='order'><xs:complexType><xs:sequence><xs:element ref='it:count'/>"
      + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

  /**
   * Valid instance: count switches the default namespace to urn:item, matching the it:count
   * reference in ORDER_XSD, and 3 fits xs:int.
   */
  private static final String ORDER = "<order xmlns='urn:order'><count xmlns='urn:item'>3</count></order>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private XMLSchemaValidator validator = new XMLSchemaValidator();

  /**
   * Namespace awareness keeps urn:order and urn:item on the parsed elements, which the schemas'
   * target namespaces must match.
   */
  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Writes ITEM_XSD to item.xsd in the per-test folder and returns its file URL, so the item
   * schema must be read from disk.
   */
  private URL itemUrl() throws Exception {
    File file = folder.newFile("item.xsd");
    Files.write(file.toPath(), ITEM_XSD.getBytes(StandardCharsets.UTF_8));
    return file.toURI().toURL();
  }

  @Test
  public void validatesAgainstRegisteredRootSchema() throws Exception {
    // With urn:item as a root schema, count may be the document element; three is not an xs:int,
    // and the parser error is kept as the cause.
    this.validator.addSchema(parse(ITEM_XSD));
    this.validator.validate(parse("<count xmlns='urn:item'>3</count>"));
    try {
      this.validator.validate(parse("<count xmlns='urn:item'>three</count>"));
      fail("invalid document accepted");
    } catch (XMLSchemaValidatorException e) {
      assertTrue(e.getCause() instanceof SAXParseException);
    }
  }

  @Test
  public void resolvesImportFromRegisteredDocument() throws Exception {
    // With the default resolver off, the urn:item import can only succeed through the location
    // registered below.
    this.validator.setEnableDefaultResolver(false);
    this.validator.addSchema(parse(ORDER_XSD));
    this.validator.addSchemaLocation(ITEM_NS, parse(ITEM_XSD));
    this.validator.validate(parse(ORDER));
  }

  @Test
  public void resolvesImportFromRegisteredUrl() throws Exception {
    this.validator.setEnableDefaultResolver(false);
    this.validator.addSchema(parse(ORDER_XSD));
    this.validator.addSchemaLocation(ITEM_NS, itemUrl());
    this.validator.validate(parse(ORDER));
  }

  @Test
  public void unregisteredNamespaceFailsWithDefaultResolverDisabled() throws Exception {
    // With nothing registered for urn:item, resolving the import fails with the exact message
    // asserted below.
    this.validator.setEnableDefaultResolver(false);
    this.validator.addSchema(parse(ORDER_XSD));
    try {
      this.validator.validate(parse(ORDER));
      fail("unregistered namespace resolved");
    } catch (XMLSchemaValidatorException e) {
      assertEquals("Schema location 'urn:item' not found", e.getMessage());
    }
  }

  @Test
  public void removeTakesRegistrationAway() throws Exception {
    this.validator.setEnableDefaultResolver(false);
    Document order = parse(ORDER_XSD);
    this.validator.addSchema(order);
    this.validator.addSchemaLocation(ITEM_NS, itemUrl());
    // Once removed, the location behaves as if never registered.
    this.validator.removeSchemaLocation(ITEM_NS);
    try {
      this.validator.validate(parse(ORDER));
      fail("removed location still used");
    } catch (XMLSchemaValidatorException e) {
      assertEquals("Schema location 'urn:item' not found", e.getMessage());
    }
    // Removing the only root schema leaves none, which surfaces as IllegalStateException rather
    // than XMLSchemaValidatorException.
    this.validator.removeSchema(order);
    try {
      this.validator.validate(parse(ORDER));
      fail("removed schema still used");
    } catch (IllegalStateException e) {
      // expected: no schema left
    }
  }

  @Test
  public void errorPaths() throws Exception {
    try {
      this.validator.validate(parse(ORDER));
      fail("validated with no schema");
    } catch (IllegalStateException e) {
      // expected
    }
    try {
      // An instance document is not an xs:schema, so it is rejected when registered.
      this.validator.addSchema(parse(ORDER));
      fail("document that is not a schema accepted");
    } catch (IllegalArgumentException e) {
      // expected
    }
    // A schema is registered from here on, so null reaches the argument check rather than the
    // no-schema check.
    this.validator.addSchema(parse(ORDER_XSD));
    try {
      this.validator.validate((Document) null);
      fail("null document accepted");
    } catch (IllegalArgumentException e) {
      assertEquals("Missing document to be validated", e.getMessage());
    }
    // The file is never created, so reading the registered URL fails with a download error.
    this.validator.addSchemaLocation(ITEM_NS, new File(this.folder.getRoot(), "missing.xsd").toURI().toURL());
    try {
      this.validator.validate(parse(ORDER));
      fail("unreadable URL accepted");
    } catch (XMLSchemaValidatorException e) {
      assertTrue(e.getMessage().startsWith("Unable to download schema from"));
    }
  }
}
