// Stand-in for the host's bucket: the components and assets of one repository.
package org.sonatype.nexus.repository.storage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bucket
{
  final List<Component> components = new CopyOnWriteArrayList<>();

  final List<Asset> assets = new CopyOnWriteArrayList<>();

  public List<Asset> getAssets() {
    return List.copyOf(assets);
  }
}
