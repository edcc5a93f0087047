// Stand-in for the host platform's DataSource: a datasource's id, connector type, collection and properties,
// loadable from a JSON file {"id","type","collection","properties":{...}}.
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSource {

  private String id;
  private String type;
  private String collection;
  private Map<String, Object> properties = new LinkedHashMap<>();

  public static DataSource load(Path file) throws IOException {
    return new ObjectMapper().readValue(file.toFile(), DataSource.class);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getCollection() {
    return collection;
  }

  public void setCollection(String collection) {
    this.collection = collection;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties == null ? new LinkedHashMap<>() : properties;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public String getString(String key) {
    Object value = properties.get(key);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = properties.get(key);
    return isUnset(value) ? defaultValue : value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
  }

  public int getInt(String key, int defaultValue) {
    Object value = properties.get(key);
    return isUnset(value) ? defaultValue : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
  }

  public long getLong(String key, long defaultValue) {
    Object value = properties.get(key);
    return isUnset(value) ? defaultValue : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
  }

  private static boolean isUnset(Object value) {
    return value == null || value.toString().trim().isEmpty();
  }
}
