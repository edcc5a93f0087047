// Stand-in for the host platform's SchemaGenerator: reads a config class's schema annotations into an ObjectType.
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.ObjectType.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class SchemaGenerator {

  private SchemaGenerator() {
  }

  /**
   * Properties come from the fields annotated with SchemaProperty or SchemaPropertyRef, superclass fields first (a
   * subclass field of the same name replaces one). A class's groups arrange its properties and its overrides change
   * them, inherited ones included; a group or override naming an unknown property fails. A field whose type is a
   * class (not a Map) holds a nested object, processed the same way.
   */
  public static ObjectType processObject(Class<?> clazz) {
    Schema schema = clazz.getAnnotation(Schema.class);
    ObjectType objectType = schema == null ? new ObjectType(null, null) : new ObjectType(schema.title(), schema.description());
    List<Class<?>> hierarchy = new ArrayList<>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.add(0, c);
    }
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        Property property = Modifier.isStatic(field.getModifiers()) ? null : processField(field);
        if (property != null) {
          objectType.properties.put(property.name, property);
        }
      }
    }
    for (Class<?> c : hierarchy) {
      applyGroups(c.getAnnotation(SchemaPropertyGroups.class), objectType, c.getName());
      applyOverrides(c.getAnnotation(SchemaPropertyOverrides.class), objectType, c.getName());
    }
    Property type = objectType.properties.get("type");
    if (schema != null && !schema.type().isEmpty() && type != null) {
      type.defaultValue = schema.type();
    }
    return objectType;
  }

  private static Property processField(Field field) {
    SchemaProperty schemaProperty = field.getAnnotation(SchemaProperty.class);
    IntegerProperty integerProperty = field.getAnnotation(IntegerProperty.class);
    SchemaPropertyRef ref = field.getAnnotation(SchemaPropertyRef.class);
    if (ref != null) {
      Field target = findField(ref.clazz(), field.getName());
      schemaProperty = target == null ? null : target.getAnnotation(SchemaProperty.class);
      if (schemaProperty == null) {
        throw new IllegalArgumentException("No schema property " + field.getName() + " in " + ref.clazz().getName());
      }
      if (integerProperty == null) {
        integerProperty = target.getAnnotation(IntegerProperty.class);
      }
    }
    if (schemaProperty == null) {
      return null;
    }
    Class<?> javaType = field.getType();
    Property property = new Property(schemaProperty.name().isEmpty() ? field.getName() : schemaProperty.name(), javaType);
    property.type = jsonType(javaType);
    property.title = schemaProperty.title();
    property.description = schemaProperty.description();
    property.required = schemaProperty.required();
    property.hints = List.of(schemaProperty.hints());
    if (!schemaProperty.defaultValue().isEmpty()) {
      property.defaultValue = convert(schemaProperty.defaultValue(), javaType);
    }
    if (integerProperty != null) {
      property.minimum = integerProperty.minimum() == Long.MIN_VALUE ? null : integerProperty.minimum();
      property.maximum = integerProperty.maximum() == Long.MAX_VALUE ? null : integerProperty.maximum();
      property.exclusiveMaximum = integerProperty.exclusiveMaximum();
    }
    if ("array".equals(property.type)) {
      property.itemsType = jsonType(elementType(field));
    } else if ("object".equals(property.type) && !Map.class.isAssignableFrom(javaType) && javaType != Object.class) {
      property.object = processObject(javaType);
    }
    return property;
  }

  private static void applyGroups(SchemaPropertyGroups groups, ObjectType objectType, String where) {
    if (groups == null) {
      return;
    }
    for (SchemaPropertyGroup group : groups.value()) {
      for (String name : group.properties()) {
        if (!objectType.properties.containsKey(name)) {
          throw new IllegalArgumentException("Group " + group.label() + " of " + where + " names unknown property " + name);
        }
      }
      objectType.propertyGroups.put(group.label(), List.of(group.properties()));
    }
  }

  private static void applyOverrides(SchemaPropertyOverrides overrides, ObjectType objectType, String where) {
    if (overrides == null) {
      return;
    }
    for (SchemaPropertyOverride override : overrides.values()) {
      Property property = objectType.properties.get(override.field());
      if (property == null) {
        throw new IllegalArgumentException("Override on " + where + " names unknown property " + override.field());
      }
      if (!override.description().isEmpty()) {
        property.description = override.description();
      }
      if (!override.defaultValue().isEmpty()) {
        property.defaultValue = convert(override.defaultValue(), property.javaType);
      }
      if (override.required()) {
        property.required = true;
      }
    }
  }

  private static Field findField(Class<?> clazz, String name) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  private static Class<?> elementType(Field field) {
    if (field.getType().isArray()) {
      return field.getType().getComponentType();
    }
    Type generic = field.getGenericType();
    if (generic instanceof ParameterizedType) {
      Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
      if (arg instanceof Class) {
        return (Class<?>) arg;
      }
    }
    return Object.class;
  }

  private static String jsonType(Class<?> type) {
    if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
      return "string";
    } else if (type == Boolean.class || type == boolean.class) {
      return "boolean";
    } else if (type == Integer.class || type == int.class || type == Long.class || type == long.class
        || type == Short.class || type == short.class) {
      return "integer";
    } else if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
      return "number";
    } else if (type.isArray() || Collection.class.isAssignableFrom(type)) {
      return "array";
    }
    return "object";
  }

  private static Object convert(String value, Class<?> type) {
    if (type == Integer.class || type == int.class) {
      return Integer.valueOf(value);
    } else if (type == Long.class || type == long.class) {
      return Long.valueOf(value);
    } else if (type == Short.class || type == short.class) {
      return Short.valueOf(value);
    } else if (type == Boolean.class || type == boolean.class) {
      return Boolean.valueOf(value);
    } else if (type == Double.class || type == double.class) {
      return Double.valueOf(value);
    } else if (type == Float.class || type == float.class) {
      return Float.valueOf(value);
    } else if (type.isArray() || Collection.class.isAssignableFrom(type)) {
      return Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toList());
    }
    return value;
  }
}
