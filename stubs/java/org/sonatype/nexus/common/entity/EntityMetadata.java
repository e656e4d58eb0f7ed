// Stand-in for the host's metadata of a stored entity.
package org.sonatype.nexus.common.entity;

public record EntityMetadata(EntityId getId)
{
}
