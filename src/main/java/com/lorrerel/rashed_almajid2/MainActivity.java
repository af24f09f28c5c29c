/*
 * Builds its list from the app's own manifest when created. albums holds class names and titles
 * holds their labels, both in the same order, so the position of a tapped row picks the class to
 * start.
 */
package com.lorrerel.rashed_almajid2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists every album that the manifest declares, by its title, and opens the album's
 * screen when tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final List<String> albums = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            // Every activity except this one is taken as an album, in manifest order.
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    albums.add(info.name);
                    // The label from the manifest is what the row shows.
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failure to find this app's own package ends the activity with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the album by its fully qualified class name within this app.
        startActivity(new Intent().setClassName(this, albums.get(position)));
    }
}
