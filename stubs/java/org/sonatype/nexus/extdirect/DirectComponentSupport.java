// Stand-in for the host's base class of Ext Direct components.
package org.sonatype.nexus.extdirect;

import org.sonatype.goodies.common.ComponentSupport;

public class DirectComponentSupport
    extends ComponentSupport
{
}
