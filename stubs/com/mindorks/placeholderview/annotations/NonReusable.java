// Stand-in for PlaceHolderView's @NonReusable annotation (com.mindorks:placeholderview, not served here); the stand-in PlaceHolderView gives every added object its own view, so no object's view is handed to another.
package com.mindorks.placeholderview.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NonReusable {
}
