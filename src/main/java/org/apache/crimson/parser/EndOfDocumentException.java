package org.apache.crimson.parser;

import org.xml.sax.SAXException;

/**
 * Thrown by a document handler to end the current document where it stands. Parser then reports
 * endDocument() to the handler and its parse returns normally.
 */
public class EndOfDocumentException extends SAXException {
   public EndOfDocumentException(String message) {
      super(message);
   }
}
