package app.evsavan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/** Swish and Vipps support links, shown only when Cfg holds a number for them. */
final class Pay {

    private Pay() {}

    private static final String SWISH_PKG = "se.bankgirot.swish";
    private static final String VIPPS_PKG = "no.dnb.vipps";

    static boolean swishAvailable() {
        return !Cfg.swishRaw().isEmpty();
    }

    static boolean vippsAvailable() {
        return !Cfg.vippsRaw().isEmpty();
    }

    /** Starts Swish with a payment to the number carrying message: 0 started, 1 not installed, 2 else. */
    static int openSwish(Activity a, String message) {
        try {
            String data = new JSONObject().put("version", 1)
                    .put("payee", new JSONObject().put("value", Cfg.swishRaw()))
                    .put("message", new JSONObject().put("value", message).put("editable", true))
                    .toString();
            a.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("swish://payment?data=" + Uri.encode(data))).setPackage(SWISH_PKG));
            return 0;
        } catch (ActivityNotFoundException e) {
            return 1;
        } catch (Exception e) {
            return 2;
        }
    }

    /** Puts the number on the clipboard and starts Vipps: 0 started, 1 not installed, 2 else. */
    static int openVipps(Activity a) {
        try {
            Dlg.copy(a, Cfg.vippsRaw());
            Intent i = a.getPackageManager().getLaunchIntentForPackage(VIPPS_PKG);
            if (i == null) return 1;
            a.startActivity(i);
            return 0;
        } catch (ActivityNotFoundException e) {
            return 1;
        } catch (Exception e) {
            return 2;
        }
    }
}
