/*
 * Drives MainActivity end to end under Robolectric. It checks the consent dialog's size, text
 * spans and buttons, the document links, the permission request and the hand-off to the game. Each
 * test steers the flow through the stored "percancel" preference, the granted permissions and the
 * "isPer" meta-data. Helpers read back the started intents and compare the dialog's size with the
 * screen metrics.
 */
package cf.nm;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This must keep PermissionChecker's order, because assertArrayEquals compares the arrays
     * element by element.
     */
    private static final String[] PERMISSIONS = {READ_PHONE_STATE, ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The launcher records the consent choice in this file under "percancel".
     */
    private final SharedPreferences prefs = this.app.getSharedPreferences("secret", 0);

    private MainActivity start() {
        // setup() runs create, start, resume and visible, so the launch has gone as far as it can
        // before this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // The permission request is a started activity too, so this looks through all of them.
    private boolean gameStarted(MainActivity activity) {
        // getNextStartedActivity removes each intent as it returns it, so a second call on the
        // same activity sees only starts made after the first.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals("game.GameActivity")) {
                return true;
            }
        }
        return false;
    }

    private void assertGameStarted(MainActivity activity) {
        assertTrue(gameStarted(activity));
        // GameStartStep finishes the launcher right after it starts the game.
        assertTrue(activity.isFinishing());
    }

    /**
     * The expected width is the screen width minus 100 px. The height is three quarters of the
     * screen in portrait, else the screen height minus 100; for example, a 320x470 portrait screen
     * gives 220 by 352, since 1410 / 4 truncates.
     */
    private void assertDialogSize(boolean portrait) {
        DisplayMetrics metrics = this.app.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertEquals(metrics.widthPixels - 100, params.width);
        assertEquals(portrait ? metrics.heightPixels * 3 / 4 : metrics.heightPixels - 100, params.height);
    }

    @Test
    @Config(qualifiers = "port")
    public void firstStartInPortraitShowsTheConsentDialogWithItsLinksAndBoldWords() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The consent dialog can be left only through its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertDialogSize(true);
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.per_text)).getText();
        assertTrue(text.toString().startsWith("尊敬的用户"));
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        for (ClickableSpan link : links) {
            // Each link must cover exactly one bracketed title and nothing around it.
            assertTrue(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().matches("《(隐私政策|用户协议)》"));
        }
        for (String word : new String[]{"设备信息", "文件储存", "位置信息", "软件安装列表"}) {
            int at = text.toString().indexOf(word);
            // Each key word must lie under exactly one StyleSpan, and the word itself is the
            // failure message.
            assertEquals(word, 1, text.getSpans(at, at + word.length(), StyleSpan.class).length);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void firstStartInLandscapeSizesTheDialogToTheScreen() {
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertDialogSize(false);
    }

    @Test
    public void disagreeStoresFalseAndFinishes() {
        // Seeding true shows that disagree overwrites a stored value. The dialog still appears,
        // unlike the stored-agreement test, where the permissions are also granted.
        this.prefs.edit().putBoolean("percancel", true).commit();
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dd_disagree).performClick();
        // The default is true, so this passes only if false was actually written.
        assertFalse(this.prefs.getBoolean("percancel", true));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(gameStarted(activity));
    }

    @Test
    public void eachLinkOpensItsDocument() {
        start();
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView view = consent.findViewById(R.id.per_text);
        Spanned text = (Spanned) view.getText();
        for (String[] link : new String[][]{{"《隐私政策》", "privacy"}, {"《用户协议》", "agreement"}, {"请阅读《隐私政策》", "privacy"}}) {
            // This is the index of the match's last character, which lies inside the link span;
            // for a six-character title found at 10 it is 15, and for the prefixed third entry it
            // selects the link after the prefix.
            int at = text.toString().indexOf(link[0]) + link[0].length() - 1;
            text.getSpans(at, at, ClickableSpan.class)[0].onClick(view);
            Dialog document = ShadowDialog.getLatestDialog();
            assertTrue(document != consent && document.isShowing());
            // setContentView makes the WebView the only child of the dialog's content frame.
            WebView page = (WebView) ((ViewGroup) document.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/" + link[1] + ".html", shadowOf(page).getLastLoadedUrl());
            // Closing it leaves the consent dialog as the one showing for the next link.
            document.dismiss();
        }
    }

    @Test
    public void agreeAsksForMissingPermissionsThenAllGrantedStartsTheGame() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.dd_agree).performClick();
        // Agreeing stores true before any permission request is made.
        assertTrue(this.prefs.getBoolean("percancel", false));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        shadowOf(this.app).grantPermissions(PERMISSIONS);
        // Each 0 is PERMISSION_GRANTED, matching the grants already made on the shadow
        // application.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, 0});
        assertGameStarted(activity);
    }

    @Test
    public void oneDeniedPermissionFinishesWithoutTheGame() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.dd_agree).performClick();
        // The -1 is PERMISSION_DENIED for the second permission, and that one denial is enough to
        // end the launch.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, -1});
        assertTrue(activity.isFinishing());
        assertFalse(gameStarted(activity));
    }

    @Test
    public void agreeWithAllGrantedStartsTheGame() {
        shadowOf(this.app).grantPermissions(PERMISSIONS);
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.dd_agree).performClick();
        // Null means no request was ever made, because PermissionStep went straight to next().
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertGameStarted(activity);
    }

    @Test
    public void storedAgreementWithAllGrantedStartsTheGameWithoutDialog() {
        shadowOf(this.app).grantPermissions(PERMISSIONS);
        this.prefs.edit().putBoolean("percancel", true).commit();
        MainActivity activity = start();
        // No dialog of any kind was created in this run.
        assertNull(ShadowDialog.getLatestDialog());
        assertGameStarted(activity);
    }

    @Test
    public void isPerOffShowsBlackScreenAndRunsTheSteps() {
        // Switches the consent dialog off by editing this package's meta-data before the activity
        // reads it.
        shadowOf(this.app.getPackageManager()).getInternalMutablePackageInfo("cf.nm").applicationInfo.metaData.putBoolean("isPer", false);
        MainActivity activity = start();
        assertNull(ShadowDialog.getLatestDialog());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Without the dialog, the first content view is a plain black background.
        assertEquals(Color.BLACK, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        // Agreement is recorded as true even though no dialog was shown.
        assertTrue(this.prefs.getBoolean("percancel", false));
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(this.app).grantPermissions(PERMISSIONS);
        // A second launch in the same test, now with the permissions granted, expects the game to
        // start and "percancel" to end up false.
        activity = start();
        assertFalse(this.prefs.getBoolean("percancel", true));
        assertGameStarted(activity);
    }
}
