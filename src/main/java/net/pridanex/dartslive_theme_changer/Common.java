/*
 * Static helpers shared across the app: a stored context, and ad weights that are parsed and kept
 * in default SharedPreferences. They also make random draws that pick a banner network or decide
 * on an interstitial, search fetched HTML for markers, show toasts and post an ongoing
 * notification. SetContext must run before the settings, toast, string and notification helpers,
 * which dereference _context.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {
    public static final int NOTIFICATION_ID = 1;

    /**
     * Relative weights for the draw in isBannerAdNetworkType; a weight of 0 disables that network.
     */
    private static int _banner_adpresso = 1;
    private static int _banner_adstir = 1;
    private static int _interstitialRate = 100;
    private static Context _context = null;

    public static void SetContext(Context context) {
        // Only the first non-null context is kept; later calls are ignored.
        if (_context == null) _context = context;
    }

    public static Context GetContext() {
        return _context;
    }

    public enum AdNetworkType {
        AD_None,
        AD_AdMob,
        AD_ADPRESSO,
        AD_adstir
    };

    public static boolean IsVisibleAD() {
        if (BuildConfig.DEBUG)
            return false;
        return true;
    }

    public static boolean IsInterstitial() {
        // With the default rate 100, r in [0, 1000) falls below it about 10% of the time, so
        // roughly one call in ten returns true when ads are visible.
        double r = Math.random() * 1000;
        return IsVisibleAD() && r < _interstitialRate;
    }

    public static AdNetworkType isBannerAdNetworkType() {
        int[] rate = new int[2];
        rate[0] = _banner_adpresso;
        rate[1] = rate[0] + _banner_adstir;

        // Weighted draw: with weights 1 and 1, r lies in [0, 2), so r = 0.4 gives AD_ADPRESSO and
        // r = 1.3 gives AD_adstir. AD_None comes back, for example, when both weights are 0.
        double r = Math.random() * (_banner_adpresso + _banner_adstir);

        if (_banner_adpresso > 0 && r < rate[0]) return AdNetworkType.AD_ADPRESSO;
        else if (_banner_adstir > 0 && r < rate[1]) return AdNetworkType.AD_adstir;
        else {
            return AdNetworkType.AD_None;
        }
    }

    public static AdNetworkType isInterstitialAdNetworkType() {
        return AdNetworkType.AD_None;
    }

    public static void SetSettings(String settings) {
        if (settings != null) {
            // Expects three newline-separated integers: the adpresso weight, the adstir weight,
            // and the interstitial rate per thousand, so "2\n1\n50" sets 2, 1 and 50. With fewer
            // than three parts the current values stay. With limit 3 the last part keeps any extra
            // lines, so "2\n1\n50\nx" throws NumberFormatException before anything is saved.
            String[] params = settings.split("\n", 3);
            if (params.length >= 3) {
                _banner_adpresso = Integer.valueOf(params[0]);
                _banner_adstir = Integer.valueOf(params[1]);
                _interstitialRate = Integer.valueOf(params[2]);
            }
        } else {
            // A null string reloads the stored values, falling back to 1, 1 and 100 when none were
            // saved.
            ReadSettings();
        }
        // Runs on every path that gets past parsing, so whatever values are now held are written
        // back.
        WriteSettings();
    }

    private static void ReadSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        _banner_adpresso = sharedPref.getInt("banner_adpresso", 1);
        _banner_adstir = sharedPref.getInt("banner_adstir", 1);
        _interstitialRate = sharedPref.getInt("interstitialRate", 100);
    }

    private static void WriteSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("banner_adpresso", _banner_adpresso);
        editor.putInt("banner_adstir", _banner_adstir);
        editor.putInt("interstitialRate", _interstitialRate);
        editor.commit();
    }

    public static boolean IsMaintenance(String html) {
        Pattern p = null;
        Matcher m = null;
        // Literal substring search: find is true when the fixed marker appears anywhere in html,
        // and a null html throws NullPointerException.
        p = Pattern.compile("\u30b5\u30fc\u30d0\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d\u3067\u3059", Pattern.MULTILINE);
        m = p.matcher(html);
        return m.find();
    }

    public static boolean IsTermValid(String html) {
        Pattern p = null;
        Matcher m = null;
        p = Pattern.compile("\u3054\u5229\u7528\u671f\u9593\u3092\u8cfc\u5165", Pattern.MULTILINE);
        m = p.matcher(html);
        return m.find();
    }

    public static boolean IsPasswordMissed(String html) {
        Pattern p = null;
        Matcher m = null;
        // IsPasswordMissed and IsErrorPage match the same heading marker, so they return the same
        // result for any page.
        p = Pattern.compile("<h1>ERROR PAGE</h1>", Pattern.MULTILINE);
        m = p.matcher(html);
        return m.find();
    }

    public static boolean IsErrorPage(String html) {
        Pattern p = null;
        Matcher m = null;
        p = Pattern.compile("<h1>ERROR PAGE</h1>", Pattern.MULTILINE);
        m = p.matcher(html);
        return m.find();
    }

    public static void ShowToast(String message, int duration) {
        // Left-aligned text at the toast's default position, since -1 skips setGravity.
        ShowToast(message, Gravity.LEFT, -1, duration);
    }

    public static void ShowToast(String message, int textgravity, int toastgravity, int duration) {
        Toast toast =
                Toast.makeText(_context, message, duration);

        View v = toast.getView();
        // Text gravity applies only when the toast's view is a LinearLayout whose first child is a
        // TextView; otherwise it has no effect.
        if (v instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) v;
            if (ll.getChildCount() > 0) {
                v = ll.getChildAt(0);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    tv.setGravity(textgravity);
                }
            }
        }
        if (toastgravity != -1) toast.setGravity(toastgravity, 0, 0);
        toast.show();
    }

    public static void ShowMaintenanceToast() {
        Toast toast =
                Toast.makeText(_context,
                        _context.getResources().getString(R.string.message_server_maiintenance),
                        Toast.LENGTH_LONG);

        toast.show();
    }

    public static void ShowTermInvalidToast() {
        Toast toast =
                Toast.makeText(_context,
                        _context.getResources().getString(R.string.message_term_invalid),
                        Toast.LENGTH_LONG);

        toast.show();
    }

    public void Notification(Context context, String title) {
        NotificationManager mn = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, including the ongoing one from
        // putNotice, before posting a new one keyed by the app-name resource id.
        mn.cancelAll();

        Notification notification = new Notification(android.R.drawable.btn_default, "通知情報が届きました",
                System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        PendingIntent.getActivity(context, 0, intent, 0);

        mn.notify(R.string.app_name, notification);
    }

    public static String GetString(int id) {
        return _context.getResources().getString(id);
    }

    @SuppressWarnings("deprecation")
    private static Notification createNotification() {
        final Intent intent = new Intent(_context, Dartslive_theme_changerActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new one,
        // and FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code 0.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(GetString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_launcher);

        builder.setContentTitle(GetString(R.string.app_name));
        builder.setContentText("\u30e9\u30f3\u30c0\u30e0\u5909\u66f4\u5b9f\u884c\u4e2d");

        builder.setWhen(System.currentTimeMillis());
        // Tapping the notice does not dismiss it; removeNotice cancels it through the same
        // NOTIFICATION_ID.
        builder.setAutoCancel(false);

        return builder.build();
    }

    public static void putNotice() {
        final NotificationManager nm = (NotificationManager) _context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = createNotification();
        // Posting again with the same id replaces the earlier notice instead of adding another.
        nm.notify(NOTIFICATION_ID, notice);
    }

    public static void removeNotice() {
        final NotificationManager nm = (NotificationManager) _context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }
}
