/*
 * Entry activity that hands its lifecycle to an ActivityAssist. It creates the assist in onCreate,
 * forwards permission results to it, and lets it clean up before the framework's own teardown.
 */
package cf.nm;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    private ActivityAssist assist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.assist = new ActivityAssist(this);
        // This comes after the assignment because the later callbacks dereference assist.
        this.assist.onCreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.assist.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The assist's cleanup runs before super.onDestroy.
        this.assist.onDestroy();
        super.onDestroy();
    }
}
