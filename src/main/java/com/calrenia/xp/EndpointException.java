/*
 * Checked exception for sending; thrown when the endpoint's sender thread has stopped.
 */
package com.calrenia.xp;

public class EndpointException extends java.lang.Exception {
  EndpointException(String detail) {
    super(detail);
  }
}
