/*
 * Hands the launch over to the game. It reads the activity class named by the application's
 * "game_activity" meta-data, starts that activity and finishes this one so that it does not stay
 * beneath the game.
 */
package cf.nm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public class GameStartStep implements LaunchStep {
    @Override
    public void process(ActivityAssist assist) {
        Activity activity = assist.getActivity();
        try {
            String game = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("game_activity");
            activity.startActivity(new Intent().setClassName(activity, game));
            activity.finish();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only logged, so the launcher stays open and no game
            // starts.
            e.printStackTrace();
        }
    }
}
