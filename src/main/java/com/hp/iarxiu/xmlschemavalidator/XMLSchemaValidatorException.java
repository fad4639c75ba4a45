/*
 * Checked exception raised for schema loading and validation failures, carrying a message, a cause
 * or both; it adds nothing beyond Exception's constructors.
 */
package com.hp.iarxiu.xmlschemavalidator;

public class XMLSchemaValidatorException extends Exception {

  private static final long serialVersionUID = 1897701487934787891L;

  public XMLSchemaValidatorException() {
    super();
  }

  public XMLSchemaValidatorException(String message, Throwable cause) {
    super(message, cause);
  }

  public XMLSchemaValidatorException(String message) {
    super(message);
  }

  public XMLSchemaValidatorException(Throwable cause) {
    super(cause);
  }

}
