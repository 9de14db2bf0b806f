/*
 * Lets CernRequest.cancel go ahead only when cancel(request) returns true.
 */
package com.ixravio.ion.request;

public interface CancelHandler {
  public boolean cancel(CernRequest request);
}
