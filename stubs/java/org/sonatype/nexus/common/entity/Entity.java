// Stand-in for the host's stored entity: metadata is set once it is saved.
package org.sonatype.nexus.common.entity;

public abstract class Entity
{
  private EntityMetadata entityMetadata;

  public EntityMetadata getEntityMetadata() {
    return entityMetadata;
  }

  public void setEntityMetadata(final EntityMetadata entityMetadata) {
    this.entityMetadata = entityMetadata;
  }
}
