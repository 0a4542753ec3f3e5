/*
 * Shows a centered dialog that displays a target version string passed in its arguments Bundle.
 * The static show method is the entry point and adds at most one instance under this class's
 * simple-name tag. onCreateView inflates the layout, removes the dialog title and fills in the
 * version text. onStart then resizes the window once it exists.
 */
package com.mm.vod.ota.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mm.vod.ota.R;

public class OtaDownloadDialogFragment extends DialogFragment {

    /**
     * Used as the fragment-manager tag, both when adding the dialog and when checking whether one
     * is already present.
     */
    private static final String TAG = OtaDownloadDialogFragment.class.getSimpleName();

    /** Bundle key of the target version (a String) that the dialog shows. */
    public static final String KEY_TARGET_VERSION = "target_version";


    private View rootView;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container
            , @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.m_ota_layout_ota_info, container, false);
        if (null != getDialog()) {
            // FEATURE_NO_TITLE must be requested before the dialog receives its content view.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }


        initView();
        initData();

        return rootView;
    }

    private void initView() {
        TextView targetVersion = rootView.findViewById(R.id.target_version);
        // With no arguments or no version key, the text is set to null and the view shows nothing.
        targetVersion.setText(null == getArguments() ? null : getArguments().getString(KEY_TARGET_VERSION));
    }

    private void initData() {
        getArguments();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != getDialog()) {
            // Sizing happens here rather than in onCreateView because the dialog window has been
            // set up by the time onStart runs.
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            // These are raw pixel values, not dp, so the dialog's physical size changes with
            // screen density.
            lp.width = 500;
            lp.height = 500;
            getDialog().getWindow().setAttributes(lp);
            getDialog().getWindow().setGravity(Gravity.CENTER);
        }
    }

    public static void show(final FragmentManager fm, final Bundle bundle) {
        try {
            final Fragment pre = fm.findFragmentByTag(TAG);
            // A fragment already under this tag means a dialog is showing or pending, so a
            // repeated call returns without stacking a second one.
            if (null != pre && pre instanceof OtaDownloadDialogFragment) {
                return;
            } else {
                OtaDownloadDialogFragment fragment = new OtaDownloadDialogFragment();
                fragment.setArguments(bundle);
                fragment.show(fm, TAG);
            }
        } catch (Exception e) {
            // Failures from the fragment manager, such as showing after the host state is saved,
            // are printed and swallowed, so the caller is never told.
            e.printStackTrace();
        }

    }
}
