// Stand-in for the DirectJNgine annotation that marks an Ext Direct method.
package com.softwarementors.extjs.djn.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DirectMethod
{
}
