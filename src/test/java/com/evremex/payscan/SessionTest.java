package com.evremex.payscan;

import android.app.AlertDialog;

import com.evremex.payscan.views.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void signInWithSiteCredentialsOpensTheMainMenu() {
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		assertNotNull(menu.findViewById(R.id.drawer));
	}
}
