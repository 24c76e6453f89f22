package b.e.a.b.f0;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

import kotlin.text.CharsKt;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * The app's second set of merged static helpers: runtime permissions (through EasyPermissions) and
 * a character test.
 */
public final class d {

    private d() {
    }

    public static boolean D(Context context, String... permissions) {
        return EasyPermissions.hasPermissions(context, permissions);
    }

    public static void J(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, receivers);
    }

    public static void S(Fragment host, String rationale, int requestCode, String... permissions) {
        EasyPermissions.requestPermissions(host, rationale, requestCode, permissions);
    }

    public static boolean Z(Fragment host, List<String> permissions) {
        return EasyPermissions.somePermissionPermanentlyDenied(host, permissions);
    }

    /** Whether a character counts as white space, as Kotlin's trim() sees it. */
    public static boolean F(char c) {
        return CharsKt.isWhitespace(c);
    }

    public static void T(PermissionRequest request) {
        EasyPermissions.requestPermissions(request);
    }
}
