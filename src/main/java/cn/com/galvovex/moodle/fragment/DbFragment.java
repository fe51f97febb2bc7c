/*
 * An empty support-library Fragment subclass with no members of its own.
 */
package cn.com.galvovex.moodle.fragment;

import android.support.v4.app.Fragment;

public class DbFragment extends Fragment {
}
