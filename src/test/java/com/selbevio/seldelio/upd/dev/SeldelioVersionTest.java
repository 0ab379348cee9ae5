/*
 * Tests SeldelioVersion's parsing of the server's update file and its reading of the installed
 * app's label. An anonymous subclass writes each outcome to result: "current", or the path of the
 * chosen update. Network start and failure callbacks are left empty, since parseUpdateFile is
 * called directly.
 */
package com.selbevio.seldelio.upd.dev;

import static com.selbevio.seldelio.upd.dev.StartOnPhone.installApp;
import static com.selbevio.seldelio.upd.dev.StartOnPhone.layFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrafen.common.Build;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeldelioVersionTest {

	private String result;

	/**
	 * Installs Pro Maja at the given version with a voice file under i2. Update lines are
	 * therefore matched against name pro_maja, voice 2 and that version.
	 */
	private SeldelioVersion version(int versionCode) throws IOException {
		installApp("Seldelio Pro Maja", versionCode);
		layFile("Seldelio/Pakiety/Podstawowy.mpkg", 1);
		layFile("Seldelio/ivona/i2/vox_pl_maja22v", 1);
		return new SeldelioVersion(RuntimeEnvironment.getApplication(), Build.PKG) {
			@Override protected void showItsCurrent() { result = "current"; }
			@Override protected void updateFound(Update up) { result = up.path; }
			@Override protected void onFailed() { }
			@Override protected void onStart() { }
		};
	}

	private String check(String file) throws IOException {
		result = null;
		version(100).parseUpdateFile(file);
		return result;
	}

	@Test
	public void updateFileNeedsItsFirstLineAndSkipsMalformedLines() throws IOException {
		// Without updatefile as its first line, the whole file is ignored and the app counts as
		// current.
		assertEquals("current", check("versions\npro_maja;2;120;/a.apk"));
		// Lines with three or five fields are skipped, so only the four-field line with /b.apk is
		// taken.
		assertEquals("/b.apk", check("updatefile\npro_maja;2;130\npro_maja;2;130;/a.apk;x\npro_maja;2;120;/b.apk"));
	}

	@Test
	public void updateMatchesNameVoiceVersionAndNewerVersion() throws IOException {
		// Each line differs from the install in one field: the name, the voice, or a version not
		// above 100.
		String others = "updatefile\npro_jacek;2;130;/name.apk\npro_maja;1;130;/voice.apk\npro_maja;2;100;/same.apk\n";
		assertEquals("current", check(others));
		assertEquals("/newer.apk", check(others + "pro_maja;2;101;/newer.apk"));
	}

	@Test
	public void labelGivesNameAndMarksUnsupportedApps() throws IOException {
		SeldelioVersion v = version(100);
		// Each label maps to the name that an update line must carry. The label also serves as the
		// assert message.
		String[][] names = { { "Seldelio Pro+ Maja", "pro_plus_maja" }, { "Seldelio PRO Jacek", "pro_jacek" },
				{ "Seldelio Maja", "std_maja" }, { "Seldelio", "std_jacek" } };
		for (String[] n : names) {
			v.label = n[0];
			assertEquals(n[0], n[1], v.getName());
		}
		v.label = "Seldelio AD";
		assertTrue(v.isAdmin());
		// The AD mark is case-sensitive, so "Ad" does not count as admin.
		v.label = "Seldelio Ad";
		assertFalse(v.isAdmin());
		v.label = "Seldelio EDYTOR";
		assertTrue(v.isEdytor());
		v.label = "Seldelio Demo";
		assertTrue(v.isDemo());
	}
}
