package androidx.health.connect.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kotlin.coroutines.Continuation;

/**
 * Stand-in for Health Connect's permission controller (androidx.health.connect:connect-client, which
 * no registry here serves). The contract's intent goes to the provider and names the permissions
 * asked for; the provider answers with the same extra holding those it granted. The grants are read
 * back from the platform, which holds them from Android 14 on, the only case this host runs.
 */
public final class PermissionController {
    private static final String ACTION = "androidx.health.connect.client.REQUEST_PERMISSIONS";
    private static final String EXTRA = "androidx.health.connect.client.PERMISSIONS";

    private final Context context;

    PermissionController(Context context) { this.context = context; }

    /** The Health Connect permissions that the app declares and holds; answers at once. */
    public Object getGrantedPermissions(Continuation<? super Set<String>> continuation) {
        Set<String> granted = new HashSet<>();
        try {
            String[] asked = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String p : asked == null ? new String[0] : asked) {
                if (p.startsWith("android.permission.health.")
                        && context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) granted.add(p);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return granted;
    }

    public static ActivityResultContract<Set<String>, Set<String>> createRequestPermissionResultContract() {
        return new ActivityResultContract<Set<String>, Set<String>>() {
            @Override public Intent createIntent(Context context, Set<String> input) {
                return new Intent(ACTION).setPackage(HealthConnectClient.PROVIDER_PACKAGE)
                        .putExtra(EXTRA, input.toArray(new String[0]));
            }

            @Override public Set<String> parseResult(int resultCode, Intent intent) {
                String[] granted = intent == null ? null : intent.getStringArrayExtra(EXTRA);
                return granted == null ? new HashSet<>() : new HashSet<>(Arrays.asList(granted));
            }
        };
    }
}
