// Stand-in for the host's attribute map: a map of named values with typed reads.
package org.sonatype.nexus.common.collect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

public class AttributesMap
{
  protected final Map<String, Object> backing;

  public AttributesMap() {
    this(new LinkedHashMap<>());
  }

  public AttributesMap(final Map<String, Object> backing) {
    this.backing = checkNotNull(backing);
  }

  public Map<String, Object> backing() {
    return backing;
  }

  public Set<String> keys() {
    return backing.keySet();
  }

  public Object get(final String key) {
    return backing.get(key);
  }

  public <T> T get(final String key, final Class<T> type) {
    return type.cast(backing.get(key));
  }

  public Object set(final String key, final Object value) {
    return value == null ? backing.remove(key) : backing.put(key, value);
  }

  @Override
  public String toString() {
    return backing.toString();
  }
}
