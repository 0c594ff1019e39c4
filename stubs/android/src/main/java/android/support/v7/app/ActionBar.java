// Stand-in for appcompat-v7's ActionBar: delegates the custom view to the platform action bar.
package android.support.v7.app;

import android.view.View;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setCustomView(int resId) {
		actionBar.setCustomView(resId);
	}

	public View getCustomView() {
		return actionBar.getCustomView();
	}
}
