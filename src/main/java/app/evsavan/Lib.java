package app.evsavan;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The two threads: MAIN posts to the UI thread, BG runs network and file work off it. */
final class Lib {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final ExecutorService BG = Executors.newCachedThreadPool();

    private Lib() {}
}
