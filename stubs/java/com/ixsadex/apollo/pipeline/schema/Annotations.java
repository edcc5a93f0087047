// Stand-in for the host platform's schema annotations, read by SchemaGenerator.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class Annotations {

  private Annotations() {
  }

  /** A config class: its title, connector type and description. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String title() default "";

    String type() default "";

    String description() default "";
  }

  /** A property of the schema; the default is converted to the field's type. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaProperty {
    String name() default "";

    String title() default "";

    String description() default "";

    String defaultValue() default "";

    boolean required() default false;

    String[] hints() default {};
  }

  /** Bounds of an integer property. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface IntegerProperty {
    long minimum() default Long.MIN_VALUE;

    long maximum() default Long.MAX_VALUE;

    boolean exclusiveMaximum() default false;
  }

  /** Takes the property's definition from the field of the same name in clazz. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaPropertyRef {
    Class<?> clazz();
  }

  /** Display groups of the class's properties. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({})
  public @interface SchemaPropertyGroup {
    String label();

    String[] properties();
  }

  /** Changes properties of the class, such as inherited ones. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyOverrides {
    SchemaPropertyOverride[] values();
  }

  /** Empty strings and required = false leave the property's own value. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({})
  public @interface SchemaPropertyOverride {
    String field();

    String description() default "";

    String defaultValue() default "";

    boolean required() default false;
  }
}
