/*
 * Shows OtaDownloadDialogFragment twice with the same target version. It checks that only one
 * instance is added, that it displays the version from KEY_TARGET_VERSION, and that its window is
 * 500 by 500 px, centred and without a title.
 */
package com.mm.vod.ota.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mm.vod.ota.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaDownloadDialogFragmentTest {

    @Test
    public void showsTargetVersionOnceCentredAt500px() {
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get()
                .getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString(OtaDownloadDialogFragment.KEY_TARGET_VERSION, "5");
        OtaDownloadDialogFragment.show(fm, bundle);
        // Executes the first show's transaction, so the second show can find the fragment that is
        // already added.
        shadowOf(getMainLooper()).idle();
        OtaDownloadDialogFragment.show(fm, bundle);
        shadowOf(getMainLooper()).idle();

        // The activity holds no other fragments, so a count of 1 means the second show added
        // nothing.
        assertEquals(1, fm.getFragments().size());
        Window window = ((DialogFragment) fm.getFragments().get(0)).requireDialog().getWindow();
        TextView targetVersion = window.findViewById(R.id.target_version);
        // The text is the bundle's string unchanged.
        assertEquals("5", targetVersion.getText().toString());
        WindowManager.LayoutParams lp = window.getAttributes();
        // LayoutParams hold raw pixels, so these are 500 px whatever the screen density is.
        assertEquals(500, lp.width);
        assertEquals(500, lp.height);
        assertEquals(Gravity.CENTER, lp.gravity);
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
    }
}
