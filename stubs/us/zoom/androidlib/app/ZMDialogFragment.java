// Stand-in for a class of us.zoom.androidlib, a library that is not served: a small working
// replacement with only the members this project calls.
package us.zoom.androidlib.app;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

/** A DialogFragment that can close itself, and the activity it fills, with finishFragment. */
public class ZMDialogFragment extends DialogFragment {

    /**
     * Closes this fragment. When it fills its activity's content, that activity finishes with it;
     * otherwise DialogFragment's own dismiss removes it. The flag is passed by callers and not used.
     */
    public void finishFragment(boolean flag) {
        Activity activity = getActivity();
        if (activity != null && getId() == android.R.id.content) {
            activity.finish();
        } else {
            super.dismiss();
        }
    }
}
