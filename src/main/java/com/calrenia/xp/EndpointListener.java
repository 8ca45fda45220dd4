/*
 * Callbacks for when an endpoint connects, when each document is received and when it disconnects.
 */
package com.calrenia.xp;

import java.util.EventListener;

public interface EndpointListener extends EventListener {
  public void connected();
  public void documentReceived(DocumentEvent e);
  public void disconnected();
}
