/*
 * Logs the action of each broadcast it receives, labelled as an app install, and does nothing
 * else.
 */
package com.seldelio.upd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrafen.common.Dbg;

public class PkgInstallListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Dbg.i("--- app installed " + intent.getAction());
	}

}
