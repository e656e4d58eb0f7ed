// Stand-in for the host's content selector configuration.
package org.sonatype.nexus.selector;

import java.util.Map;

public class SelectorConfiguration
{
  private String name;

  private String type;

  private String description;

  private Map<String, String> attributes;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, String> attributes) {
    this.attributes = attributes;
  }

  @Override
  public String toString() {
    return name + " (" + type + "): " + attributes + " - " + description;
  }
}
