// Stand-in for the host platform's Principal: a name in a namespace (such as "USER" or "GROUP") that a query user
// is entitled to.
package com.ixsadex.connectors.security;

import java.util.Objects;

public class Principal {

  private final String name;
  private final String namespace;

  public Principal(String name, String namespace) {
    this.name = name;
    this.namespace = namespace;
  }

  public String getName() {
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Principal && Objects.equals(name, ((Principal) o).name) && Objects.equals(namespace, ((Principal) o).namespace);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, namespace);
  }

  @Override
  public String toString() {
    return namespace + ":" + name;
  }
}
