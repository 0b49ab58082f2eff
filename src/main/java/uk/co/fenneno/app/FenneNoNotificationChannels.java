/*
 * Defines one high-importance, silent, vibrating channel per alert kind and maps category strings
 * from alert data to those channel ids. Both the activity and the playback service call create,
 * which may run many times because registering an existing id does not reset the user's settings
 * for that channel.
 */
package uk.co.fenneno.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class FenneNoNotificationChannels {
    public static final String POLICE = "fenneno_police";
    public static final String AMBULANCE = "fenneno_ambulance";
    public static final String HAZARD = "fenneno_hazard";
    public static final String HELICOPTER = "fenneno_helicopter";
    public static final String PROMOS = "fenneno_promos";
    public static final String TAKEAWAY = "fenneno_takeaway";
    public static final String SHOPS = "fenneno_shops";
    public static final String ADMIN_ALERT = "fenneno_admin_alert";

    private FenneNoNotificationChannels() {}

    public static void create(Context context) {
        // Channels exist only from API 26; on older devices notifications take no channel and this
        // does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        create(manager, POLICE, "Police alerts");
        create(manager, AMBULANCE, "Ambulance alerts");
        create(manager, HAZARD, "Hazard and safety alerts");
        create(manager, HELICOPTER, "Emergency aircraft alerts");
        create(manager, PROMOS, "Local promotions");
        create(manager, TAKEAWAY, "Takeaway offers");
        create(manager, SHOPS, "Local shop offers");
        create(manager, ADMIN_ALERT, "FenneNo administrator alerts");
    }

    /**
     * Lowercases the category and matches exact names first, so "police_helicopter" maps to the
     * helicopter channel before the police prefix test; null, empty or unknown values map to
     * HAZARD.
     */
    public static String forCategory(String category) {
        String value = category == null ? "" : category.toLowerCase();
        if ("admin".equals(value) || "admin_alert".equals(value)) return ADMIN_ALERT;
        if ("takeaway".equals(value)) return TAKEAWAY;
        if ("shop".equals(value) || "shops".equals(value) || "shop_retail".equals(value)) return SHOPS;
        if ("promo".equals(value) || "promos".equals(value)) return PROMOS;
        if ("aircraft".equals(value) || "helicopter".equals(value) || "police_helicopter".equals(value)) return HELICOPTER;
        if ("ambulance".equals(value) || "air_ambulance".equals(value)) return AMBULANCE;
        if (value.startsWith("police")) return POLICE;
        return HAZARD;
    }

    private static void create(NotificationManager manager, String id, String name) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("FenneNo " + name.toLowerCase());
        // Channels make no sound because AlertPlaybackService plays the alert audio itself;
        // vibration stays on.
        channel.setSound(null, null);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }
}
