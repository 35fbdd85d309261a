// Stand-in for EasyPermissions' AfterPermissionGranted (only the AndroidX build, whose AndroidX
// dependencies Maven Central lacks, is served): marks a method to run once the request is granted.
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
