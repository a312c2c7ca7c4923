/*
 * Checks that each of the three sign-in screen buttons puts the matching fragment into
 * SignInActivity's popup container.
 */
package com.evremex.payscan;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.evremex.payscan.views.SettingsFragment;
import com.evremex.payscan.views.SignInActivity;
import com.evremex.payscan.views.SignInEvremexCloudFragment;
import com.evremex.payscan.views.SignInVoyagerSecurityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

	@Test
	public void eachButtonOpensItsScreenInThePopup() {
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		int[] buttons = { R.id.btn_activity_sigin_voyager_security, R.id.btn_activity_sigin_evremex_cloud, R.id.btn_activity_sigin_settings };
		Class<?>[] screens = { SignInVoyagerSecurityFragment.class, SignInEvremexCloudFragment.class, SettingsFragment.class };
		// Buttons and screens are parallel arrays, so index i pairs a button with the fragment it
		// must show.
		for (int i = 0; i < buttons.length; i++) {
			App.click(activity, buttons[i]);
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.popup_activity_signin);
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown));
			// Popping after each check empties the popup again, so every button is tried from the
			// same state.
			activity.getSupportFragmentManager().popBackStackImmediate();
		}
	}
}
