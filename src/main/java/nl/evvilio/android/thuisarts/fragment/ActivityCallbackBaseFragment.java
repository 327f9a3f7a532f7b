package nl.evvilio.android.thuisarts.fragment;

import android.support.v4.app.Fragment;

import nl.evvilio.android.thuisarts.general.MainActivity;

/**
 * Basis fragment-klasse voor de fragments die naar de activity callen als ze worden getoond
 * 
 * 
 */
public abstract class ActivityCallbackBaseFragment extends Fragment {
 
	protected abstract String getFragmentTag();
	
	/**
	 * On every resume this reports the fragment's tag. The host must be a MainActivity or the cast
	 * fails.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setActiveFragment(getFragmentTag());
	}
}
