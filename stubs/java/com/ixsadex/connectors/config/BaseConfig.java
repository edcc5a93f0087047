// Stand-in for the host platform's BaseConfig: the datasource-level properties of every connector config; the
// connector's own properties are the object that getProperties() holds.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public abstract class BaseConfig {

  @SchemaProperty(name = "id", title = "Datasource ID", description = "Unique ID of the datasource.", required = true)
  private String id;

  // SchemaGenerator sets the default of this property to the type of the config class's @Schema.
  @SchemaProperty(name = "type", title = "Connector type", description = "The connector type that crawls this datasource.", required = true, hints = {"readonly"})
  private String type;

  @SchemaProperty(name = "collection", title = "Collection", description = "The collection the crawled documents are indexed into.", required = true)
  private String collection;

  @SchemaProperty(name = "category", title = "Category", description = "Category of the connector type.", defaultValue = "Other", hints = {"hidden"})
  private String category;

  @SchemaProperty(name = "type_description", title = "Type description", description = "Description of the connector type.", hints = {"hidden"})
  private String typeDescription;

  public abstract Object getProperties();
}
