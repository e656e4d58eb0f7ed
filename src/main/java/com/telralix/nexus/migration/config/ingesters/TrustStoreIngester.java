/*
 * Replaces the local trust store's certificates with the PEM-encoded certificates from the
 * migration agent's "security.trust" configuration. ingest first fetches the list, then removes
 * every currently trusted certificate by its fingerprint, then decodes and imports each PEM under
 * its own fingerprint. Keystore and certificate exceptions are rethrown unchecked, so a failure
 * part-way stops with the store partly cleared or partly filled.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import org.sonatype.nexus.ssl.CertificateUtil;
import org.sonatype.nexus.ssl.KeystoreException;
import org.sonatype.nexus.ssl.TrustStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(TrustStoreIngester.NAME)
@Singleton
public class TrustStoreIngester
  extends ConfigurationIngesterSupport
{
  /**
   * Serves both as the bean qualifier and as the configuration type requested from the agent.
   */
  public static final String NAME = "security.trust"; 

  private final TrustStore trustStore;

  @Inject
  public TrustStoreIngester(@Lazy TrustStore trustStore) {
    this.trustStore = Preconditions.checkNotNull(trustStore);
  }

  @VisibleForTesting
  public interface TrustStoreEndpoint
    extends Endpoint<List<String>>
  { }

  @Override
  public void ingest() {
    // Fetching before any removal means nothing is deleted if this call throws.
    List<String> certPems = get(TrustStoreEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    try {
      trustStore.getTrustedCertificates().forEach(trustedCert -> {
        try {
          trustStore.removeTrustCertificate(CertificateUtil.calculateFingerprint(trustedCert));
        } catch (CertificateException | KeystoreException e) {
          // The forEach lambda cannot throw checked exceptions, so they are wrapped here.
          throw new RuntimeException(e);
        }
      });

      for(String certPem : certPems) {
        Certificate cert = CertificateUtil.decodePEMFormattedCertificate(certPem);
        // The fingerprint is the same key that the removal step uses.
        trustStore.importTrustCertificate(cert, CertificateUtil.calculateFingerprint(cert));
      }
    } catch (KeystoreException | CertificateException e) {
      throw new RuntimeException(e);
    }
  }
}
