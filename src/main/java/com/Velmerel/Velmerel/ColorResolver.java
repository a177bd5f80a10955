/*
 * Looks up the app's display name in two steps. resolve(Context) gives the label's resource id,
 * and resolve(Context, int) turns an id into text, falling back to the package manager's label
 * when the id is 0 or -1.
 */
package com.Velmerel.Velmerel;

import android.content.Context;

/**
 * The name used in "listening to %s" when there is no track text: the app's name.
 */
final class ColorResolver {

    private ColorResolver() {
    }

    /** The string resource id of the app's name, 0 when the label is not a resource. */
    static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name for an id from resolve(Context). An id of 0 or -1 gives the app's label. */
    static String resolve(Context context, int id) {
        if (id != 0 && id != -1) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
