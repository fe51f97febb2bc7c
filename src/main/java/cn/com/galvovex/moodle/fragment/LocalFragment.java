/*
 * Supplies a support-library fragment that registers as a click listener, but its constructor and
 * onClick contain no code.
 */
package cn.com.galvovex.moodle.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public class LocalFragment extends Fragment implements View.OnClickListener {

	public LocalFragment() {
	}

	@Override
	public void onClick(View v) {
	}

}
