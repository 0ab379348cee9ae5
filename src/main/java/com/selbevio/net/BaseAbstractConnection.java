/*
 * Defines a request's life cycle: its path, how it starts, the pending check and cancel, plus
 * hooks for start, success, failure and finish.
 */
package com.selbevio.net;

public abstract class BaseAbstractConnection
{
	abstract protected String getPath();

	abstract protected void failed(String reason);

	abstract protected void succeed(String content);

	abstract protected void finished();

	abstract protected void started();

	abstract public void start();

	abstract public boolean isPending();

	abstract public void cancel();
}
