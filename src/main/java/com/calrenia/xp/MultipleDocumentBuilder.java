/*
 * Builds a DOM document for each XML document on an endpoint's stream and records the request and
 * response handles found in its xp instructions. When the document ends, it passes one
 * DocumentEvent either to the unsolicited listeners or to the listeners of the answered request.
 */
package com.calrenia.xp;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.crimson.parser.EndOfDocumentException;
import org.apache.crimson.parser.Parser;
import org.apache.crimson.tree.XmlDocumentBuilder;
import org.xml.sax.SAXException;

class MultipleDocumentBuilder extends XmlDocumentBuilder {
  Endpoint endpoint;
  String requestHandle, responseToHandle;
  
  MultipleDocumentBuilder(Endpoint endpoint) {
    super();
    this.endpoint = endpoint;
  }

  /**
   * Registers this builder as the parser's document handler.
   */
  void setParser(Parser parser) {
    parser.setDocumentHandler(this);
  }

  public void startDocument() throws SAXException {
    super.startDocument();
    requestHandle = null;
    responseToHandle = null;
  }

  public void processingInstruction(String target, String data)
      throws SAXException {
    super.processingInstruction(target, data);
    if (target.equals(Endpoint.XP_TARGET)) {
      if (data.equals(Endpoint.XP_DATA_TERMINATOR)) {
        // Ends parsing of the current document at the terminator so the dispatcher loop can parse
        // the next one from the same stream.
        throw new EndOfDocumentException("");
      } else if (requestHandle == null) {
        StringTokenizer st = new StringTokenizer(data, Endpoint.XP_DATA_EQ);
        // Data such as "Request=7" splits into two tokens; "Request=" or "a=b=c" do not and are
        // ignored. Once a request handle is set, later handle instructions are skipped.
        if (st.countTokens() == 2) {
          String type = st.nextToken().trim();
          if (type.equals(Endpoint.XP_DATA_REQUEST)) {
            requestHandle = st.nextToken().trim();
          } else if (responseToHandle == null && type.equals(Endpoint.XP_DATA_RESPONSETO)) {
            responseToHandle = st.nextToken().trim();
          }
        }
      }
    }
  }

  public void endDocument() throws SAXException {
    super.endDocument();
    Vector listeners = null;

    if (responseToHandle == null) {
      listeners = endpoint.unsolicitedRequestListeners;
    } else {
      // An unknown or closed handle leaves listeners null and the document is dropped; listeners
      // are called on the parsing thread.
      listeners = (Vector)endpoint.outstandingSentRequests.get(responseToHandle);
    }

    if (listeners != null) {
      DocumentEvent de = new DocumentEvent(
                             endpoint, getDocument(), requestHandle, responseToHandle);
      int numElements = listeners.size();
      for (int i=0; i<numElements; i++) {
        ((EndpointListener)(listeners.elementAt(i))).documentReceived(de);
      }
    }
  }
}
