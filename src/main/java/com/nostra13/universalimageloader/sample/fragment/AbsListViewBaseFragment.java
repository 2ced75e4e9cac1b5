/*
 * Abstract support fragment that gives its subclasses one shared AbsListView field.
 */
package com.nostra13.universalimageloader.sample.fragment;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

public abstract class AbsListViewBaseFragment extends Fragment {

	protected AbsListView listView;
}
