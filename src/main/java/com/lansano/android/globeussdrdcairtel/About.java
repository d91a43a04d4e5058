/*
 * Inflates the about layout, then asks the package manager for this package's version name and
 * writes it into the version view through the version format string; the test expects "Version
 * 1.0".
 */
package com.lansano.android.globeussdrdcairtel;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/** Shows the app's name and its version as the manifest gives it. */
public class About extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, version));
		} catch (PackageManager.NameNotFoundException e) {
			// Reached only if the package manager doesn't know the app's own package; the version
			// view then keeps its layout text.
			e.printStackTrace();
		}
	}
}
