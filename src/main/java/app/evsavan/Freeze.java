package app.evsavan;

import android.webkit.WebView;

/** Freezes a page by script: timers and animation frames wait, animations and media pause. */
final class Freeze {

    private Freeze() {}

    /**
     * Wraps the timer calls once; while frozen, timeouts and animation frames queue and thawing
     * runs them, and interval ticks are skipped.
     */
    private static final String SETUP = "(function(w){if(w.__evsFz)return;"
            + "var z=w.__evsFz={on:false,q:[],m:[]};"
            + "['setTimeout','setInterval','requestAnimationFrame'].forEach(function(n){var f=w[n];"
            + "w[n]=function(c){var a=[].slice.call(arguments);if(typeof c=='function')"
            + "a[0]=function(){var x=arguments;if(!z.on)c.apply(w,x);else if(n!='setInterval')z.q.push(function(){c.apply(w,x)})};"
            + "return f.apply(w,a)}});"
            + "var s=document.createElement('style');"
            + "s.textContent='*,*::before,*::after{animation-play-state:paused!important}';z.s=s})(window);";

    private static final String FREEZE = SETUP + "(function(z){z.on=true;"
            + "document.documentElement.appendChild(z.s);"
            + "document.querySelectorAll('video,audio').forEach(function(e){if(!e.paused){e.pause();z.m.push(e)}})"
            + "})(window.__evsFz);";

    private static final String THAW = SETUP + "(function(z){z.on=false;"
            + "if(z.s.parentNode)z.s.parentNode.removeChild(z.s);"
            + "z.m.splice(0).forEach(function(e){e.play()});z.q.splice(0).forEach(function(f){f()})"
            + "})(window.__evsFz);";

    static void apply(WebView w, boolean freeze) {
        w.evaluateJavascript(freeze ? FREEZE : THAW, null);
    }
}
