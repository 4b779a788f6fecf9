/*
 * A Runnable that stores an agent, a context and a flag. When run, it calls two FlurryAgent
 * accessors with them and skips the first call whenever the agent's u_2 field is true.
 */
package com.flurry.android;

import android.content.Context;

final class d implements Runnable {
    private FlurryAgent c;
    private Context a;
    private boolean b;

    d(FlurryAgent agent, Context context, boolean startImmediately) {
        this.c = agent;
        this.a = context;
        this.b = startImmediately;

    }

    @Override
    public final void run() {

        if (!c.u_2) {
            FlurryAgent.access$2200(c, a);
        }

        FlurryAgent.access$3100(c, a, b);
    }
}
