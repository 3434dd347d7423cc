package no.fenvavex.crazyeights;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: gives them the MainActivity they are attached to, set in onAttach,
 * before onCreateView and onResume run.
 */
public class BaseFragment extends Fragment {
    protected MainActivity mActivity;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the fragment is attached to anything but a MainActivity.
        mActivity = (MainActivity) context;
    }
}
