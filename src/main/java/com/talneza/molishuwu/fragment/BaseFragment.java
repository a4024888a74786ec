/*
 * Empty base class that extends the support library's Fragment and adds nothing to it.
 */
package com.talneza.molishuwu.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	
}
