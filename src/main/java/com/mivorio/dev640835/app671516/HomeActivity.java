/*
 * Builds the home list from two parallel string arrays: titles fill a simple ListView adapter, and
 * a tap's position indexes the class-name array to launch that screen. Market135263 is the one
 * entry run through its own runIntent instead of startActivity. The arrays must match in order and
 * length, because the position is used unchecked.
 */
package com.mivorio.dev640835.app671516;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's screens by title and opens the one tapped. The entries are the
 * class names in R.array.activity_000_entries, titled by R.array.activity_000_titles.
 */
public class HomeActivity extends ActionBarListDashboardActivity {
    private String[] entryClassNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        entryClassNames = getResources().getStringArray(R.array.activity_000_entries);
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = entryClassNames[position];
        // The entry is compared by fully qualified class name, so the array must spell
        // Market135263's full name for this branch to run.
        if (className.equals(Market135263.class.getName())) {
            new Market135263().runIntent(this);
        } else {
            // An entry naming a class the manifest doesn't declare makes startActivity throw
            // ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
