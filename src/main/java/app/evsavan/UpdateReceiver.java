package app.evsavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** After the package is replaced, hand over to the update checker. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Only the broadcast for this app's own replacement is handled; other actions are ignored.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Set before the handover so the checker has an icon even in a process started only
            // for this broadcast.
            UpdateCheck.SMALL_ICON = R.drawable.ic_bell;
            UpdateCheck.afterReplaced(context);
        }
    }
}
