/*
 * Supplies the phone setup shared by the updater tests. installApp registers the Seldelio package
 * in Robolectric's package manager, layFile creates files on emulated external storage, and
 * waitForScreen waits for a screen to become visible. The start test combines the three, taking
 * its label and version code from the seldelio.label and seldelio.versionCode properties.
 */
package com.selbevio.seldelio.upd.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbevio.seldelio.upd.R;
import com.syrafen.common.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the phone for MainActivity and prints the screen that it shows. The plain test
 * command does not run it; the README gives its command line.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnPhone {

	@Test
	public void start() throws Exception {
		// Without those properties, Pro Maja at version 100 is installed.
		installApp(System.getProperty("seldelio.label", "Seldelio Pro Maja"), Integer.getInteger("seldelio.versionCode", 100));
		layFile("Seldelio/Pakiety/Podstawowy.mpkg", 1);
		layFile("Seldelio/ivona/i2/vox_pl_maja22v", 1);

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Id 0 accepts the first visible screen other than connecting.
		View screen = waitForScreen(a, 0);

		// Prints the entry name of the shown screen's id and the text of its first child. That
		// child must be a TextView, or the cast fails.
		System.out.println("SCREEN: " + a.getResources().getResourceEntryName(screen.getId())
				+ " - " + ((TextView) ((ViewGroup) screen).getChildAt(0)).getText());
	}

	/**
	 * Only the package name, version code and label are set. The label passed in is what the tests
	 * vary to pose as different Seldelio editions.
	 */
	static void installApp(String label, int versionCode) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = Build.PKG;
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = Build.PKG;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/**
	 * Creates missing parent folders and sets the length to size bytes, so an existing file is cut
	 * or extended rather than left as it was.
	 */
	static File layFile(String path, int size) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
		}
		return f;
	}

	/** Idles the main looper, within a bound, until the screen id shows (with 0, any screen but connecting);
	 * the clock moves on too, so that a pending layout frame lets the queued answers through. */
	static View waitForScreen(Activity a, int id) throws InterruptedException {
		// The screens are children of the layout's root view, and the one shown is picked out by
		// its visibility.
		ViewGroup screens = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (int c = 0; c < screens.getChildCount(); c++) {
				View v = screens.getChildAt(c);
				if (v.getVisibility() == View.VISIBLE && (id == 0 ? v.getId() != R.id.connecting : v.getId() == id))
					return v;
			}
			// The real sleep gives background work, such as server calls, time to answer between
			// idles.
			Thread.sleep(50);
		}
		// After 200 rounds, about 10 s of real time, the test fails with the awaited id.
		throw new AssertionError("screen not shown: " + id);
	}
}
