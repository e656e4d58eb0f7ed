// Stand-in for the host's nested attribute map: children are maps held under a key.
package org.sonatype.nexus.common.collect;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.reflect.TypeToken;

public class NestedAttributesMap
    extends AttributesMap
{
  /**
   * The key is ignored here, unlike the host's class, which keeps it as the map's key.
   */
  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    super(backing);
  }

  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String name) {
    Object value = backing.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
    return new NestedAttributesMap(name, (Map<String, Object>) value);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(final String name, final TypeToken<T> type) {
    return (T) type.getRawType().cast(backing.get(name));
  }
}
