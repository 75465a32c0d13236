package app.evsavan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and reads and taps its screen as a user would. */
final class App {

    private App() {}

    /** The launcher's intent, resolved through the manifest. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        Class<? extends Activity> c = Class.forName(r.activityInfo.name).asSubclass(Activity.class);
        i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        return Robolectric.buildActivity(c, i).setup();
    }

    private static ActivityController<? extends Activity> last;

    static MainActivity start() throws Exception {
        last = launch();
        return (MainActivity) last.get();
    }

    /** Restart: the activity ends, the process forgets its model, a new one reads the files. */
    static MainActivity restart() throws Exception {
        stop();
        Store.resetForTest();
        return start();
    }

    /** The activity goes to the background and ends; it saves on the way. */
    static void stop() {
        last.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every shown text under v, in screen order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String screen(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** Taps the first shown view whose text contains label. */
    static void tap(View root, String label) {
        View v = find(root, label, true);
        if (v == null) v = find(root, label);
        assertTrue("no " + label + " in\n" + String.join("\n", texts(root)), v != null);
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    static void tap(Activity a, String label) {
        tap(a.getWindow().getDecorView(), label);
    }

    /** Long-presses the row of the first shown text that contains label. */
    static void longTap(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }

    /** Opens the page menu, the button without text. */
    static void menu(Activity a) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, a.getString(R.string.settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        out.get(0).performClick();
        idle();
    }

    static View find(View v, String label) {
        return find(v, label, false);
    }

    /** The first shown text that is label (exact) or holds it. */
    static View find(View v, String label, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String t = v instanceof TextView && !(v instanceof EditText) ? ((TextView) v).getText().toString() : null;
        if (t != null && (exact ? t.equals(label) : t.contains(label))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label, exact);
                if (f != null) return f;
            }
        return null;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the list entry whose text contains label in the newest dialog. */
    static void pick(String label) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().contains(label)) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no " + label + " among " + java.util.Arrays.toString(items));
    }

    /** Types the texts into the newest dialog's fields and presses its first button. */
    static void type(String... values) {
        AlertDialog d = dialog();
        List<EditText> fields = new ArrayList<>();
        edits(d.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        ok();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }

    /** Types into the address bar and presses Go. */
    static void go(MainActivity a, String text) {
        EditText bar = bar(a);
        bar.requestFocus();
        bar.setText(text);
        bar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** Types an address and lets the page finish loading; gives its WebView. */
    static android.webkit.WebView page(MainActivity a, String url) {
        go(a, url);
        android.webkit.WebView w = a.tabs.get(a.cur).wv;
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        idle();
        return w;
    }

    static EditText bar(MainActivity a) {
        List<EditText> fields = new ArrayList<>();
        edits(a.getWindow().getDecorView(), fields);
        return fields.get(0);
    }

    /** Lets background work finish and its answer reach the main thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
