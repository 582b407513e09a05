/*
 * Lets code reach its hosting activity and a LoaderCounter.Loader through one interface.
 */
package com.ralvatia.zymo;

import android.support.v7.app.AppCompatActivity;

public interface FragmentHost {
	AppCompatActivity getActivity();
	LoaderCounter.Loader getLoader();
}
