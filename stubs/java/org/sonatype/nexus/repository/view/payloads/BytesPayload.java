// Stand-in for the host's payload of bytes with a content type.
package org.sonatype.nexus.repository.view.payloads;

public record BytesPayload(byte[] bytes, String contentType)
{
}
