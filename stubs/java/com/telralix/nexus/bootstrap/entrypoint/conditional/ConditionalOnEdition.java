// Stand-in for the host's bootstrap annotation that limits a component to editions.
package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConditionalOnEdition
{
  boolean pro() default false;

  boolean community() default false;
}
