/*
 * The start: runs the app on the stand-in device (Robolectric) against the stand-in site. It
 * launches the manifest's launcher activity as a user would, follows the screen it opens (on a
 * first launch with no card, the card registration screen), prints the texts on screen and writes
 * target/screen.png. Run it with the README's start command.
 */
package device;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Device.resetApp();
		SiteServer site = Device.startSite();
		try {
			Activity activity = Device.launch();
			Device.settle(2000);
			Activity next = Device.follow(activity);
			if (next != null) {
				activity = next;
				Device.settle(1000);
			}
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			for (String text : Device.texts(activity.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
			File png = new File("target/screen.png");
			Device.screenshot(activity, png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			site.stop();
		}
	}
}
