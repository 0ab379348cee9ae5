/*
 * Checks whether the supported app is installed and up to date, shows exactly one status panel,
 * and drives the update download through the system DownloadManager. onCreate binds panels and
 * buttons, then setup calls updateState, which builds a SeldelioVersion whose callbacks route back
 * into this activity's panels. When an update is found, updateFound inspects the download IDs kept
 * in shared preferences, so a download started earlier is still tracked after the activity is
 * destroyed. When ivo1Broken is set, two extra files are downloaded next to the APK and must all
 * finish before install is offered. The options menu jumps straight to any panel, clears the
 * stored IDs or toggles DownloadListener's fake mode.
 */
package com.selbevio.seldelio.upd.dev;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.syrafen.common.Build;
import com.syrafen.common.Dbg;
import com.crashlytics.android.Crashlytics;
import com.selbevio.net.BaseConnection;
import com.selbevio.seldelio.upd.R;
import com.seldelio.upd.DownloadListener;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MainActivity extends ActionBarActivity {

	protected static final String PKG_PRO_PLUS = "com.selbevio.seldelio.demo.maja.proplus";
	protected static final String PKG_PRO = "com.selbevio.seldelio.demo.maja.pro";
	protected static final String PKG_STD = "com.selbevio.seldelio.demo.maja.std";

	private static final String REMEMBER = "Pamiętaj, dzięki aktualizacji zawsze masz dostęp do najnowszych funkcji programu";

	protected static final String SHOP_URL = "http://shop.example";

	/**
	 * Screen codes double as options-menu item IDs, so onOptionsItemSelected maps each entry back
	 * to the panel with the same number; DONT_DOWNLOAD, DO_RESET and FAKE trigger actions rather
	 * than plain panels.
	 */
	private static final int SCREEN_CONNECTING = 1;
	private static final int	SCREEN_NO_APP = 2;
	private static final int	SCREEN_CURRENT = 3;
	private static final int		DONT_DOWNLOAD = 4;
	private static final int SCREEN_DOWNLOADING = 5;
	private static final int SCREEN_SHOULD_INSTALL = 6;
	private static final int SCREEN_NO_NET = 7;
	private static final int SCREEN_DOWNLOAD_ABORT = 8;
	private static final int DO_RESET = 9;
	private static final int SCREEN_NO_IVO = 10;
	private static final int SCREEN_AVAILABLE = 11;
	private static final int FAKE = 12;


	View test;
	View connecting;
	View goTo;
	Button tryAgain;
	Button tryAgain2;
	Button goShop, goDemoStd, goDemoPro, goDemoProPlus;
	Button dontInstall;
	Button doInstall;
	Button dontUpdate;
	Button doUpdate;

	Button stopDownload;
	View downloaded;
	View downloading;
	/**
	 * Set by updateFound and read by the doUpdate listener to build the download URL; it stays
	 * null until a check in this instance has reported an update.
	 */
	SeldelioVersion.Update update;

	View no_net;

	View no_ivo;
	View available;

	/**
	 * Download states produced by getDownloadState; DS_NONE also covers a missing ID, a failed
	 * download and any status the switch does not list.
	 */
	private static final int DS_NONE = 0;
	private static final int DS_DOWNLOADING = 1;
	private static final int DS_DONE = 2;

	/**
	 * Replaced on every updateState; the tryAgain, doUpdate and stopDownload listeners and
	 * cancelDownload dereference it, so they rely on setup having run in onCreate.
	 */
	SeldelioVersion seldelioVersion;

	/**
	 * Each get*DownloadState call swaps in a fresh builder and appends the local URI that
	 * DownloadManager reports. performInstall and setupIvoFiles read these, so a download-state
	 * query must run first or they see an empty path.
	 */
	StringBuilder destApkUri = new StringBuilder(), destJacekUri = new StringBuilder(), destMajaUri = new StringBuilder();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SCREEN_CONNECTING, 0, "Łączenie");
		menu.add(0, SCREEN_NO_APP, 0, "Brak programu");
		menu.add(0, SCREEN_CURRENT, 0, "Aktualna");
		menu.add(0, DONT_DOWNLOAD, 0, "Rezygnacja");
		menu.add(0, SCREEN_DOWNLOADING, 0, "Pobieranie");
		menu.add(0, SCREEN_SHOULD_INSTALL, 0, "Instalacja");
		menu.add(0, SCREEN_NO_NET, 0, "Brak sieci");
		menu.add(0, SCREEN_DOWNLOAD_ABORT, 0, "Anulowano");
		menu.add(0, DO_RESET, 0, "Reset");
		menu.add(0, SCREEN_NO_IVO, 0, "Brak głosów");
		menu.add(0, SCREEN_AVAILABLE, 0, "Dostępna");
		menu.add(0, FAKE, 0, "Tryb testowy");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case SCREEN_CONNECTING:
			showConnecting();
			break;
		case SCREEN_NO_APP:
			showNoApp();
			break;
		case SCREEN_CURRENT:
			showItsCurrent();
			break;
		case DONT_DOWNLOAD:
			dontInstall();
			break;
		case SCREEN_DOWNLOADING:
			showDownloading();
			break;
		case SCREEN_SHOULD_INSTALL:
			showShouldInstall();
			break;
		case SCREEN_NO_NET:
			showNoNetwork();
			break;
		case SCREEN_DOWNLOAD_ABORT:
			showDownloadAborted();
			break;
		// Forgetting all three IDs makes the next check report DS_NONE; if recreate throws, the
		// activity is closed instead.
		case DO_RESET: {
			storeApkReference(-1l);
			storeJacekReference(-1l);
			storeMajaReference(-1L);

			try {
				recreate();
			} catch (Exception e) {
				finish();
			}
		} break;
		case SCREEN_NO_IVO:
			showNoIvo();
			break;
		case SCREEN_AVAILABLE:
			showAvailable();
			break;
		// Flips the flag DownloadListener keeps, then recreates the activity so the whole check
		// runs again.
		case FAKE: {
			DownloadListener.setFakeMode(this, !DownloadListener.isFakeMode(this));
			recreate();
		} break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void showAvailable() {
		showView(available);
	}

	private void showDownloadAborted() {
		showView(goTo, "Pobieranie aktualizacji zostało anulowane... " + REMEMBER);
	}

	private void showNoNetwork() {
		showView(no_net);
	}

	private void showShouldInstall() {
		Dbg.i("show should down");
		showView(downloaded);
	}

	private void showDownloading() {
		showView(downloading);
	}

	private void showItsCurrent() {
		showView(goTo, "Posiadasz już najnowszą wersję programu");
	}

	private void showNoApp() {
		showView(goTo, "Żadna z obsługiwanych wersji MÓWika nie jest zainstalowana");
	}

	private void showNoIvo() {
		showView(no_ivo);
	}

	private void showConnecting() {
		showView(connecting, "Łączę z serwerem...");
	}

	private void showView(View v) {
		showView(v, null);
	}

	/**
	 * When a message is given, it is written into the target panel's R.id.text child; a panel
	 * without a TextView under that ID silently ignores it. All panels are then hidden and only v
	 * is shown, so a new panel must be added to the hide list to keep exactly one visible.
	 */
	private void showView(View v, String message) {
		if (message != null) {
			View t = v.findViewById(R.id.text);
			if (t != null && t instanceof TextView) {
				TextView text = (TextView) t;
				text.setText(message);
			}
		}

		goTo.setVisibility(View.GONE);
		connecting.setVisibility(View.GONE);
		test.setVisibility(View.GONE);

		no_net.setVisibility(View.GONE);
		downloaded.setVisibility(View.GONE);
		no_ivo.setVisibility(View.GONE);
		available.setVisibility(View.GONE);
		downloading.setVisibility(View.GONE);

		v.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Crash reporting and debug logging are switched on before any view or download work.
		Fabric.with(this, new Crashlytics());
		Dbg.setDebuggable(true);

		setContentView(R.layout.main);

		goTo = findViewById(R.id.goTo);
		connecting = findViewById(R.id.connecting);

		test = findViewById(R.id.test);

		no_net = findViewById(R.id.no_net);
		downloaded = findViewById(R.id.downloaded);
		no_ivo = findViewById(R.id.no_ivo);
		available = findViewById(R.id.available);

		downloading = findViewById(R.id.downloading);

		tryAgain = (Button) findViewById(R.id.tryAgain);
		tryAgain2 = (Button) findViewById(R.id.tryAgain2);
		goShop = (Button) findViewById(R.id.goShop);
		goDemoProPlus = (Button) findViewById(R.id.goDemoProPlus);
		goDemoPro = (Button) findViewById(R.id.goDemoPro);
		goDemoStd = (Button) findViewById(R.id.goDemoStd);
		dontInstall = (Button) findViewById(R.id.dontInstall);
		doInstall = (Button) findViewById(R.id.doInstall);
		dontUpdate = (Button) findViewById(R.id.dontUpdate);
		doUpdate = (Button) findViewById(R.id.doUpdate);

		stopDownload = (Button) findViewById(R.id.stopDownload);

		dontInstall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dontInstall();
			}
		});

		// After the installer is launched and this screen closes, the APK ID is cleared so the
		// next check does not offer the same file again.
		doInstall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				performInstall();
				finish();

				storeApkReference(-1l);
			}
		});

		dontUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dontInstall();
			}
		});

		// The downloading panel is shown before anything is enqueued. The APK URL joins
		// BaseConnection.getServer() with update.path, so updateFound must have run. With
		// ivo1Broken the two extra files are enqueued too, and getDownloadState then waits for all
		// three.
		doUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDownloading();
				downloadUpdate(BaseConnection.getServer() + update.path);
				if (seldelioVersion.ivo1Broken) {
					//user has broken files, get ivs...
					downloadIvoJacek();
					downloadIvoMaja();
				}
			}
		});

		goShop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goWww(SHOP_URL);
			}
		});

		goDemoProPlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goMarket(PKG_PRO_PLUS);
			}
		});

		goDemoPro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goMarket(PKG_PRO);
			}
		});

		goDemoStd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goMarket(PKG_STD);
			}
		});

		// Asks the existing SeldelioVersion for the version file again, while tryAgain2 rebuilds
		// everything through updateState.
		tryAgain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				seldelioVersion.getVersionFile();
			}

		});

		tryAgain2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateState();
			}

		});

		// Cancels, forgets all IDs and re-runs the check; with no stored IDs, a still-pending
		// update leads to the available panel.
		stopDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelDownload();
				storeApkReference(-1l);
				storeJacekReference(-1l);
				storeMajaReference(-1l);
				updateState();
			}

		});

		setup(getIntent());
	}

	/**
	 * Removes the APK download and, with ivo1Broken, both extra downloads in one call. Any
	 * exception is only logged, so stopDownload still clears the stored IDs afterwards.
	 */
	private void cancelDownload() {
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		try {
			dm.remove(getApkReference());
			if (seldelioVersion.ivo1Broken) {
				dm.remove(getJacekReference(), getMajaReference());
			}
		} catch (Exception e) {
			Dbg.e(e);
		}
	}

	public void goWww(String url) {
		// Only http and https URLs reach the browser intent; anything else throws
		// IllegalArgumentException.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			throw new IllegalArgumentException("url has to have proper schema");
		}

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

    public void goMarket(String pkg) {
        // A store details URI for the package, wrapped in a chooser so the user picks which app
        // opens it.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("market://details?id=%s", pkg)));
        startActivity(Intent.createChooser(goToMarket, "Otwórz przez..."));
    }

	/**
	 * Static entry point for callers holding only a Context; FLAG_ACTIVITY_NEW_TASK is needed
	 * because that Context may not be an Activity. The ACTION_DOWNLOAD_COMPLETE action is what
	 * setup logs.
	 */
	public static final void startOnDownloadComplete(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Re-runs setup on the delivered intent, so an activity already open refreshes its panel after
	 * a download event.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setup(intent);
	}

	/**
	 * Whatever the intent, whether a normal launch or a download-complete event, this always ends
	 * in a full updateState.
	 */
	private void setup(Intent intent) {
		Dbg.i("---FIRE: " + intent.getAction());

		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) || (getApkReference() == null)) {
		}

		updateState();
	}

	/**
	 * Every call creates a new SeldelioVersion: onStart shows connecting, onFailed shows no
	 * network, and showItsCurrent and updateFound forward to this activity. Local checks run
	 * before any network request.
	 */
	private void updateState() {
		seldelioVersion = new SeldelioVersion(this, Build.PKG) {

			@Override
			protected void onStart() {
				MainActivity.this.showConnecting();
			}

			@Override
			protected void onFailed() {
				MainActivity.this.showNoNetwork();
			}

			@Override
			protected void showItsCurrent() {
				MainActivity.this.showItsCurrent();
			}

			@Override
			protected void updateFound(Update update) {
				MainActivity.this.updateFound(update);
			}

		};

		Dbg.i("--- DATA FOUND: " + seldelioVersion.toString());

		// Missing installs and admin, editor or demo installs are not updated here; all of them
		// get the no-app panel.
		if (!seldelioVersion.isInstalled() || seldelioVersion.isAdmin() || seldelioVersion.isEdytor() || seldelioVersion.isDemo()) {
			showNoApp();
			return;
		}

		if (seldelioVersion.ivoVersion == SeldelioVersion.IVO_NONE) {
			showNoIvo();
			return;
		}

		Dbg.i("--- SELDELIO FOUND: " + seldelioVersion.toString());
		// Only after both local checks pass does the server request start; its outcome arrives
		// through the callbacks above.
		seldelioVersion.getVersionFile();
	}

	private void doInstall() {
		Dbg.i("Go install " + Uri.parse(destApkUri.toString()).getPath());

	    performInstall();

	}

	/**
	 * Opens whatever destApkUri holds as a package archive. That builder is filled only by
	 * getApkDownloadState, so this works only after a DS_DONE check in this instance.
	 */
	private void performInstall() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(destApkUri.toString()), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void dontInstall() {
		showView(goTo, "Może inny razem... " + REMEMBER);
	}

	private int getApkDownloadState() {
		destApkUri = new StringBuilder();

		return getDownloadState(getApkReference(), destApkUri);
	}

	private int getMajaDownloadState() {
		destMajaUri = new StringBuilder();
		return getDownloadState(getMajaReference(), destMajaUri);
	}


	private int getJacekDownloadState() {
		destJacekUri = new StringBuilder();
		return getDownloadState(getJacekReference(), destJacekUri);
	}

	/**
	 * A null or -1 reference returns DS_NONE with no query. Otherwise paused, pending and running
	 * map to DS_DOWNLOADING, successful to DS_DONE, and failed or unlisted statuses to DS_NONE.
	 * The local URI is appended before the status switch, so callers get it whatever the state; a
	 * null column becomes the text "null".
	 */
	private int getDownloadState(Long reference, StringBuilder destUri) {
		if (reference == null || reference == -1l) {
			return DS_NONE;
		}

		int result = DS_NONE;

		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(reference);
		Cursor cursor = null;
		try {
			cursor = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(q);
			if (cursor == null) {
				Dbg.e("---- cursor == null");
				return DS_NONE;

			} else {
				if (!cursor.moveToFirst()) {
					Dbg.e("---- cursor, no first");
					return DS_NONE;
				}

				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

				destUri.append(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
				Dbg.i("---local uri: " + destUri.toString());

				// The cursor is closed as soon as its values are read; the finally block closes it
				// again and only logs a failure.
				cursor.close();

				switch (status) {

				case DownloadManager.STATUS_PAUSED:
					Dbg.i("-- paused");
					return DS_DOWNLOADING;

				case DownloadManager.STATUS_PENDING:
					Dbg.i("-- pending");
					return DS_DOWNLOADING;

				case DownloadManager.STATUS_RUNNING:
					Dbg.i("-- running");
					return DS_DOWNLOADING;

				case DownloadManager.STATUS_SUCCESSFUL:
					Dbg.i("-- sucess");
					return DS_DONE;

				case DownloadManager.STATUS_FAILED:
					Dbg.i("-- failed");
					return DS_NONE;
				}
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Dbg.e(e);
				}
			}
		}

		return result;
	}

	/**
	 * Enqueues the APK into the public Downloads folder, hidden from the downloads UI. A
	 * millisecond timestamp in the name keeps repeated downloads from clashing. The returned ID is
	 * persisted so later checks and restarts can find this download.
	 */
	protected void downloadUpdate(String url) {
		DownloadManager downloadmanager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		Request request = new Request(uri);
		request.setMimeType("application/vnd.android.package-archive");
		request.setVisibleInDownloadsUi(false);
		request.setTitle("Aktualizacja programu MÓWik");
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "aktualizacja_" + System.currentTimeMillis() + ".apk");
		Long reference = downloadmanager.enqueue(request);

		Dbg.i("----X DOWN: " + reference + "> url=" + url);

		storeApkReference(reference);
	}

	/**
	 * Same pattern as downloadUpdate, with no MIME type set and a name made from
	 * Build.IVO2_TEMP_FILE_MAJA plus a timestamp; its ID goes to the PREFS_ID_MAJA slot.
	 */
	protected void downloadIvoMaja() {
		DownloadManager downloadmanager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse("http://downloads.example/rzeczy/mup//ivona/i2/vox_pl_maja22v");
		Request request = new Request(uri);
		request.setVisibleInDownloadsUi(false);
		request.setTitle("Aktualizacja programu MÓWik (M)");
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Build.IVO2_TEMP_FILE_MAJA + System.currentTimeMillis());
		Long reference = downloadmanager.enqueue(request);

		Dbg.i("----X DOWN: " + reference + "> url=" + uri.toString());

		storeMajaReference(reference);
	}

	/**
	 * Twin of downloadIvoMaja using the Build.IVO2_TEMP_FILE_JACEK prefix and the PREFS_ID_JACEK
	 * slot.
	 */
	protected void downloadIvoJacek() {
		DownloadManager downloadmanager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse("http://downloads.example/rzeczy/mup//ivona/i2/vox_pl_jacek22v");
		Request request = new Request(uri);
		request.setVisibleInDownloadsUi(false);
		request.setTitle("Aktualizacja programu MÓWik (J)");
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Build.IVO2_TEMP_FILE_JACEK + System.currentTimeMillis());
		Long reference = downloadmanager.enqueue(request);

		Dbg.i("----X DOWN: " + reference + "> url=" + uri.toString());

		storeJacekReference(reference);
	}

	/**
	 * commit writes synchronously, so a reset followed at once by recreate or updateState already
	 * reads the new value; -1 marks no download.
	 */
	private void storeApkReference(long reference) {
		getSharedPreferences(DownloadListener.PREFS, MODE_PRIVATE).edit().putLong(DownloadListener.PREFS_ID, reference).commit();
	}

	private void storeMajaReference(long reference) {
		getSharedPreferences(DownloadListener.PREFS, MODE_PRIVATE).edit().putLong(DownloadListener.PREFS_ID_MAJA, reference).commit();
	}

	private void storeJacekReference(long reference) {
		getSharedPreferences(DownloadListener.PREFS, MODE_PRIVATE).edit().putLong(DownloadListener.PREFS_ID_JACEK, reference).commit();
	}

	/**
	 * The -1 marker becomes null, which getDownloadState and cancelDownload treat as no download.
	 */
	public Long getApkReference() {
		long r = getSharedPreferences(DownloadListener.PREFS, MODE_PRIVATE).getLong(DownloadListener.PREFS_ID, -1l);
		return r == -1l ? null : r;
	}

	public Long getMajaReference() {
		long r = getSharedPreferences(DownloadListener.PREFS, MODE_PRIVATE).getLong(DownloadListener.PREFS_ID_MAJA, -1l);
		return r == -1l ? null : r;
	}

	public Long getJacekReference() {
		long r = getSharedPreferences(DownloadListener.PREFS, MODE_PRIVATE).getLong(DownloadListener.PREFS_ID_JACEK, -1l);
		return r == -1l ? null : r;
	}

	/**
	 * Remembers the update, then picks a panel from the combined download state. On DS_DONE the
	 * extra files are moved into place first; an IOException is only logged and the install panel
	 * is still shown.
	 */
	private void updateFound(SeldelioVersion.Update update) {
		this.update = update;

		int state = getDownloadState();

		Dbg.i("down state: " + state);

		switch (state) {
		case DS_DOWNLOADING:
			showDownloading();
			break;

		case DS_DONE: {
			if (seldelioVersion.ivo1Broken) {
				Dbg.i("Updating broken ivo files");
				try {
					setupIvoFiles();
				} catch (IOException e) {
					Dbg.e(e);
				}
			}
			showShouldInstall();
		} break;

		default:
			showAvailable();
			break;
		}
	}

	/**
	 * Moves each extra file from its download location into the resource path, creating the folder
	 * first so the move has a target. A destination that exists with the size Build expects is
	 * left alone. The ID is cleared once either branch succeeds, and each file has its own try, so
	 * one failure does not stop the other.
	 */
	private void setupIvoFiles() throws IOException {
		long t = System.currentTimeMillis();
		File ivoDestFolder = new File(seldelioVersion.getResourcePath(), Build.IVO2_FOLDER);

		File jacekSrc = new File(Uri.parse(destJacekUri.toString()).getPath());
		File majaSrc = new File(Uri.parse(destMajaUri.toString()).getPath());

		ivoDestFolder.mkdirs();

		File jacekDest = new File(seldelioVersion.getResourcePath() + "/Seldelio/ivona/i2/vox_pl_jacek22v");
		File majaDest = new File(seldelioVersion.getResourcePath() + "/Seldelio/ivona/i2/vox_pl_maja22v");

		try {
			if (jacekDest.exists() && jacekDest.length() == Build.IVO2_JACEK_SIZE) {
				Dbg.i("---- jacek file is opresent and OK, skipping update");
			} else {
				moveFile(jacekSrc, jacekDest);
			}

			storeJacekReference(-1l);
		} catch (Exception e) {
			Dbg.e(e);
		}

		try {
			if (majaDest.exists() && majaDest.length() == Build.IVO2_MAJA_SIZE) {
				Dbg.i("---- maja file is opresent and OK, skipping update");
			} else {
				moveFile(majaSrc, majaDest);
			}
			storeMajaReference(-1l);
		} catch (Exception e) {
			Dbg.e(e);
		}
		Dbg.i("--- IVO UPD TIME " + (System.currentTimeMillis() - t) + " ms");
	}

	/**
	 * Renaming is tried first. If it fails, for example across storage volumes, the file is copied
	 * and the source deleted; an IOException from copyFile reaches the caller.
	 */
	private void moveFile(File src, File dest) throws IOException {
		Dbg.i("move file: " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());

		if (!src.renameTo(dest)) {
			Dbg.i("rename failed - copy file...");
			FileUtils.copyFile(src, dest);
			Dbg.i("copy success, delete source");
			src.delete();
		}
	}

	/**
	 * Combines the per-file states and refreshes the dest URI builders as a side effect. With
	 * ivo1Broken, any DS_DOWNLOADING wins; DS_DONE needs all three. For example apk=DONE,
	 * jacek=DONE, maja=DOWNLOADING gives DS_DOWNLOADING, while apk=DONE, jacek=NONE, maja=DONE
	 * gives DS_NONE and so the available panel.
	 */
	private int getDownloadState() {
		int result;

		if (seldelioVersion.ivo1Broken) {
			int sa = getApkDownloadState();
			int sj = getJacekDownloadState();
			int sm = getMajaDownloadState();

			if (sa == DS_DOWNLOADING || sm == DS_DOWNLOADING || sj == DS_DOWNLOADING) {
				result = DS_DOWNLOADING;
				log("some is still dwnlg");
			} else if (sa == DS_DONE && sm == DS_DONE && sj == DS_DONE) {
				result = DS_DONE;
				log("all done");

				// Each file is checked on its own, so one pass clears every stale ID whose file is
				// gone, not just the first; any missing file demotes the result to DS_NONE.
				if (!(new File(Uri.parse(destApkUri.toString()).getPath())).exists()) {
					Dbg.e("------ no file apk " + destApkUri.toString());
					storeApkReference(-1l);
					result = DS_NONE;
				}
				if (!(new File(Uri.parse(destJacekUri.toString()).getPath())).exists()) {
					Dbg.e("------ no file jacek " + destJacekUri.toString());
					storeJacekReference(-1l);
					result = DS_NONE;
				}
				if (!(new File(Uri.parse(destMajaUri.toString()).getPath())).exists()) {
					Dbg.e("------ no file maja " + destMajaUri.toString());
					storeMajaReference(-1l);
					result = DS_NONE;
				}
			} else {
				log("some NONE " + sa + ", " + sj + ", " + sm);
				result = DS_NONE;
			}
		} else {
			// Without the extra files only the APK matters, and a finished download whose file is
			// gone is demoted and forgotten in the same way.
			result = getApkDownloadState();

			if (result == DS_DONE) {
				if (!(new File(Uri.parse(destApkUri.toString()).getPath())).exists()) {
					Dbg.e("------ no file apk " + destApkUri.toString());
					storeApkReference(-1l);
					result = DS_NONE;
				}
			}
		}

		return result;
	}

	private void log(String s) {
		Dbg.i("----  " + s);
	}

}
