// Stand-in for the host's marker of internal API.
package org.sonatype.goodies.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Internal
{
}
