/*
 * Shows one fragment as a whole screen for a caller fragment that wants a result. showForResult
 * puts the fragment's class name and arguments into the intent and starts this activity from the
 * caller. On first creation, onCreate builds that fragment through the fragment factory and adds
 * it to the content view. Back and search then go first to whatever fragment fills the content,
 * when it implements Callback.
 */
package com.belrozo.videobox;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Hosts one fragment, named in its intent, as its whole content, and hands the Back and search
 * keys to that fragment first when it is a {@link Callback}.
 */
public class SimpleActivity extends FragmentActivity {

    /**
     * Intent extra keys that showForResult writes and onCreate reads back; both sides must use the
     * same keys.
     */
    private static final String EXTRA_FRAGMENT_CLASS = "fragmentClass";
    private static final String EXTRA_FRAGMENT_ARGS = "fragmentArgs";

    public interface Callback {
        void onKeyboardOpen();

        void onKeyboardClosed();

        /** Returns true when the fragment has handled the search key. */
        boolean onSearchRequested();

        /** Returns true when the fragment has handled the Back key. */
        boolean onBackPressed();
    }

    /**
     * Starts this activity for result from the caller fragment, showing fragmentClass with args.
     * Does nothing without a caller. arg5 and arg6 are passed by callers and not used here.
     */
    public static void showForResult(@Nullable Fragment fragment, String fragmentClass, Bundle args,
            int requestCode, int arg5, int arg6) {
        if (fragment == null) {
            return;
        }

        Intent intent = new Intent(fragment.requireContext(), SimpleActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass);
        intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        // The activity is started from the fragment, so its result comes back to that fragment's
        // onActivityResult with requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), intent.getStringExtra(EXTRA_FRAGMENT_CLASS));
        // Arguments are set before the add, so the fragment has them when it is created; a missing
        // extra gives null arguments.
        fragment.setArguments(intent.getBundleExtra(EXTRA_FRAGMENT_ARGS));
        // commit is asynchronous, so the fragment is attached after onCreate returns. getCallback
        // later finds it by this same container id.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    @Nullable
    private Callback getCallback() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Gives null when no fragment is attached yet, or when the content fragment does not
        // implement Callback.
        return fragment instanceof Callback ? (Callback) fragment : null;
    }

    @Override
    public void onBackPressed() {
        Callback callback = getCallback();
        // The default Back handling, which finishes the activity, runs only when there is no
        // Callback or the Callback returns false.
        if (callback == null || !callback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        Callback callback = getCallback();
        if (callback != null && callback.onSearchRequested()) {
            return true;
        }
        return super.onSearchRequested();
    }
}
