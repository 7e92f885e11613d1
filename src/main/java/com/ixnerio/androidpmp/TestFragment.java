package com.ixnerio.androidpmp;

import android.support.v4.app.Fragment;

/**
 * An empty page for TabsPagerAdapter; the tabs' lists are shown by MainActivity itself.
 */
public class TestFragment extends Fragment {
}
