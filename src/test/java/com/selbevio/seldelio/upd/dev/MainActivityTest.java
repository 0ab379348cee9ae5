/*
 * Runs MainActivity through Robolectric against a TestServer whose URL is passed in the
 * seldelio.server property. Each test fakes the phone with the StartOnPhone helpers: an installed
 * package with a version code, and files on external storage. It then builds the activity, waits
 * for one child of the screen container to become visible, and clicks its buttons. The download
 * ids that the activity stores in DownloadListener's preferences link it to the shadow
 * DownloadManager, whose requests the tests complete by hand.
 */
package com.selbevio.seldelio.upd.dev;

import static com.selbevio.seldelio.upd.dev.StartOnPhone.installApp;
import static com.selbevio.seldelio.upd.dev.StartOnPhone.layFile;
import static com.selbevio.seldelio.upd.dev.StartOnPhone.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selbevio.net.TestServer;
import com.selbevio.seldelio.upd.R;
import com.seldelio.upd.DownloadListener;
import com.syrafen.common.Dbg;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * V1_MAJA lies in the older voice folder and V2_MAJA under i2. With neither file the activity
	 * stops at no_ivo, and after an update the old file ends up at V2_MAJA.
	 */
	private static final String V1_MAJA = "Seldelio/ivona/vox_pl_maja22v";
	private static final String V2_MAJA = "Seldelio/ivona/i2/vox_pl_maja22v";

	private TestServer server;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws IOException {
		server = new TestServer();
		// This must be set before any activity is built, so that the activity asks this server for
		// versions.txt.
		System.setProperty("seldelio.server", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Lays the package and the files before setup, since the activity checks them as it starts.
	 * The controller is kept so tests can send new intents and see recreation.
	 */
	private MainActivity start(int versionCode, String... files) throws IOException {
		installApp("Seldelio Pro Maja", versionCode);
		layFile("Seldelio/Pakiety/Podstawowy.mpkg", 1);
		for (String f : files)
			layFile(f, 1);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static String text(View screen) {
		return ((TextView) screen.findViewById(R.id.text)).getText().toString();
	}

	private static SharedPreferences ids(MainActivity a) {
		return a.getSharedPreferences(DownloadListener.PREFS, 0);
	}

	private static DownloadManager dm(MainActivity a) {
		return (DownloadManager) a.getSystemService(MainActivity.DOWNLOAD_SERVICE);
	}

	private static RoboMenu menu(MainActivity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	/** The phone's part: the downloads with the stored ids finish, and their files lie where asked. */
	private static void finishDownloads(MainActivity a, String... keys) throws IOException {
		for (String key : keys) {
			// Finds each request by the id stored under the key, marks it successful, and creates
			// an empty file at its destination.
			DownloadManager.Request r = shadowOf(dm(a)).getRequest(ids(a).getLong(key, -1));
			shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			File f = new File(shadowOf(r).getDestination().getPath());
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
	}

	@Test
	public void noSupportedAppShowsGoTo() throws Exception {
		// Nothing is installed here, so the activity finds no supported app.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(text(waitForScreen(a, R.id.goTo)).startsWith("Żadna z obsługiwanych wersji"));
	}

	@Test
	public void noVoiceFilesShowsNoIvoAndTryAgain2ChecksAgain() throws Exception {
		MainActivity a = start(100);
		waitForScreen(a, R.id.no_ivo);

		// Only the voice file is added, and the same activity, not rebuilt, checks again on
		// tryAgain2.
		layFile(V2_MAJA, 1);
		a.findViewById(R.id.tryAgain2).performClick();
		waitForScreen(a, R.id.available);
	}

	@Test
	public void newerVersionOnServerShowsAvailable() throws Exception {
		MainActivity a = start(100, V2_MAJA);

		waitForScreen(a, R.id.available);
		assertEquals("GET /versions.txt", server.method + " " + server.path);
	}

	@Test
	public void failingServerShowsNoNetAndTryAgainAsksAgain() throws Exception {
		// A 500 answer fails the version check. Resetting the status to 200 before tryAgain shows
		// that the same activity asks again.
		server.status = 500;
		MainActivity a = start(100, V2_MAJA);
		waitForScreen(a, R.id.no_net);

		server.status = 200;
		a.findViewById(R.id.tryAgain).performClick();
		waitForScreen(a, R.id.available);
	}

	@Test
	public void doUpdateDownloadsFromServerAndStoresId() throws Exception {
		MainActivity a = start(100, V2_MAJA);
		waitForScreen(a, R.id.available);

		a.findViewById(R.id.doUpdate).performClick();

		waitForScreen(a, R.id.downloading);
		// The request's URL joins the server URL with the path from the update file's line.
		DownloadManager.Request r = shadowOf(dm(a)).getRequest(ids(a).getLong(DownloadListener.PREFS_ID, -1));
		assertEquals(server.url() + "/apk/pro.apk", shadowOf(r).getUri().toString());
	}

	@Test
	public void stopDownloadForgetsItAndChecksAgainAndDontUpdateShowsGoTo() throws Exception {
		MainActivity a = start(100, V2_MAJA);
		waitForScreen(a, R.id.available);
		a.findViewById(R.id.doUpdate).performClick();

		a.findViewById(R.id.stopDownload).performClick();
		// Stopping removes the request from DownloadManager and the stored id, and the activity
		// then checks again and shows available.
		assertEquals(0, shadowOf(dm(a)).getRequestCount());
		assertEquals(-1, ids(a).getLong(DownloadListener.PREFS_ID, -1));
		waitForScreen(a, R.id.available);

		a.findViewById(R.id.dontUpdate).performClick();
		assertTrue(text(waitForScreen(a, R.id.goTo)).startsWith("Może inny razem... Pamiętaj"));
	}

	@Test
	public void downloadCompleteOfOwnIdReopensAppWhichMovesVoicesAndShowsDownloaded() throws Exception {
		// With only old-folder voices, version 120 still gets an update. The download also fetches
		// one file per voice, tracked under PREFS_ID_JACEK and PREFS_ID_MAJA.
		layFile("Seldelio/ivona/vox_pl_jacek22v", 1);
		MainActivity a = start(120, V1_MAJA);
		waitForScreen(a, R.id.available);
		a.findViewById(R.id.doUpdate).performClick();
		finishDownloads(a, DownloadListener.PREFS_ID, DownloadListener.PREFS_ID_JACEK, DownloadListener.PREFS_ID_MAJA);

		// Completions with no id, or with an unknown id, must not reopen the app.
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 999L));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		long maja = ids(a).getLong(DownloadListener.PREFS_ID_MAJA, -1);
		// Only a completion carrying the stored Maja id restarts MainActivity.
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, maja));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

		// Handing that intent to the live activity makes it move the voices into the i2 folder and
		// show downloaded.
		controller.newIntent(started);
		waitForScreen(a, R.id.downloaded);
		assertTrue(new File(Environment.getExternalStorageDirectory(), V2_MAJA).exists());
	}

	@Test
	public void doInstallStartsInstallerAndForgetsId() throws Exception {
		MainActivity a = start(100, V2_MAJA);
		waitForScreen(a, R.id.available);
		a.findViewById(R.id.doUpdate).performClick();
		finishDownloads(a, DownloadListener.PREFS_ID);
		String apk = shadowOf(shadowOf(dm(a)).getRequest(ids(a).getLong(DownloadListener.PREFS_ID, -1))).getDestination().toString();
		// Here the completion goes straight in as a new intent, without a broadcast.
		controller.newIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		waitForScreen(a, R.id.downloaded);

		a.findViewById(R.id.doInstall).performClick();

		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(a.isFinishing());
		// The default of 0 means that reading -1 proves the id was overwritten with -1, not merely
		// missing.
		assertEquals(-1, ids(a).getLong(DownloadListener.PREFS_ID, 0));
	}

	@Test
	public void goShopOpensBrowserAndDemoOpensStoreChooser() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

		a.findViewById(R.id.goShop).performClick();
		// The shop button opens SHOP_URL, while the demo button wraps a market link for PKG_STD in
		// a chooser.
		assertEquals(MainActivity.SHOP_URL, shadowOf(a).getNextStartedActivity().getDataString());

		a.findViewById(R.id.goDemoStd).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent market = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://details?id=" + MainActivity.PKG_STD, market.getDataString());
	}

	@Test
	public void menuHasItemPerIdAndFakeModeMakesSameVersionAnUpdate() throws Exception {
		MainActivity a = start(120, V2_MAJA);
		// Version 120 equals the server's offer, so the app counts as current.
		assertEquals("Posiadasz już najnowszą wersję programu", text(waitForScreen(a, R.id.goTo)));
		RoboMenu menu = menu(a);
		assertEquals(12, menu.size());

		// Item 10 forces the update screen even when the app is current.
		shadowOf(a).clickMenuItem(menu.getItem(10).getItemId());
		waitForScreen(a, R.id.available);

		// Item 11 turns fake mode on and recreates the activity. The new instance, from
		// controller.get, also treats the same version as an update.
		shadowOf(a).clickMenuItem(menu.getItem(11).getItemId());
		assertTrue(DownloadListener.isFakeMode(a));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(a, controller.get());
		waitForScreen(controller.get(), R.id.available);
	}

	@Test
	public void menuResetForgetsIdsAndRecreates() throws Exception {
		MainActivity a = start(100, V2_MAJA);
		waitForScreen(a, R.id.available);
		a.findViewById(R.id.doUpdate).performClick();

		// Item 8 resets: the stored id becomes -1 and the activity is recreated.
		shadowOf(a).clickMenuItem(menu(a).getItem(8).getItemId());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(-1, ids(a).getLong(DownloadListener.PREFS_ID, 0));
		assertNotSame(a, controller.get());
	}

	@Test
	public void packageInstallIsLogged() {
		// The install log line appears only with debuggable on. The flag is static and stays on
		// for later tests in the same process.
		Dbg.setDebuggable(true);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowLog.getLogsForTag("Seldelio").stream()
				.anyMatch(l -> l.msg.equals("--- app installed " + Intent.ACTION_PACKAGE_ADDED)));
	}
}
