/*
 * Supplies schema content by opening a stream on a configured URL each time it is asked, and turns
 * I/O failures into the library's checked exception.
 */
package com.hp.iarxiu.xmlschemavalidator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class URLSchemaLocation implements SchemaLocation {
  
  private URL url;
  
  public URLSchemaLocation() {
    // Do nothing;
  }
  

  public URLSchemaLocation(URL url) {
    super();
    this.url = url;
  }

  public URL getUrl() {
    return url;
  }

  public void setUrl(URL url) {
    this.url = url;
  }

  /**
   * A URL must be set first, otherwise IllegalStateException; each call opens a new stream that
   * the caller then owns.
   */
  public InputStream loadSchema() throws XMLSchemaValidatorException {
    if (url == null) {
      throw new IllegalStateException("Missing Schema URL");
    }
    try {
      return url.openStream();
    } catch (IOException e) {
      throw new XMLSchemaValidatorException("Unable to download schema from '" + url + "'", e);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " {" + url + "}";
  }
}
