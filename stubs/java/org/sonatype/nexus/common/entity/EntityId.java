// Stand-in for the host's entity identifier.
package org.sonatype.nexus.common.entity;

public record EntityId(String value)
{
}
