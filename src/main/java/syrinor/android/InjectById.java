/*
 * Marks a field to receive the view with id value, read at runtime by ContextManager.injectViews.
 */
package syrinor.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectById {
	int value();
}
