// Stand-in for the host platform's CommonSchemaPropertyMetadata: definitions of datasource properties shared by all
// connector configs, which take them through @SchemaPropertyRef.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public final class CommonSchemaPropertyMetadata {

  private CommonSchemaPropertyMetadata() {
  }

  @SchemaProperty(name = "parserId", title = "Parser", description = "ID of the parser that parses the fetched content; the collection's default parser when empty.")
  private String parserId;
}
