/*
 * Each test gets a fresh connected loopback pair, near and far, built before it and closed after
 * it. Endpoints started on either end report to Recorders, which queue documents and count down
 * latches on connect and disconnect. Tests therefore block for at most ten seconds instead of
 * sleeping. Answerer builds on Recorder to reply to every request, and message and text build and
 * read the single-text-node documents the tests exchange.
 */
package com.calrenia.xp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.crimson.tree.XmlDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

public class EndpointTest {
  /**
   * near is the connecting end and far the accepted end of one connection.
   */
  Socket near, far;

  static class Recorder implements EndpointListener {
    /**
     * A blocking queue lets documents added by the endpoint be taken by the test thread through
     * next().
     */
    BlockingQueue<DocumentEvent> received = new LinkedBlockingQueue<DocumentEvent>();
    CountDownLatch connected = new CountDownLatch(1), disconnected = new CountDownLatch(1);

    public void connected() {
      connected.countDown();
    }

    public void documentReceived(DocumentEvent e) {
      received.add(e);
    }

    public void disconnected() {
      disconnected.countDown();
    }

    DocumentEvent next() throws InterruptedException {
      // poll returns null if ten seconds pass with nothing received, which fails the test.
      DocumentEvent e = received.poll(10, TimeUnit.SECONDS);
      assertNotNull("no document received", e);
      return e;
    }
  }

  /** Answers each request with a document holding "re:" and the request's text. */
  static class Answerer extends Recorder {
    public void documentReceived(DocumentEvent e) {
      super.documentReceived(e);
      try {
        e.sendResponse(message("re:" + text(e)));
      } catch (EndpointException ex) {
        // EndpointException is checked, so it is rethrown unchecked to leave the listener method.
        throw new RuntimeException(ex);
      }
    }
  }

  static Document message(String text) {
    XmlDocument doc = new XmlDocument();
    doc.appendChild(doc.createElement("m")).appendChild(doc.createTextNode(text));
    doc.setDoctype(null, "http://example.com/m.dtd", null);
    return doc;
  }

  static String text(DocumentEvent e) {
    // Relies on the root's first child being its text node, as message() builds it.
    return e.getDocument().getDocumentElement().getFirstChild().getNodeValue();
  }

  static Endpoint start(Socket socket, EndpointListener listener) throws Exception {
    Endpoint endpoint = new Endpoint();
    endpoint.setSocket(socket);
    // A null listener is allowed for sides whose events the test does not inspect.
    if (listener != null) {
      endpoint.addEndpointListener(listener);
    }
    endpoint.start();
    return endpoint;
  }

  @Before
  public void connect() throws Exception {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    near = new Socket(server.getInetAddress(), server.getLocalPort());
    far = server.accept();
    server.close();
  }

  @After
  public void close() throws Exception {
    // Some tests close near themselves; closing an already closed Socket has no effect.
    near.close();
    far.close();
  }

  @Test
  public void requestsSentBackToBackGetTheirOwnResponses() throws Exception {
    start(far, new Answerer());
    // asking registers no listener; each request carries its own Recorder.
    Endpoint asking = start(near, null);
    Recorder first = new Recorder(), second = new Recorder();
    String firstHandle = asking.sendRequest(message("one"), first);
    // Sent before the first response arrives, so each response has to reach its request's Recorder
    // by handle, not by arrival order.
    String secondHandle = asking.sendRequest(message("t\u00e9o"), second);

    DocumentEvent e = first.next();
    assertEquals(firstHandle, e.getResponseToHandle());
    assertEquals("re:one", text(e));
    e = second.next();
    assertEquals(secondHandle, e.getResponseToHandle());
    assertEquals("re:t\u00e9o", text(e));
  }

  @Test
  public void unsolicitedDocumentsReachOnlyRegisteredListeners() throws Exception {
    Recorder kept = new Recorder(), removed = new Recorder();
    Endpoint receiving = start(far, kept);
    receiving.addEndpointListener(removed);
    // removed is gone before any document is sent, so it must receive nothing.
    receiving.removeEndpointListener(removed);
    Endpoint sending = start(near, null);
    // a request is unsolicited for the endpoint that receives it
    sending.sendRequest(message("news"), null);

    DocumentEvent e = kept.next();
    assertEquals("news", text(e));
    // The asserted handle shows that the sender's first request is numbered "0".
    assertEquals("0", e.getRequestHandle());
    // Checked after kept got the document, so removed had the same chance to be called.
    assertEquals(0, removed.received.size());
  }

  @Test
  public void responsesAfterCloseRequestAreDropped() throws Exception {
    Recorder unsolicited = new Recorder();
    Endpoint asking = start(near, unsolicited);
    Recorder answering = new Recorder();
    Endpoint answerer = start(far, answering);
    Recorder closing = new Recorder() {
      public void documentReceived(DocumentEvent e) {
        super.documentReceived(e);
        // The first response closes the request, so a later response to it must not reach this
        // Recorder.
        e.closeRequest();
      }
    };
    asking.sendRequest(message("q"), closing);
    // The handle comes from the request as far received it, and is then used to answer twice by
    // hand.
    String handle = answering.next().getRequestHandle();
    answerer.sendResponseTo(handle, message("first"));
    answerer.sendResponseTo(handle, message("second"));
    // This request is a marker that arrives after both responses.
    answerer.sendRequest(message("after"), null);

    // documents are dispatched in order, so "second" was handled before "after" arrived
    assertEquals("after", text(unsolicited.next()));
    assertEquals("first", text(closing.next()));
    // Zero shows that "second" was dropped, not merely late.
    assertEquals(0, closing.received.size());
  }

  @Test
  public void listenersHearConnectAndDisconnect() throws Exception {
    Recorder listener = new Recorder();
    start(far, listener);
    assertTrue(listener.connected.await(10, TimeUnit.SECONDS));
    // Closing the peer's end is what lets far's endpoint see the disconnect.
    near.close();
    assertTrue(listener.disconnected.await(10, TimeUnit.SECONDS));
  }

  @Test
  public void sendingAfterThePeerClosedFails() throws Exception {
    Endpoint endpoint = start(far, null);
    near.close();
    // Gives the sender thread up to ten seconds to end after the peer closed, so the send below
    // meets a stopped endpoint.
    endpoint.senderThread.join(10000);
    try {
      endpoint.sendRequest(message("late"), null);
      fail("sent after the peer closed");
    } catch (EndpointException ex) {
      assertEquals("Endpoint is not running", ex.getMessage());
    }
  }
}
