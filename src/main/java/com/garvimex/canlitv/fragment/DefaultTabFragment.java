/*
 * Placeholder tab that only inflates a fixed layout and keeps BaseTabFragment's empty filter and
 * refresh hooks.
 */
package com.garvimex.canlitv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvimex.canlitv.R;

public class DefaultTabFragment extends BaseTabFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.maintab_fragment_default, container, false);
		return rootView;
	}
}
