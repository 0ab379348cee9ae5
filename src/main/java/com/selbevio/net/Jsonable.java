/*
 * Serializes objects to and from JSON with Gson and copies exposed fields between instances.
 * fromJSON parses into the requested class, then calls sort on the result, a hook a subclass can
 * override to adjust the object after parsing. copy chains toJSON and fromJSON to convert one
 * class into another by matching field names.
 */
package com.selbevio.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class Jsonable
{
	protected static final Gson gson = new GsonBuilder()
			.create();

	protected static final Gson gson_pretty = new GsonBuilder()
			.setPrettyPrinting()
			.create();


	public JSONObject toJSONObject()
	{
		try
		{
			return new JSONObject(gson.toJson(this));
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A static switch, so it changes the output of toJSON for every instance.
	 */
	protected static boolean PRETTY = false;
	
	public static void setPretty(boolean p)
	{
		PRETTY = p;
	}
	
	public String toJSON()
	{
		if(PRETTY)
			return gson_pretty.toJson(this);
		else
			return gson.toJson(this);
	}

	@SuppressWarnings("unchecked") protected <T> T sort()
	{
		return (T) this;
	}

	@SuppressWarnings("unchecked") public static <T> T fromJSON(String json, Class<T> theclass)
	{
		Jsonable j;
		
		try
		{
			// The cast requires theclass to extend Jsonable; any other class throws
			// ClassCastException.
			j = (Jsonable) gson.fromJson(json, theclass);
		}
		catch(JsonSyntaxException jse)
		{
			throw new RuntimeException(jse);
		}

		return (T) j.sort();
	}

	public static <T> T fromJSON(JSONObject jo, Class<T> theclass)
	{
		return fromJSON(jo.toString(), theclass);
	}

	public <T> T copy(Class<T> theclass)
	{
		return fromJSON(this.toJSON(), theclass);
	}

	public <T> void assign(Object obj)
	{
		try
		{
			// Only fields declared on obj's own class are copied, not inherited ones. Each copied
			// field must also belong to this object's class, otherwise set throws and the error is
			// wrapped below.
			for (Field f : obj.getClass().getDeclaredFields())
			{
				boolean expose = false;

				Annotation annotations[] = f.getDeclaredAnnotations();

				for (Annotation annotation : annotations)
				{
					if (annotation.annotationType().getName().equals(Expose.class.getName()))
					{
						expose = true;
						break;
					}
				}

				if (expose)
				{
					f.setAccessible(true);
					f.set(this, f.get(obj));
					f.setAccessible(false);
				}
			}

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
