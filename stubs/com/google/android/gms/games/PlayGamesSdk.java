// Stand-in for the Play Games Services v2 SDK, which no registry here serves (see README).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
    }
}
