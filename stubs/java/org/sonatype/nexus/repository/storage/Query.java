// Stand-in for the host's component query: equality (or null) on group, name and version.
package org.sonatype.nexus.repository.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public record Query(Map<String, String> conditions)
{
  public static Builder builder() {
    return new Builder();
  }

  boolean matches(final Component component) {
    return conditions.entrySet().stream().allMatch(e -> Objects.equals(e.getValue(), switch (e.getKey()) {
      case "group" -> component.group();
      case "name" -> component.name();
      case "version" -> component.version();
      default -> throw new IllegalArgumentException("Unknown field: " + e.getKey());
    }));
  }

  public static class Builder
  {
    /**
     * Kept per field, so a repeated field replaces its earlier condition, unlike the host's
     * builder, which appends query text.
     */
    private final Map<String, String> conditions = new HashMap<>();

    private String field;

    public Builder where(final String field) {
      this.field = field;
      return this;
    }

    public Builder and(final String field) {
      return where(field);
    }

    public Builder eq(final String value) {
      conditions.put(field, value);
      return this;
    }

    public Builder isNull() {
      return eq(null);
    }

    public Query build() {
      return new Query(conditions);
    }
  }
}
