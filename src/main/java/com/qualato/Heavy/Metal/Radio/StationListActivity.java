/*
 * Builds its list from the app's own manifest: every activity whose declared parent is this class
 * becomes a row, titled by its label. onCreate fills class names and titles in the same order, so
 * a row's position is also the index of its class name, which onItemClick uses to start that
 * screen.
 */
package com.qualato.Heavy.Metal.Radio;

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
 * The start screen, named in R.array.activity_000_classes: it lists the station screens (the
 * manifest's activities whose parent it is) by title and opens the chosen one.
 */
public class StationListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Filled only in onCreate, in step with the adapter's titles; index 0 is the first matching
	 * activity in the manifest's order.
	 */
	private final List<String> stationClasses = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> titles = new ArrayList<>();
		final PackageManager pm = getPackageManager();
		try {
			for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (getClass().getName().equals(info.parentActivityName)) {
					stationClasses.add(info.name);
					titles.add(info.loadLabel(pm).toString());
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is for this app's own package, so a failure ends onCreate with an
			// unchecked exception rather than an empty list.
			throw new IllegalStateException(e);
		}
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An explicit intent by class name, so the chosen screen needs no intent filter.
		startActivity(new Intent().setClassName(this, stationClasses.get(position)));
	}
}
