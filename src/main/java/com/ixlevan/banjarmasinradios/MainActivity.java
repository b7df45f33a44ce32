/*
 * Builds a plain ListView in code, one row per station title. A tap starts the activity whose
 * class name is this package's name plus the matching SCREENS entry.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the station screens by title and starts the one tapped. The screens' Up
 * arrow returns here (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * SCREENS and TITLES are parallel arrays: row i opens SCREENS[i] and shows TITLES[i], so both
	 * must keep the same length and order.
	 */
	private static final String[] SCREENS = { "Radio175423", "Radio175424", "Radio175425",
			"Radio175426", "Radio175427", "Radio175428", "Radio175429" };
	private static final int[] TITLES = { R.string.Radio175423_activity_title,
			R.string.Radio175424_activity_title, R.string.Radio175425_activity_title,
			R.string.Radio175426_activity_title, R.string.Radio175427_activity_title,
			R.string.Radio175428_activity_title, R.string.Radio175429_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for(int i = 0; i < titles.length; i++)
		{
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Row 0 starts com.ixlevan.banjarmasinradios.Radio175423. The class is looked up
				// by its name string when the row is tapped, not referenced in code.
				startActivity(new Intent().setClassName(MainActivity.this,
						MainActivity.class.getPackage().getName() + "." + SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
