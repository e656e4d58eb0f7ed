// Stand-in for the host's interception of @Transitions and @Guarded on StateGuardAware components.
package org.sonatype.nexus.common.stateguard;

import com.google.inject.AbstractModule;
import org.aopalliance.intercept.MethodInterceptor;

import static com.google.inject.matcher.Matchers.annotatedWith;
import static com.google.inject.matcher.Matchers.subclassesOf;

public class StateGuardModule
    extends AbstractModule
{
  @Override
  protected void configure() {
    MethodInterceptor transitions = invocation -> {
      StateGuard guard = ((StateGuardAware) invocation.getThis()).getStateGuard();
      Transitions annotation = invocation.getMethod().getAnnotation(Transitions.class);
      synchronized (guard) {
        guard.ensure(annotation.from());
        try {
          Object result = invocation.proceed();
          guard.transition(annotation.to());
          return result;
        }
        catch (Throwable e) {
          guard.fail();
          throw e;
        }
      }
    };
    MethodInterceptor guarded = invocation -> {
      ((StateGuardAware) invocation.getThis()).getStateGuard()
          .ensure(invocation.getMethod().getAnnotation(Guarded.class).by());
      return invocation.proceed();
    };
    bindInterceptor(subclassesOf(StateGuardAware.class), annotatedWith(Transitions.class), transitions);
    bindInterceptor(subclassesOf(StateGuardAware.class), annotatedWith(Guarded.class), guarded);
  }
}
