package com.lorrerel.rashed_almajid2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists every album by its title and opens the album's screen when tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final Class<?>[] ALBUMS = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[ALBUMS.length];
        for (int i = 0; i < ALBUMS.length; i++) {
            titles[i] = getString(getResources().getIdentifier(
                    ALBUMS[i].getSimpleName() + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, ALBUMS[position]));
    }
}
