/*
 * Parses every argument after the first as a schema document and registers each with one
 * validator, then parses the first argument and validates it against them. It prints valid, or
 * prints the failure message and exits with status 1.
 */
import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import com.hp.iarxiu.xmlschemavalidator.XMLSchemaValidator;
import com.hp.iarxiu.xmlschemavalidator.XMLSchemaValidatorException;

/**
 * Validates an XML file against XSD files: Validate document.xml schema.xsd [schema.xsd ...]
 */
public class Validate {

  public static void main(String[] args) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace-aware parsing keeps namespace URIs on schema and instance elements.
    factory.setNamespaceAware(true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    XMLSchemaValidator validator = new XMLSchemaValidator();
    for (int i = 1; i < args.length; i++) {
      validator.addSchema(builder.parse(new File(args[i])));
    }
    try {
      validator.validate(builder.parse(new File(args[0])));
      System.out.println("valid");
    } catch (XMLSchemaValidatorException e) {
      // Appends the cause's message only when a cause exists.
      System.out.println(e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
      System.exit(1);
    }
  }
}
