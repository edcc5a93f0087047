// Stand-in for the host platform's FusionResponse: the status and message of a REST call.
package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

public class FusionResponse {

  private final int status;
  private final String message;

  public FusionResponse(int status, String message) {
    this.status = status;
    this.message = message;
  }

  public int getStatus() {
    return status;
  }

  public void throwIfFailed() throws RESTError {
    if (status >= 400) {
      throw new RESTError(status, message);
    }
  }
}
