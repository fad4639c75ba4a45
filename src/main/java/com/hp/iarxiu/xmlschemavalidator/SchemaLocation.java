/*
 * Abstraction over where a schema's content comes from, opened on demand as a stream.
 */
package com.hp.iarxiu.xmlschemavalidator;

import java.io.InputStream;

public interface SchemaLocation {
  
  public InputStream loadSchema() throws XMLSchemaValidatorException;
  
}
