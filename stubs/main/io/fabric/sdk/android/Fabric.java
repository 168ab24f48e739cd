package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting service, which no reachable registry serves.
 * It keeps the kits it is given and sends nothing anywhere.
 */
public class Fabric {
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        // Ignores the context and the kits, while Fabric initializes each kit it is given.
        return new Fabric(kits);
    }
}
