/*
 * Base for the main tabs; its filter and refresh hooks do nothing unless a subclass overrides
 * them.
 */
package com.garvimex.canlitv.fragment;

import androidx.fragment.app.Fragment;

public class BaseTabFragment extends Fragment {
	public void applyFilter(String filter){

	}
	public void refreshData(){

	}
}
