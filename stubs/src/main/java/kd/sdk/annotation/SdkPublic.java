// Stand-in for the form platform's SDK marker annotation: a plain in-memory version, not the platform itself.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
}
