// Stand-in for the host's hash algorithms; name() is the lower case algorithm name.
package org.sonatype.nexus.common.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

@SuppressWarnings("deprecation")
public record HashAlgorithm(String name, HashFunction function)
{
  public static final HashAlgorithm MD5 = new HashAlgorithm("md5", Hashing.md5());

  public static final HashAlgorithm SHA1 = new HashAlgorithm("sha1", Hashing.sha1());

  @Override
  public String toString() {
    return name;
  }
}
