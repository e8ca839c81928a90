package androidx.health.connect.client.permission;

import kotlin.reflect.KClass;

/**
 * Stand-in for Health Connect's permission names (androidx.health.connect:connect-client, which no
 * registry here serves): the read permission of a record type is worked out from its name, so
 * HeartRateRecord gives android.permission.health.READ_HEART_RATE.
 */
public final class HealthPermission {
    private HealthPermission() {}

    public static String getReadPermission(KClass<?> recordType) {
        String name = recordType.getSimpleName().replaceFirst("Record$", "");
        return "android.permission.health.READ_" + name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ROOT);
    }
}
