// Stand-in for the host's content selector store, kept in memory.
package org.sonatype.nexus.selector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.google.common.base.Preconditions.checkState;

public class SelectorManager
{
  private final List<SelectorConfiguration> selectors = new CopyOnWriteArrayList<>();

  public List<SelectorConfiguration> browse() {
    return List.copyOf(selectors);
  }

  public SelectorConfiguration newSelectorConfiguration() {
    return new SelectorConfiguration();
  }

  public void create(final SelectorConfiguration configuration) {
    checkState(selectors.stream().noneMatch(s -> s.getName().equals(configuration.getName())),
        "Selector exists: %s", configuration.getName());
    selectors.add(configuration);
  }

  public void delete(final SelectorConfiguration configuration) {
    selectors.remove(configuration);
  }
}
