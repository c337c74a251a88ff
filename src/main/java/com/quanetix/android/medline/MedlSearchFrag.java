package com.quanetix.android.medline;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * A MEDLINE search form fragment; its host activity implements OnFragmentInteractionListener.
 */
public class MedlSearchFrag extends Fragment {

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
