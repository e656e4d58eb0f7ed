// Stand-in for the host's certificate helpers: PEM decoding and SHA-1 fingerprints with the JDK.
package org.sonatype.nexus.ssl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HexFormat;

public final class CertificateUtil
{
  private CertificateUtil() {
  }

  public static Certificate decodePEMFormattedCertificate(final String pem) throws CertificateException {
    return CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
  }

  public static String calculateFingerprint(final Certificate certificate) throws CertificateException {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }
    catch (NoSuchAlgorithmException e) {
      throw new CertificateException(e);
    }
  }
}
