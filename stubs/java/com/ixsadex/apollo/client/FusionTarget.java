// Stand-in for the host platform's FusionTarget: a REST resource to call.
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.response.FusionResponse;

import java.util.function.Function;

public class FusionTarget<T> {

  private final T resource;

  FusionTarget(T resource) {
    this.resource = resource;
  }

  /** The stand-in's resources act on the embedded Solr directly and take no query parameters: they are ignored. */
  public FusionTarget<T> queryParam(String name, Object value) {
    return this;
  }

  public FusionResponse run(Function<T, FusionResponse> call) {
    return call.apply(resource);
  }
}
