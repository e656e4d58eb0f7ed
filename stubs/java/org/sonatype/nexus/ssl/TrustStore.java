// Stand-in for the host's trust store, kept in memory by alias.
package org.sonatype.nexus.ssl;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrustStore
{
  private final Map<String, Certificate> certificates = new ConcurrentHashMap<>();

  public Collection<Certificate> getTrustedCertificates() {
    return List.copyOf(certificates.values());
  }

  public Certificate importTrustCertificate(final Certificate certificate, final String alias)
      throws KeystoreException
  {
    if (certificates.putIfAbsent(alias, certificate) != null) {
      throw new KeystoreException("Certificate exists: " + alias);
    }
    return certificate;
  }

  public void removeTrustCertificate(final String alias) throws KeystoreException {
    if (certificates.remove(alias) == null) {
      throw new KeystoreException("No certificate: " + alias);
    }
  }
}
