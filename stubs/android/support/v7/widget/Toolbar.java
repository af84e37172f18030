/*
 * Stand-in for appcompat-v7's Toolbar: the app calls ActionBar and AlertDialog through members no
 * published version has, so appcompat-v7 is stood in as a whole. This is the framework's Toolbar
 * under the name the app uses.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /**
     * Only this constructor, unlike the library's three.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
