// Stand-in for the DirectJNgine annotation that names an Ext Direct action.
package com.softwarementors.extjs.djn.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DirectAction
{
  String[] action() default {};
}
