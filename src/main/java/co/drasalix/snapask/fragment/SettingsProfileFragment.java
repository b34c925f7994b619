/*
 * Inflates the settings profile layout with no further setup; getInstance ignores its position
 * argument.
 */
package co.drasalix.snapask.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.drasalix.snapask.R;

public class SettingsProfileFragment extends Fragment {

	public static SettingsProfileFragment getInstance(int position) {
		SettingsProfileFragment spf = new SettingsProfileFragment();
		return spf;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_settings_profile, container, false);
		return layout;
	}
}
