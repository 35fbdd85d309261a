// Stand-in for EasyPermissions (only the AndroidX build, whose AndroidX dependencies Maven Central
// lacks, is served): checks and requests runtime permissions, then reports the result to the
// callbacks and runs the methods marked with AfterPermissionGranted for that request code.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        // rationale is ignored and the system prompt opens at once, unlike EasyPermissions, which
        // first shows the rationale when Android says one is due.
        ActivityCompat.requestPermissions(host, perms, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
            Object... receivers) {
        List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                if (!denied.isEmpty()) ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
            if (denied.isEmpty()) {
                for (Method m : receiver.getClass().getDeclaredMethods()) {
                    AfterPermissionGranted ann = m.getAnnotation(AfterPermissionGranted.class);
                    if (ann != null && ann.value() == requestCode) {
                        try {
                            m.setAccessible(true);
                            m.invoke(receiver);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }
}
