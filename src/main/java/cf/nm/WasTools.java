/*
 * Reads a boolean flag from the application's manifest meta-data, and answers false when the
 * package lookup fails.
 */
package cf.nm;

import android.app.Activity;
import android.content.pm.PackageManager;

public class WasTools {
    // The application's meta-data "isPer" turns the consent dialog on.
    public static boolean isPer(Activity activity) {
        try {
            // Bundle.getBoolean also gives false when the key is absent.
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("isPer");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
