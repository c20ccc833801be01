// Stand-in for the Umeng push SDK, whose push server can't be had here: it logs each app start
// under the tag "Umeng".
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private final Context context;

    private PushAgent(Context context) {
        this.context = context;
    }

    /**
     * Gives a new object per call here; Umeng's returns one shared agent.
     */
    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void onAppStart() {
        Log.i("Umeng", "app start " + context.getPackageName());
    }
}
