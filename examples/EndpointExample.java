/*
 * The asking side's listener and the main thread share the responses counter, both touching it
 * only while holding the EndpointExample.class monitor. Main sends both requests and then waits on
 * that monitor until the count reaches two. Each response raises the count and wakes main, which
 * then closes its socket.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;

import com.calrenia.xp.DocumentEvent;
import com.calrenia.xp.Endpoint;
import com.calrenia.xp.EndpointListener;

/**
 * Two Endpoints on a loopback socket pair: one answers each request it receives, the other sends
 * two requests and prints the responses.
 */
public class EndpointExample {
  /**
   * Raised by the asking listener and read by main, always under the class monitor.
   */
  static int responses = 0;

  /* A document needs a DOCTYPE with an absolute system id to be sent. */
  static Document message(String text) {
    XmlDocument doc = new XmlDocument();
    // The message text becomes the single text child of the root element.
    doc.appendChild(doc.createElement("message")).appendChild(doc.createTextNode(text));
    doc.setDoctype(null, "http://example.com/message.dtd", null);
    return doc;
  }

  /**
   * Prefixes every line it prints with its side; both anonymous listeners in main extend
   * documentReceived and call it first.
   */
  static class Printer implements EndpointListener {
    String side;

    Printer(String side) {
      this.side = side;
    }

    public void connected() {
      System.out.println(side + ": connected");
    }

    public void documentReceived(DocumentEvent e) {
      // Prints the event's own handle next to the handle it answers, so each response can be
      // matched to its request.
      System.out.println(side + ": received " + e.getDocument().getDocumentElement()
          + " (request " + e.getRequestHandle() + ", response to " + e.getResponseToHandle() + ")");
    }

    public void disconnected() {
      System.out.println(side + ": disconnected");
    }
  }

  public static void main(String[] args) throws Exception {
    // Port 0 lets the system pick a free port; a backlog of one is enough for the single
    // connection accepted below.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket askingSocket = new Socket(server.getInetAddress(), server.getLocalPort());
    Socket answeringSocket = server.accept();
    // Only the listening socket is closed; the accepted connection stays open.
    server.close();

    Endpoint answering = new Endpoint();
    answering.setSocket(answeringSocket);
    answering.addEndpointListener(new Printer("answering") {
      public void documentReceived(DocumentEvent e) {
        super.documentReceived(e);
        try {
          // A send failure is printed and not thrown out of the listener method.
          e.sendResponse(message("answer to request " + e.getRequestHandle()));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    answering.start();

    Endpoint asking = new Endpoint();
    asking.setSocket(askingSocket);
    asking.start();
    // This listener goes along with each request below, so it gets those requests' responses; each
    // one is counted and main is woken.
    EndpointListener responsePrinter = new Printer("asking") {
      public void documentReceived(DocumentEvent e) {
        super.documentReceived(e);
        synchronized (EndpointExample.class) {
          responses++;
          EndpointExample.class.notifyAll();
        }
      }
    };
    // Carries a non-ASCII character across the connection.
    asking.sendRequest(message("h\u00e9llo"), responsePrinter);
    asking.sendRequest(message("world"), responsePrinter);

    synchronized (EndpointExample.class) {
      // Loops on the count rather than waiting once, since wait can return spuriously and a
      // response may already be counted before main gets here.
      while (responses < 2) {
        EndpointExample.class.wait();
      }
    }
    askingSocket.close();
  }
}
