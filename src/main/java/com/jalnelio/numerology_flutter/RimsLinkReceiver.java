/*
 * Stores the "profile" extra of a "com.jalnelio.link.PROFILE" broadcast in the private "rims_link"
 * preferences, where MainActivity's getProfile call reads it. Other actions, and a missing extra,
 * change nothing.
 */
package com.jalnelio.numerology_flutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class RimsLinkReceiver extends BroadcastReceiver {
    public static final int getVersionCode = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "com.jalnelio.link.PROFILE")) {
            String profile = intent.getStringExtra("profile");
            if (profile != null) {
                context.getSharedPreferences("rims_link", Context.MODE_PRIVATE).edit().putString("profile", profile).apply();
            }
        }
    }
}
