package com.evremex.payscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evremex.payscan.views.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: launches SignInActivity on a phone-sized
 * screen (or a tablet with -Dtablet=true), optionally with a setup link as the launch intent's data
 * (-Dlink=payscanmobile://setup?...), writes a screenshot to target/start.png and prints the texts
 * of the visible views. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		RuntimeEnvironment.setQualifiers(Boolean.getBoolean("tablet") ? "xlarge-land" : "w360dp-h640dp-xhdpi");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String link = System.getProperty("link", "");
		if (link.length() > 0) {
			// A browser opening the link sends it as VIEW data along with its own extras.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
		}
		intent.setClass(RuntimeEnvironment.getApplication(), SignInActivity.class);
		Activity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
