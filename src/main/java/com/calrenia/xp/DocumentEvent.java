/*
 * Carries one document that an Endpoint received, along with the request and response handles read
 * from its processing instructions. A listener can use it to reply to that request, or to stop
 * receiving responses through the same endpoint.
 */
package com.calrenia.xp;

import java.util.EventObject;

import org.w3c.dom.Document;

public class DocumentEvent extends EventObject {
  private Document document;
  private String requestHandle, responseToHandle;

  /* package */ DocumentEvent(
                    Endpoint source,
                    Document document,
                    String requestHandle,
                    String responseToHandle) {
     super(source);
     this.document = document;
     this.requestHandle = requestHandle;
     this.responseToHandle = responseToHandle;
  }

  public Endpoint getEndpoint() {
    return (Endpoint)getSource();
  }

  public Document getDocument() {
    return document;
  }

  /**
   * Does nothing unless the received document was a request; the reply carries the same handle so
   * the peer can route it.
   */
  public void sendResponse(Document doc) throws EndpointException {
    if (requestHandle != null) {
      ((Endpoint)getSource()).sendResponseTo(requestHandle, doc);
    }
  }

  /**
   * Removes the listeners waiting on the request this document answers, so later responses to it
   * reach no one.
   */
  public void closeRequest() {
    if (responseToHandle != null) {
      ((Endpoint)getSource()).closeRequest(responseToHandle);
    }
  }

  public String getRequestHandle() {
    return requestHandle;
  }

  public String getResponseToHandle() {
    return responseToHandle;
  }
}
