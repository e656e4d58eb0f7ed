// Stand-in for the host's repository attributes, kept in memory.
package org.sonatype.nexus.repository.attributes;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public class AttributesFacet
{
  private final NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<>());

  /**
   * Hands out the live map, so callers can change it directly; the host's facet returns a
   * read-only copy and takes changes only through modifyAttributes.
   */
  public synchronized NestedAttributesMap getAttributes() {
    return attributes;
  }

  public synchronized void modifyAttributes(final Consumer<NestedAttributesMap> change) {
    change.accept(attributes);
  }
}
