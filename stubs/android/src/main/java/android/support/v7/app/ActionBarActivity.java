// Stand-in for appcompat-v7's ActionBarActivity: a support-v4 FragmentActivity whose support
// action bar wraps the platform action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null)
			supportActionBar = new ActionBar(getActionBar());
		return supportActionBar;
	}

	public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		setProgressBarIndeterminateVisibility(visible);
	}
}
