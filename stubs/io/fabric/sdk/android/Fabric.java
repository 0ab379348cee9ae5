package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's crash-reporting host, which no registry serves: it takes the kits and
 * reports nothing.
 */
public class Fabric
{
    /**
     * with ignores the context and the kits and does nothing here, unlike Fabric, whose with
     * starts the given kits.
     */
    public static void with(Context context, Kit... kits)
    {
    }
}
