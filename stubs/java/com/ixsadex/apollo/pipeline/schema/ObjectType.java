// Stand-in for the host platform's ObjectType: an object schema (properties with their types and defaults, the
// required ones, display groups; nested objects for object-typed properties) that prints as JSON.
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObjectType {

  private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

  final String title;
  final String description;
  final Map<String, Property> properties = new LinkedHashMap<>();
  final Map<String, List<String>> propertyGroups = new LinkedHashMap<>();

  ObjectType(String title, String description) {
    this.title = title;
    this.description = description;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  /** Property name to property, in declaration order (inherited ones first). */
  public Map<String, Property> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  public List<String> getRequired() {
    return properties.values().stream().filter(p -> p.required).map(p -> p.name).collect(Collectors.toList());
  }

  /** Group label to the property names shown in it. */
  public Map<String, List<String>> getPropertyGroups() {
    return Collections.unmodifiableMap(propertyGroups);
  }

  Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("type", "object");
    putIfSet(map, "title", title);
    putIfSet(map, "description", description);
    if (!getRequired().isEmpty()) {
      map.put("required", getRequired());
    }
    Map<String, Object> props = new LinkedHashMap<>();
    properties.forEach((name, property) -> props.put(name, property.toMap()));
    map.put("properties", props);
    if (!propertyGroups.isEmpty()) {
      List<Map<String, Object>> groups = new ArrayList<>();
      propertyGroups.forEach((label, names) -> groups.add(Map.of("label", label, "properties", names)));
      map.put("propertyGroups", groups);
    }
    return map;
  }

  private static void putIfSet(Map<String, Object> map, String key, Object value) {
    if (value != null && !"".equals(value)) {
      map.put(key, value);
    }
  }

  @Override
  public String toString() {
    try {
      return MAPPER.writeValueAsString(toMap());
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** One property: its JSON type (string, integer, number, boolean, array, object), default and nested object. */
  public static class Property {
    final String name;
    final Class<?> javaType;
    String type;
    String itemsType;
    String title;
    String description;
    Object defaultValue;
    boolean required;
    List<String> hints = List.of();
    Long minimum;
    Long maximum;
    boolean exclusiveMaximum;
    ObjectType object;

    Property(String name, Class<?> javaType) {
      this.name = name;
      this.javaType = javaType;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    public String getTitle() {
      return title;
    }

    public String getDescription() {
      return description;
    }

    /** The default converted to the field's type, or null. */
    public Object getDefaultValue() {
      return defaultValue;
    }

    public boolean isRequired() {
      return required;
    }

    public List<String> getHints() {
      return hints;
    }

    /** The nested object's schema when this property holds an object with declared properties, else null. */
    public ObjectType getObject() {
      return object;
    }

    Map<String, Object> toMap() {
      Map<String, Object> map = object != null ? object.toMap() : new LinkedHashMap<>();
      map.put("type", type);
      map.remove("title");
      map.remove("description");
      putIfSet(map, "title", title);
      putIfSet(map, "description", description);
      if (itemsType != null) {
        map.put("items", Map.of("type", itemsType));
      }
      putIfSet(map, "default", defaultValue);
      putIfSet(map, "minimum", minimum);
      putIfSet(map, "maximum", maximum);
      if (exclusiveMaximum) {
        map.put("exclusiveMaximum", true);
      }
      if (!hints.isEmpty()) {
        map.put("hints", hints);
      }
      return map;
    }
  }
}
