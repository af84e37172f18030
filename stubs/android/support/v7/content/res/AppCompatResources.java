/*
 * Stand-in for appcompat-v7's AppCompatResources: the app calls ActionBar and AlertDialog through
 * members no published version has, so appcompat-v7 is stood in as a whole. Colour state lists
 * come from the framework's resources.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        // Needs API 23, unlike the library.
        return context.getColorStateList(resId);
    }
}
