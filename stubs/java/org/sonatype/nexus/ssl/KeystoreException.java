// Stand-in for the host's key store failure.
package org.sonatype.nexus.ssl;

public class KeystoreException
    extends Exception
{
  public KeystoreException(final String message) {
    super(message);
  }
}
