// Stand-in for the host's component: group, name and version with format attributes.
package org.sonatype.nexus.repository.storage;

import java.util.LinkedHashMap;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Entity;
import org.sonatype.nexus.repository.Format;

public class Component
    extends Entity
{
  private final NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<>());

  private final Format format;

  private String group;

  private String name;

  private String version;

  public Component(final Format format) {
    this.format = format;
  }

  public Component group(final String group) {
    this.group = group;
    return this;
  }

  public Component name(final String name) {
    this.name = name;
    return this;
  }

  public Component version(final String version) {
    this.version = version;
    return this;
  }

  public String group() {
    return group;
  }

  public String name() {
    return name;
  }

  public String version() {
    return version;
  }

  public NestedAttributesMap formatAttributes() {
    return attributes.child(format.getValue());
  }

  @Override
  public String toString() {
    return (group == null ? "" : group + ":") + name + ":" + version;
  }
}
