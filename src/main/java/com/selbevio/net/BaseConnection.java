/*
 * Runs HTTP requests through one shared async client and routes the client's callbacks into the
 * subclass hooks. start, post and delete each first stamp the start time and set pending, then
 * send the path from getPath with the single handler rhand. That handler drops callbacks that
 * arrive after cancel or after an earlier result. It turns success into succeed and network errors
 * into failed with a user message, and always calls finished.
 */
package com.selbevio.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.syrafen.common.Build;
import com.syrafen.common.Dbg;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.entity.StringEntity;

public abstract class BaseConnection extends BaseAbstractConnection
{
	/**
	 * Static, so every connection shares one client and its default headers.
	 */
	protected static AsyncHttpClient client;
	public static final String MTJS = "application/json;charset=utf-8";

	protected File file;
	
	static
	{
		// The instance initializer adds the Accept header once, when the class loads.
		client = new AsyncHttpClient()
		{
			{
				addHeader("Accept", "application/json");
			}
		};		
	}
	
	/**
	 * Null becomes an empty string, so callers can encode optional values without null checks.
	 */
	protected String encode(String str)
	{
		if (str == null)
			return "";

		return Uri.encode(str);
	}

	ProgressDialog pd;

	protected void showProgress(Context context)
	{
		pd = new ProgressDialog(context);
		pd.setTitle("Prosz\u0119 czeka\u0107...");
		pd.show();
	}

	protected void hideProgress()
	{
		if (pd != null)
		{
			pd.dismiss();
			pd = null;
		}
	}

	public static String getServer()
	{
		// A "seldelio.server" system property, when set, overrides Build.SERVER.
		return System.getProperty("seldelio.server", Build.SERVER);
	}

	/**
	 * Volatile because cancel and the client callbacks may touch it from different threads. It is
	 * true from beforeStart until the first result or cancel.
	 */
	protected volatile boolean pending;

	RequestParams params;

	protected void setFile(File f)
	{
		file = f;
	}

	File file2;
	
	protected void setFile2(File f)
	{
		file2 = f;
	}
	
	boolean force_post = false;
	
	public void forcePost()
	{
		force_post = true;
	}

	AsyncHttpResponseHandler rhand = new AsyncHttpResponseHandler()
	{

		@Override public void onSuccess(String content)
		{
			// A cleared flag means the request was cancelled or already answered, so this result
			// is dropped.
			if (!pending)
			{
				Dbg.d("succ but canc");
				return;
			}
			pending = false;

			try
			{
				// Logs at most 1023 characters followed by "(...)", so a 5000-character body is
				// cut.
				Dbg.d(content.length() > 1024 ? content.substring(0, 1024 - 1) + "(...)" : content);

				// Elapsed nanoseconds divided by 1,000,000 give milliseconds: 2,500,000 ns prints
				// 2.50 ms.
				Dbg.i(String.format("TIME: %.02f ms - %s", (System.nanoTime() - startTime) / 1000000d, getPath()));
				succeed(content);
			}
			catch (Exception e)
			{
				// Any exception thrown inside succeed, such as a parse error, is reported through
				// failed with a fixed server-error message.
				Dbg.e(e);
				failed("B\u0142\u0105d serwera");
			}
		}

		@Override public void onFailure(Throwable e, String content)
		{
			if (!pending)
			{
				Dbg.d("failure, but canc");
				return;
			}
			pending = false;
			Dbg.d("Failure");
			Dbg.d("msg: " + e.getMessage());
			Dbg.d("class: " + e.getClass().getName());
			// These three exception types are subclasses of IOException, so they must be tested
			// before the general IOException branch or they would never be reached.
			if (e instanceof UnknownHostException)
			{
				failed("Nie odnaleziono serwera. Sprawd\u017a po\u0142\u0105czenie z internetem i spr\u00F3buj ponownie.");
				Dbg.d(" -- UnknownHostException");
			}
			else if (e instanceof SocketException)
			{
				failed("Nie uda\u0142o si\u0119 po\u0142\u0105czy\u0107 z serwerem.");
				Dbg.d(" -- SocketException");
			}
			else if (e instanceof SocketTimeoutException)
			{
				Dbg.d(" -- SocketTimeoutException");
				failed("Serwer zbyt d\u0142ugo nie odpowiada\u0142.");
			}
			else if (e instanceof IOException)
			{
				failed("B\u0142\u0105d I/O..." + content);
				Dbg.d(" -- IOException");
			}
			else
			{
				failed("Wyst\u0105pi\u0142 nieznany b\u0142\u0105d. Problem zostanie zg\u0142oszony obs\u0142udze jak tylko b\u0119dzie to mo\u017cliwe.");
				Dbg.d(" -- ???");
			}
		}

		@Override public void onFinish()
		{
			// Runs even after cancel, so work placed in finished still happens once per request.
			super.onFinish();
			Dbg.d("finish");
			finished();
		}

		@Override public void onStart()
		{
			Dbg.d("Start");
			super.onStart();
			started();
		}
	};
	
	public void setRequestParams(RequestParams params)
	{
		this.params = params;
	}

	public void post()
	{
		beforeStart();
		Dbg.i("POST " + getPath());
		// Sends only the path, with no params or body.
		client.post(getPath(), rhand);
	}

	public void post(String str)
	{
		Dbg.i("POST " + getPath() + ", body:" + str);
		if (str == null)
			str = "";

		beforeStart();

		try
		{
			// Sends str as a UTF-8 JSON body with the MTJS content type; a null body was already
			// replaced by "".
			client.post(null, getPath(), new StringEntity(str, "UTF8"), MTJS, rhand);
		}
		catch (UnsupportedEncodingException e)
		{
			// An encoding failure is only logged: no request is made, so no handler callback
			// follows and pending stays set.
			Dbg.e(e);
		}
	}

	public void delete()
	{
		beforeStart();
		Dbg.i("DELETE " + getPath());
		client.delete(getPath(), rhand);
	}

	public void start()
	{
		beforeStart();

		// GET is used only when no file is attached and forcePost was not called; setting file2
		// alone does not switch to POST.
		if(!force_post && file == null)
		{
			Dbg.i("GET " + getPath());
			client.get(getPath(), rhand);
		}
		else
		{
			Dbg.i("POST " + getPath());
			
			// Params set by the caller are reused, so the file parts are added alongside them.
			if(params == null)
				params = new RequestParams();

			if(file != null)
			{
				try
				{
					params.put("file", file);
				}
				catch(FileNotFoundException fnfe)
				{
					// A missing file is logged and left out, and the POST still goes ahead.
					Dbg.e(fnfe);
				}
			}

			if (file2 != null)
			{
				try
				{
					params.put("file2", file2);
				}
				catch (FileNotFoundException fnfe)
				{
					Dbg.e(fnfe);
				}
			}
			
			client.post(getPath(), params, rhand);
		}
	}

	long startTime;

	private void beforeStart()
	{
		startTime = System.nanoTime();
		pending = true;
	}

	@Override protected void failed(String reason)
	{

	}

	@Override protected void succeed(String content)
	{

	}

	@Override protected void finished()
	{

	}

	@Override protected void started()
	{

	}

	@Override public boolean isPending()
	{
		return pending;
	}

	@Override public void cancel()
	{
		// Only clears the flag: the request keeps running, and its later success or failure
		// callbacks are ignored.
		pending = false;
	}

}
