// Stand-in for the host's interface of components that carry a state guard.
package org.sonatype.nexus.common.stateguard;

public interface StateGuardAware
{
  StateGuard getStateGuard();
}
