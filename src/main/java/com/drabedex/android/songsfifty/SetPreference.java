/*
 * A settings screen whose preference entries are all inflated from the set_preference XML
 * resource.
 */
package com.drabedex.android.songsfifty;

import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class SetPreference extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.set_preference);
	}

}
