/*
 * Fetches versions.txt from the server as soon as it is constructed. It then passes the raw text,
 * or the failure message, to the subclass's onSuccess or onError.
 */
package com.selbevio.net;

import com.syrafen.common.Dbg;

public abstract class GetVersions extends BaseConnection
{
	public GetVersions()
	{
		start();
	}


	@Override
	protected final String getPath()
	{
		return getServer() + "/versions.txt";
	}

	@Override protected final void succeed(String content)
	{
		Dbg.i("-- response\n" + content);
		onSuccess(content);
	}

	@Override protected void failed(String reason)
	{
		onError(reason);
	}

	protected abstract void onError(String error);
	protected abstract void onSuccess(String content);
}
