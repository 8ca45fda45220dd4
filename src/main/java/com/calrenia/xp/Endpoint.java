/*
 * Exchanges a stream of XML documents with a peer over one socket, framing each document with xp
 * processing instructions that carry a request or response handle and a terminator. After
 * setSocket, start launches a sender thread that drains a FIFO queue onto the socket and a
 * dispatcher thread that parses incoming documents one after another. Each outgoing request
 * registers its listener under a fresh handle until closeRequest. The unsolicited listener list is
 * replaced rather than changed in place.
 */
package com.calrenia.xp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.crimson.parser.Parser;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Endpoint {
  /* used in Endpoint as well as other classes in this package. */
  /* package */ static String XP_TARGET = "xp", XP_DATA_TERMINATOR = "/",
     XP_DATA_REQUEST = "Request", XP_DATA_RESPONSETO = "ResponseTo",
     XP_DATA_EQ = "=";

  /**
   * Kept once set; must be set before start, because both worker threads use its streams.
   */
  Socket socket = null;
  /**
   * Read and advanced only inside synchronized sendRequest, so handles run "0", "1", "2" and so
   * on, each unique per endpoint.
   */
  int nextRequestHandle=0;

  DocumentSender sender = null;
  Thread senderThread = null;
  /**
   * Maps a request handle to a Vector of listeners; entries stay until closeRequest, so every
   * response to one request reaches them.
   */
  Hashtable outstandingSentRequests = new Hashtable();

  /* package */ RequestDispatcher dispatcher = null;
  Thread dispatcherThread = null;
  /* package */ Vector unsolicitedRequestListeners = null;

  public void setSocket(Socket sk) {
    if (socket == null) {
      socket = sk;
    }
  }

  public Socket getSocket() {
    return socket;
  }

  public void start() throws IOException {
    // The sender comes first, so a listener can respond to the first document received.
    sender = new DocumentSender();
    dispatcher = new RequestDispatcher();
  }

  public synchronized String sendRequest(Document doc, EndpointListener l) throws EndpointException {
    // work on a copy; doc itself is not modified
    XmlDocument xd = (XmlDocument)doc.cloneNode(true);
    DocumentType dt = doc.getDoctype();
    xd.setDoctype(dt.getPublicId(), dt.getSystemId(), dt.getInternalSubset());

    // add an identifier to match up the response
    String reqhandle = String.valueOf(nextRequestHandle++);
    // For handle 3 this puts <?xp Request=3?> before the root element and <?xp /?> after it; the
    // receiving builder reads the handle and stops parsing at the terminator.
    xd.insertBefore(xd.createProcessingInstruction(XP_TARGET, XP_DATA_REQUEST + XP_DATA_EQ + reqhandle), xd.getDocumentElement());
    xd.appendChild(xd.createProcessingInstruction(XP_TARGET, XP_DATA_TERMINATOR));
    if (l != null) {
      // A one-element Vector lets the builder iterate it like the unsolicited list; with a null
      // listener no entry is made and responses to this handle are dropped.
      Vector v = new Vector();
      v.addElement(l);
      outstandingSentRequests.put(reqhandle, v);
    }
    sender.sendDocument(xd);
    return reqhandle;
  }

  public void closeRequest(String reqhandle) {
    outstandingSentRequests.remove(reqhandle);
  }

  public void sendResponseTo(
             String reqhandle,
             Document doc) throws EndpointException {
    // work on a copy; doc itself is not modified
    XmlDocument xd = (XmlDocument)doc.cloneNode(true);
    DocumentType dt = doc.getDoctype();
    xd.setDoctype(dt.getPublicId(), dt.getSystemId(), dt.getInternalSubset());

    // No new handle here; the reply reuses the peer's handle so the peer can find its waiting
    // listeners.
    xd.insertBefore(xd.createProcessingInstruction(XP_TARGET, XP_DATA_RESPONSETO + XP_DATA_EQ + reqhandle), xd.getDocumentElement());
    xd.appendChild(xd.createProcessingInstruction(XP_TARGET, XP_DATA_TERMINATOR));
    sender.sendDocument(xd);
  }

  public synchronized void addEndpointListener(EndpointListener l) {
    // Copy-on-write: the clone is changed and then swapped in, so a Vector already taken by the
    // dispatcher keeps its contents; duplicates are not added.
    Vector v = (unsolicitedRequestListeners == null)?
        new Vector(2): (Vector)unsolicitedRequestListeners.clone();
    if (! v.contains(l)) {
        v.addElement(l);
        unsolicitedRequestListeners = v;
    }
  }
  public synchronized void removeEndpointListener(EndpointListener l) {
    if (unsolicitedRequestListeners != null && unsolicitedRequestListeners.contains(l)) {
        Vector v = (Vector)unsolicitedRequestListeners.clone();
        v.removeElement(l);
        unsolicitedRequestListeners = v;
    }
  }

  protected void finalize() throws Throwable {
    // Closing the socket makes the dispatcher's read fail, and the dispatcher then interrupts the
    // sender, so both joins can return.
    if (socket != null) {
      try {
        socket.close();
      } catch (Exception ex) {}
    }
    if (dispatcherThread != null) {
      dispatcherThread.join();
    }
    if (senderThread != null) {
      senderThread.join();
    }
  }

  /* package */ class DocumentSenderEntry {
    Document document;
    DocumentSenderEntry next;

    DocumentSenderEntry(Document document) {
      this.document = document;
      next = null;
    }
  }

  /* package */ class DocumentSender implements Runnable {
    /**
     * head is the next document to write and tail the last one queued; both are null when the
     * queue is empty, and both are guarded by this object's monitor.
     */
    private DocumentSenderEntry head, tail;

    /* package */ DocumentSender() {
      senderThread = new Thread(this);
      senderThread.start();
    }

    /* package */ synchronized void sendDocument(Document doc)
                  throws EndpointException {
      if (!senderThread.isAlive()) {
        throw new EndpointException("Endpoint is not running");
      }
      DocumentSenderEntry dse = new DocumentSenderEntry(doc);
      if (tail == null) {
        head = dse;
      } else {
        tail.next = dse;
      }
      tail = dse;
      // wake up the sender thread
      notifyAll();
    }

    public void run() {
      try {
        OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        Document doc;
        while (true) {
          doc = null;
          // Only the dequeue holds the lock; the write happens outside it so callers of
          // sendDocument are not blocked by socket I/O.
          synchronized (this) {
            while (head == null) {
              wait();
            }
            doc = head.document;
            head = head.next;
            if (head == null) {
              tail = null;
            }
          }
          ((XmlDocument)doc).write(osw, "UTF-8");
          osw.flush();
          doc = null;
        }
      } catch (InterruptedException ie) {
      } catch (Exception ex) {
        try {
          socket.close();
        } catch (Exception exx) {}
        ex.printStackTrace();
      }
    }
  }

  /* package */ class RequestDispatcher implements Runnable {
    Parser parser = new Parser();
    InputSource in;
    MultipleDocumentBuilder builder;

    /* package */ RequestDispatcher() throws IOException {
      builder = new MultipleDocumentBuilder(Endpoint.this);
      builder.setParser(parser);
      parser.setDocumentHandler(builder);
      // Every external entity, such as a referenced DTD, resolves to empty input, so parsing never
      // reads anything beyond the socket stream.
      parser.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          InputSource empty = new InputSource(new StringReader(""));
          empty.setPublicId(publicId);
          empty.setSystemId(systemId);
          return empty;
        }
      });
      parser.setFastStandalone(true);
      in = new InputSource(socket.getInputStream());
      dispatcherThread = new Thread(this);
      dispatcherThread.start();
    }

    public void run() {
      if (unsolicitedRequestListeners != null) {
        // notify the listeners on the event dispatch thread
        // The list is taken now, so a listener removed before r runs does not shorten it.
        final Vector listeners = unsolicitedRequestListeners;
        final int numElements = listeners.size();
        Runnable r = new Runnable() {
          public void run() {
            for (int i=0; i<numElements; i++) {
              ((EndpointListener)(listeners.elementAt(i))).
                                      connected();
            }
          }
        };
        SwingUtilities.invokeLater(r);
      }

      try {
        while (true) {
          // Each call parses one document up to its terminator instruction, and the loop then
          // parses the next one from the same stream until an error ends it.
          parser.parse(in);
        }
      } catch (SocketException socketioe) {
      } catch (Exception epe) {
        try {
          socket.close();
        } catch (Exception ex) {
        }
        String msg = epe.getMessage();
        if (msg == null || msg.indexOf("Document root element is missing.") < 0) {
          epe.printStackTrace();
        }
      }
      // Interrupting the sender ends its wait with InterruptedException, so it stops quietly once
      // the connection is gone.
      if (senderThread != null) {
        senderThread.interrupt();
      }

      if (unsolicitedRequestListeners != null) {
        // notify the listeners on the event dispatch thread
        // The list is taken now, so a listener removed before r runs does not shorten it.
        final Vector listeners = unsolicitedRequestListeners;
        final int numElements = listeners.size();
        Runnable r = new Runnable() {
          public void run() {
            for (int i=0; i<numElements; i++) {
              ((EndpointListener)(listeners.elementAt(i))).
                                       disconnected();
            }
          }
        };
        SwingUtilities.invokeLater(r);
      }
    }
  }

}
