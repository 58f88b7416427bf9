/*
 * Decides at launch whether to show a privacy consent dialog, then starts a queue of launch steps.
 * onCreate reads the saved agreement flag "percancel" from the "secret" preferences, asks
 * PermissionChecker for a permissions list and consults WasTools.isPer. From those three inputs it
 * either calls run() at once or shows a dialog that cannot be cancelled. Agreeing saves the flag
 * as true and then either requests permissions or calls run(). Disagreeing saves it as false and
 * finishes the activity. run() fills mProcessor with two steps, and each next() call removes and
 * processes only one of them on the UI thread.
 */
package cf.nm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class ActivityAssist {
    private Activity activity;
    private int ori;
    /**
     * Set in onCreate and read later by the agree handler. A null or empty list means there is
     * nothing to request.
     */
    private List<String> permissions;
    /**
     * Assigned in onCreate and used by both button handlers, so the dialog only works after
     * onCreate has run.
     */
    private SharedPreferences preferences;
    /**
     * Each call to run() replaces this queue, and next() removes its head.
     */
    private LinkedList<LaunchStep> mProcessor;
    /**
     * The inflated dialog content, which initView later passes to showPermissionDialog.
     */
    private View mRootView;

    public ActivityAssist(Activity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Example traces: isPer true, a saved agreement and no missing permissions calls run() with no
     * UI. Any other isPer-true case shows the dialog. When isPer is false, the flag is overwritten
     * without asking.
     */
    public void onCreate() {
        Log.e("TTT", "onCreate");
        boolean showDialog = true;
        this.preferences = this.activity.getSharedPreferences("secret", Context.MODE_PRIVATE);
        this.preferences.getLong("sec_time", -1L);
        boolean oldAgreement = this.preferences.getBoolean("percancel", false);
        SharedPreferences.Editor editor = this.preferences.edit();
        // The launch time is stamped on every call, before any branch is taken.
        editor.putLong("sec_time", System.currentTimeMillis());
        editor.commit();
        boolean isVertical = false;
        this.permissions = PermissionChecker.checkSelfPermission(this.activity);
        boolean isPer = WasTools.isPer(this.activity);
        if (isPer) {
            if (oldAgreement) {
                if (this.permissions == null || this.permissions.size() <= 0) {
                    this.preferences.edit().commit();
                    run();
                    return;
                }
            }
        } else {
            showDialog = false;
        }
        if (showDialog) {
            // Portrait uses the "_ver" layouts and a shorter dialog.
            boolean isPortrait = this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait) {
                // Layouts, ids and styles are looked up by name at runtime, so each name must
                // exist in this package. A missing name yields id 0, and inflating it throws out
                // of onCreate, outside initView's catch.
                this.mRootView = this.activity.getLayoutInflater().inflate(this.activity.getResources().getIdentifier("permissioinlayout_ver", "layout", this.activity.getPackageName()), null);
                View f_root = this.activity.getLayoutInflater().inflate(this.activity.getResources().getIdentifier("bk_ver", "layout", this.activity.getPackageName()), null);
                this.activity.setContentView(f_root);
                isVertical = true;
            } else {
                this.mRootView = this.activity.getLayoutInflater().inflate(this.activity.getResources().getIdentifier("permissioinlayout", "layout", this.activity.getPackageName()), null);
                View f_root2 = this.activity.getLayoutInflater().inflate(this.activity.getResources().getIdentifier("bk", "layout", this.activity.getPackageName()), null);
                this.activity.setContentView(f_root2);
            }
            initView(isVertical);
            return;
        }
        // When isPer is false, no dialog is shown. The screen is opaque black and the launch steps
        // start at once.
        FrameLayout content = new FrameLayout(this.activity);
        content.setBackgroundColor(Color.BLACK);
        this.activity.setContentView(content);
        // With permissions missing, the flag is stored as true, otherwise as false. run() follows
        // in both cases.
        if (this.permissions != null && this.permissions.size() > 0) {
            SharedPreferences.Editor editor2 = this.preferences.edit();
            editor2.putBoolean("percancel", true);
            editor2.commit();
            run();
            return;
        }
        SharedPreferences.Editor editor3 = this.preferences.edit();
        editor3.putBoolean("percancel", false);
        editor3.commit();
        run();
    }

    /**
     * Any Throwable raised while building the dialog skips consent and starts the launch steps
     * directly.
     */
    private void initView(boolean isVer) {
        try {
            showPermissionDialog(this.mRootView, isVer);
        } catch (Throwable e) {
            e.printStackTrace();
            enterGame();
        }
    }

    private void enterGame() {
        run();
    }

    /**
     * Disagreeing ends here and finishes the host activity.
     */
    private void exitGame() {
        this.activity.finish();
    }

    /**
     * Fills the notice text, builds the dialog with the "dd_dialog" style and connects the two
     * buttons. The dialog is the only way forward from this screen.
     */
    private void showPermissionDialog(View view, boolean isVer) {
        TextView perText = view.findViewById(this.activity.getResources().getIdentifier("per_text", "id", this.activity.getPackageName()));
        String privacyText = "尊敬的用户：\n\n  欢迎您使用本游戏，我们非常重视您的个人信息和隐私保护。在您使用本游戏前请自行阅读《隐私政策》和《用户协议》中所有的条款，包括：\n1.为了您有良好的游戏体验，我们会基于具体的场景收集您的个人信息。\n2.我们会基于先进的技术和管理措施保证您个人信息的安全。\n3.基于您的授权，我们会收集以下权限:\n设备信息：确定设备ID、MAC地址、IMEI号等信息，保证游戏安全性。\n文件储存：以便保存玩家当前的数据并存储。\n位置信息：因各渠道、地区有差异，为了实现广告内容精准多样化，需要您授权调用您所使用设备中的位置权限。\n软件安装列表：我们会收集您移动设备上已装的应用软件列表，提取您的浏览行为习惯等特征，并基于特征标签向与您具备相似标签的用户群体推广让您更容易感兴趣的信息和促销活动服务。\n更多获取权限说明请阅读《隐私政策》，如不同意授权，进入游戏后有可能无法完美运行。";
        setPrivacyText(perText, privacyText);
        final Dialog dialog = new Dialog(this.activity, this.activity.getResources().getIdentifier("dd_dialog", "style", this.activity.getPackageName()));
        dialog.setContentView(view);
        // Back presses and outside touches cannot dismiss the dialog, so only the agree and
        // disagree buttons close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(this.activity.getResources().getIdentifier("dd_agree", "id", this.activity.getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is committed before any request, so a later onCreate with isPer true
                // and no missing permissions skips the dialog.
                SharedPreferences.Editor editor = ActivityAssist.this.preferences.edit();
                editor.putBoolean("percancel", true);
                editor.commit();
                // When permissions are missing, run() is left to onRequestPermissionsResult once
                // the user answers.
                if (ActivityAssist.this.permissions != null && ActivityAssist.this.permissions.size() != 0) {
                    PermissionChecker.requestPermission(ActivityAssist.this.activity, ActivityAssist.this.permissions);
                } else {
                    ActivityAssist.this.enterGame();
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(this.activity.getResources().getIdentifier("dd_disagree", "id", this.activity.getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored as false here, so the dialog appears again on the next launch
                // that reaches it.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                SharedPreferences.Editor editor = ActivityAssist.this.preferences.edit();
                editor.putBoolean("percancel", false);
                editor.commit();
                ActivityAssist.this.exitGame();
            }
        });
        // The window is sized after show(). Portrait 1080x1920 gives 980x1440, and landscape
        // 1920x1080 gives 1820x980.
        dialog.show();
        Window window = dialog.getWindow();
        int sw = this.activity.getResources().getDisplayMetrics().widthPixels;
        int sh = this.activity.getResources().getDisplayMetrics().heightPixels;
        // Removes the window's own background, so only the inflated view draws anything.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        if (isVer) {
            window.setLayout(sw - 100, (sh * 3) / 4);
        } else {
            window.setLayout(sw - 100, sh - 100);
        }
    }

    public void onDestroy() {
    }

    /**
     * Turns three ranges into tappable links with the same color and no underline. The first and
     * third open PrivacyUtils.initProxyView, and the second opens showAgreement. Four more ranges
     * are set in bold.
     */
    private void setPrivacyText(TextView tv, String t) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(t);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyUtils.initProxyView(ActivityAssist.this.activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#35c7bf"));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyUtils.showAgreement(ActivityAssist.this.activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#35c7bf"));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickableSpan3 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyUtils.initProxyView(ActivityAssist.this.activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#35c7bf"));
                ds.setUnderlineText(false);
            }
        };
        // These offsets are character indices into the exact text built in showPermissionDialog,
        // so any edit to that text shifts them onto other characters. A span past the text's end
        // makes setSpan throw, and initView then starts the launch steps without the dialog.
        spannableString.setSpan(clickableSpan1, 50, 56, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(clickableSpan2, 57, 63, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(clickableSpan3, 361, 367, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 157, 162, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 192, 197, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 214, 219, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 264, 272, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the TextView delivers no taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight color means tapping a link leaves no colored block behind.
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setText(spannableString);
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Always builds the order PermissionStep then GameStartStep. A second call drops any steps
     * left from an earlier queue.
     */
    private void run() {
        this.mProcessor = new LinkedList<>();
        this.mProcessor.add(new PermissionStep());
        this.mProcessor.add(new GameStartStep());
        next();
    }

    /**
     * Processes at most one step per call, and an empty queue does nothing. The step receives this
     * instance, which lets it reach next() for the following step.
     */
    public void next() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LaunchStep step = ActivityAssist.this.mProcessor.poll();
                if (step != null) {
                    step.process(ActivityAssist.this);
                }
            }
        });
    }

    /**
     * Starts the launch steps only when every result is PERMISSION_GRANTED. One denial
     * finishes the activity. An empty or null permissions array counts as granted. The loop reads
     * grantResults at the same index, so it must be at least as long as permissions.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts as true, so a null or empty array falls through to run().
        boolean granted = true;
        if (permissions != null && permissions.length > 0) {
            int i = 0;
            while (true) {
                if (i >= permissions.length) {
                    break;
                }
                // Example: results {GRANTED, DENIED} grant at i=0, fail at i=1 and break, and
                // exitGame follows.
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    break;
                } else {
                    i++;
                }
            }
        }
        if (!granted) {
            exitGame();
        } else {
            run();
        }
    }
}
