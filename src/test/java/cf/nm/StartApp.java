package cf.nm;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Starts the app under Robolectric, its host here, and prints what the screen shows.
// Not a test: run it with the command in README.md.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() runs create, start and resume. On a fresh run no consent is stored, so the
        // dialog is showing and getLatestDialog is not null.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(((TextView) dialog.findViewById(R.id.per_text)).getText());
        System.out.println("[" + ((TextView) dialog.findViewById(R.id.dd_agree)).getText() + "] ["
                + ((TextView) dialog.findViewById(R.id.dd_disagree)).getText() + "]");
    }
}
