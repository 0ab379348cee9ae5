/*
 * Reads an installed package's label and version code, and which voice data version sits on
 * storage, then checks the server's update list for a matching newer build. The constructor
 * gathers this local data. getVersionFile later fetches the list, parseUpdateFile fills updates,
 * and checkIfHasUpdate scans those updates against getName, ivoVersion and version. Results reach
 * the subclass only through onStart, onFailed, updateFound or showItsCurrent.
 */
package com.selbevio.seldelio.upd.dev;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.syrafen.common.Build;
import com.syrafen.common.Dbg;
import com.selbevio.net.GetVersions;
import com.seldelio.upd.DownloadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class SeldelioVersion
{
	/**
	 * ivoVersion stays IVO_NONE when no resource storage is found or no known voice file exists on
	 * it.
	 */
	public static final int IVO_NONE = 0;
	public static final int IVO_V1 = 1;
	public static final int IVO_V2 = 2;

	public String label;
	public String pkg;
	public int version;
	public String debug;
	public int ivoVersion = IVO_NONE;
	public boolean ivo1Broken = false;
	boolean installed;
	List<Update> updates = new ArrayList<>();
	/**
	 * Read in the constructor; in fake mode checkIfHasUpdate skips the version comparison.
	 */
	boolean fake;

	public 	SeldelioVersion(Context context, String pkg)
	{
		fake = DownloadListener.isFakeMode(context);

		getVersion(context, pkg);
	}

	private void getVersion(Context context, String pkg)
	{
		StringBuilder all = new StringBuilder();

		try
		{
			// An unknown package throws here, which leaves label and version unset, installed
			// false and debug empty.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
			PackageInfo pi = context.getPackageManager().getPackageInfo(ai.packageName, PackageManager.GET_META_DATA);

			label = context.getPackageManager().getApplicationLabel(ai).toString();
			this.pkg = ai.packageName;
			version = pi.versionCode;

			all.append("className:").append(ai.className).append('\n');
			all.append("name:").append(ai.name).append('\n');
			all.append("dataDir:").append(ai.dataDir).append('\n');
			all.append("packageName:").append(ai.packageName).append('\n');
			all.append("label:").append(context.getPackageManager().getApplicationLabel(ai)).append('\n');

			all.append("pInfo.versionCode:").append(pi.versionCode).append('\n');
			all.append(" pInfo.versionName:").append(pi.versionName).append('\n');

			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setPackage(this.pkg);
			List<ResolveInfo> rti = context.getPackageManager().queryIntentActivities(intent, 0);

			for (ResolveInfo ri : rti)
			{
				// Each launcher activity label is appended, so words such as "pro" or "maja" in an
				// activity name also count in the label checks below.
				label += " " + ri.loadLabel(context.getPackageManager()).toString();

				all.append("resolve:").append(ri.loadLabel(context.getPackageManager()).toString()).append('\n');
			}

			File ma2;

			ivoVersion = IVO_NONE;

			if (findStoragePath())
			{
				// Version 2 is checked first, so a device holding both sets of files reports
				// IVO_V2.
				ma2 = new File(resourcePath + "/Seldelio/ivona/i2/vox_pl_maja22v");
				Dbg.i("test ivo 2: " + ma2.getAbsolutePath());
				if (ma2.exists())
				{
					ivoVersion = IVO_V2;
				}
				else
				{
					File ma = new File(resourcePath + Build.IVO1FILE_MAJA);
					File ja = new File(resourcePath + Build.IVO1FILE_JACEK);
					Dbg.i("test ivo 1: " + ma.getAbsolutePath());
					if (ma.exists())
					{
						ivoVersion = IVO_V1;
						// A size differing from its Build constant marks the data broken; a
						// missing jacek file has length 0 and so also counts as broken.
						ivo1Broken = ma.length() != Build.IVO1_MAJA_SIZE || ja.length() != Build.IVO1_JACEK_SIZE;
					}
				}
			}

			Dbg.i("ivo result: " + ivoVersion + ", broken1: " + ivo1Broken);
			Dbg.i(all.toString());
			installed = true;
		}
		catch (Exception e)
		{
			Dbg.e(e);
		}

		debug = all.toString();
	}

	public class Update
	{
		String name;
		int ivoVersion;
		int version;
		String path;

		@Override public String toString()
		{
			return "name:" + name + ", ivo:" + ivoVersion + ", version:" + version + ", path:" + path;
		}
	}

	/**
	 * The GetVersions constructor starts the request itself, so creating it is enough; its
	 * callbacks map to onStart, onFailed and parseUpdateFile.
	 */
	public void getVersionFile()
	{
		new GetVersions()
		{
			@Override
			protected void started()
			{
				onStart();
			}

			@Override protected void onError(String s)
			{
				onFailed();
			}

			@Override protected void onSuccess(String s)
			{
				parseUpdateFile(s);
			}

			@Override protected void finished()
			{
			}
		};
	}

	protected void parseUpdateFile(String data)
	{
		try
		{
			String line;

			BufferedReader bufreader = new BufferedReader(new StringReader(data));

			// The first line must be exactly "updatefile". Any other reply, including an empty one
			// where readLine returns null, is treated as no update.
			if (!"updatefile".equals(bufreader.readLine()))
			{
				showItsCurrent();
				return;
			}

			while ((line = bufreader.readLine()) != null)
			{
				Dbg.i("LINE: " + line);
				parseLine(line);
			}

			checkIfHasUpdate();
		}
		catch (IOException ioe)
		{
			Dbg.e(ioe);
			showItsCurrent();
		}
	}

	protected abstract void showItsCurrent();
	protected abstract void updateFound(Update up);
	protected abstract void onFailed();
	protected abstract void onStart();

	private void checkIfHasUpdate()
	{
		// Broken version-1 data is treated as version 2, so only version-2 entries match and the
		// version check below is passed even at the same version.
		if (ivo1Broken)
		{
			Dbg.i("--- Found broken ivo 1 - updating to ivo 2");
			ivoVersion = IVO_V2;
		}

		// The first entry that passes every check wins, so the order of entries in the file
		// decides between several matches.
		for (Update u : updates)
		{
			Dbg.i("UPD: " + u.toString());

			if (!u.name.equals(getName()))
			{
				Dbg.i("no match1: " + u.name + " | " + getName());
				continue;
			}

			if (u.ivoVersion != ivoVersion)
			{
				Dbg.i("no match2: " + u.ivoVersion + " | " + ivoVersion);
				continue;
			}

			if (!fake)
			{
				Dbg.i("NO fake mode!");
				// An entry must be strictly newer: with 15 installed, a listed 15 is skipped and a
				// listed 16 matches.
				if (u.version <= version && !ivo1Broken)
				{
					Dbg.i("no match3: " + u.version + " | " + version);
					continue;
				}
			}
			else
			{
				Dbg.i("fake mode!");
			}

			Dbg.i("match found!:" + u.toString());
			updateFound(u);
			return;
		}

		Dbg.i("no update foun!");
		showItsCurrent();
	}

	private void parseLine(String line)
	{
		// Expects name;ivo;version;path, so "pro_maja;2;16;x" gives ivo 2 and version 16. split
		// drops trailing empty fields, so "a;1;2;" yields three parts and the line is skipped.
		String parts[] = line.split(";");

		if (parts == null || parts.length != 4)
		{
			Dbg.e("Invalid update file line format");
			return;
		}

		Update u = new Update();

		u.name = parts[0].trim();
		u.ivoVersion = Integer.parseInt(parts[1]);
		u.version = Integer.parseInt(parts[2]);
		u.path = parts[3];

		updates.add(u);
	}

	/**
	 * Set as a side effect of testStorage, and null when no storage holds the package file.
	 */
	private String resourcePath;

	// Looks for the resource package on external storage first, then on every mount point.
	private boolean findStoragePath()
	{
		File f = Environment.getExternalStorageDirectory();

		if (testStorage(f.getAbsolutePath()))
		{
			Dbg.i("GOOD STORAGE (ext): " + f.getAbsolutePath());
		}
		else
		{
			BufferedReader bufreader = null;
			try
			{
				bufreader = new BufferedReader(new FileReader("/proc/mounts"));
				String line;
				while ((line = bufreader.readLine()) != null)
				{
					// Fields in a /proc/mounts line are separated by whitespace, and the second
					// field is the mount point.
					line = line.split("\\s")[1];

					Dbg.d("folder to try: " + line);

					if (testStorage(line))
					{
						Dbg.i("Storage found!");
						Dbg.i("GOOD STORAGE: " + line);
						bufreader.close();
						return true;
					}
					Dbg.i("BAD STORAGE: " + line);
				}
			}
			catch (Exception e)
			{
				Dbg.e(e);
			}
			finally
			{
				try
				{
					if (bufreader != null)
						bufreader.close();
				}
				catch (Exception e)
				{
					Dbg.e(e);
				}
			}

			resourcePath = null;
			return false;
		}
		return true;
	}

	public String getResourcePath()
	{
		return resourcePath;
	}

	private boolean testStorage(String line)
	{
		// A storage root counts only if this base package file exists under it and can be read.
		File file = new File(line, "Seldelio/Pakiety/Podstawowy.mpkg");
		boolean ok;

		Dbg.i("exists   " + file.exists());
		Dbg.i("can read " + file.canRead());

		if (file.exists() && file.canRead())
		{
			Dbg.e("File " + file.getAbsolutePath() + " seems to be ok");
			resourcePath = line;
			ok = true;
		}
		else
		{
			Dbg.d("File " + file.getAbsolutePath() + " NOT FOUND");
			ok = false;
		}

		return ok;
	}

	@Override
	public String toString()
	{
		if (StringUtils.isBlank(pkg))
			return "NONE";

		StringBuilder sb = new StringBuilder();

		sb.append("\ninstalled: ").append(installed);
		sb.append("\nlabel: ").append(label);
		sb.append("\nversion: ").append(version);
		sb.append("\npro: ").append(isPro());
		sb.append("\nplus: ").append(isPlus());
		sb.append("\njacek: ").append(isJacek());
		sb.append("\nmaja: ").append(isMaja());
		sb.append("\nedytor: ").append(isEdytor());
		sb.append("\nadmin: ").append(isAdmin());
		sb.append("\ndemo: ").append(isDemo());
		sb.append("\nesourcePath: ").append(resourcePath);
		sb.append("\nivoVersion: ").append(ivoVersion);
		sb.append("\n\ndebug:       ").append(debug);

		return sb.toString();
	}

	public String getName()
	{
		String name = "";

		// "pro+" also contains "pro", so the plus test must come first: label "Pro+ Maja" gives
		// "pro_plus_maja", and a label with neither pro nor maja gives "std_jacek".
		if (isPlus())
			name = "pro_plus_";
		else if (isPro())
			name = "pro_";
		else
			name = "std_";

		if (isMaja())
			name += "maja";
		else
			name += "jacek";

		return name;
	}

	boolean isPro()
	{
		return (label.toLowerCase().contains("pro"));
	}

	boolean isPlus()
	{
		return (label.toLowerCase().contains("pro+"));
	}

	boolean isJacek()
	{
		return (label.toLowerCase().contains("jacek"));
	}

	boolean isMaja()
	{
		return (label.toLowerCase().contains("maja"));
	}

	boolean isDemo()
	{
		return (label.toLowerCase().contains("demo"));
	}

	boolean isEdytor()
	{
		return (label.toLowerCase().contains("edytor"));
	}

	boolean isAdmin()
	{
		// Unlike the other checks, this one is case-sensitive and matches only uppercase "AD".
		return (label.contains("AD"));
	}

	public boolean isInstalled()
	{
		return installed;
	}
}
