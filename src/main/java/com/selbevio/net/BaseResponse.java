/*
 * Holds the error code and message shared by server replies: zero means success, and a negative
 * code means the reply is not a real answer.
 */
package com.selbevio.net;

import com.google.gson.annotations.Expose;

public class BaseResponse extends Jsonable
{
	@Expose
	private int error = 0;
	@Expose
	private String message;
	
	public int getErrorCode()
	{
		return error;
	}
	
	public boolean isError()
	{
		return error != 0;
	}

	public boolean isAnswer()
	{
		return error >= 0;
	}
	
	public String getErrorMessage()
	{
		return message;
	}
}
