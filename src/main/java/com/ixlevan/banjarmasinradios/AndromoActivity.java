/*
 * A base activity for the station screens that sets up each one in onCreate: it installs the
 * layout through the overridable setContentView hook, then shows the action bar's Up arrow only
 * when isParentReachable allows it. Pressing Up walks getParentClassNamesArray in order, starts
 * the first class that loads, and finishes this screen either way. Subclasses supply parents,
 * titles and flags by overriding the protected hooks. The defaults here report no parent, so Up
 * stays hidden unless a subclass says otherwise.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the station screens: content view, title, Up navigation to the parent screen and
 * the hooks the screens override. The theme's action bar serves as the toolbar.
 */
public class AndromoActivity extends AppCompatActivity
{
	public static class ParentChecker
	{
		public ParentChecker()
		{
		}

		/**
		 * True if one of the activity's parent classes can be loaded; the style is not used.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			return findParentClass(activity) != null;
		}
	}

	/**
	 * Returns the first name that Class.forName can load and skips names that fail; null comes
	 * back when none loads or the array is empty, which is the default.
	 */
	private static Class<?> findParentClass(AndromoActivity activity)
	{
		for(String name : activity.getParentClassNamesArray())
		{
			try
			{
				return Class.forName(name);
			}
			catch(ClassNotFoundException e)
			{
				// The next name is tried.
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ConnectivityChecker.init(this);
		setContentView();
		// getSupportActionBar is null when the theme gives no action bar, hence the check before
		// enabling Up.
		if(isParentReachable() && getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	/**
	 * There are no plugin menu items, so the flag is not used.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPluginMenuItems)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			Class<?> parent = findParentClass(this);
			if(parent != null)
			{
				// CLEAR_TOP brings an existing parent instance forward and removes the screens
				// above it, rather than stacking a new copy.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Finishing even when no parent class loads makes Up behave like Back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad()
	{
	}

	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}
}
