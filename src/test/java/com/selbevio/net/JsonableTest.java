/*
 * Pins Jsonable's JSON behaviour through a BaseResponse subclass. Parsing fills the inherited
 * error code and message. toJSON writes the subclass fields before the inherited ones. copy
 * reproduces the whole object, while assign carries over only part of it.
 */
package com.selbevio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.annotations.Expose;

import org.json.JSONObject;
import org.junit.Test;

public class JsonableTest {

	static class Answer extends BaseResponse {
		@Expose String name;
		int count;
	}

	@Test
	public void jsonRoundTripCopyAndAssign() throws Exception {
		Answer a = Jsonable.fromJSON("{\"error\":-2,\"message\":\"zły\",\"name\":\"x\",\"count\":3}", Answer.class);
		assertEquals(-2, a.getErrorCode());
		assertTrue(a.isError());
		assertFalse(a.isAnswer());
		assertEquals("zły", a.getErrorMessage());

		// The expected string fixes the field order: name and count first, then error and message.
		assertEquals("{\"name\":\"x\",\"count\":3,\"error\":-2,\"message\":\"zły\"}", a.toJSON());
		// setPretty is static state, so it is set back to false before the remaining asserts and
		// any other test.
		Jsonable.setPretty(true);
		assertTrue(a.toJSON().contains("\n  \"name\": \"x\""));
		Jsonable.setPretty(false);
		assertEquals(3, a.toJSONObject().getInt("count"));
		assertEquals("x", Jsonable.fromJSON(new JSONObject("{\"name\":\"x\"}"), Answer.class).name);
		assertEquals(a.toJSON(), a.copy(Answer.class).toJSON());

		Answer b = new Answer();
		// assign carries over name, which is marked @Expose, but leaves count and the error
		// message at their defaults.
		b.assign(a);
		assertEquals("x", b.name);
		assertEquals(0, b.count);
		assertNull(b.getErrorMessage());
	}
}
