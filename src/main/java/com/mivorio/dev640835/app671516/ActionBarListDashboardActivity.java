/*
 * Abstract base for dashboard list screens: it adds item-click handling to the dashboard activity.
 */
package com.mivorio.dev640835.app671516;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
