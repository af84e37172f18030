/*
 * Abstract base for list screens: it adds item-click handling to the shared activity base.
 */
package com.mivorio.dev640835.app671516;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
