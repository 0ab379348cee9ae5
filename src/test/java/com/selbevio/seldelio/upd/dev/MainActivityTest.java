package com.selbevio.seldelio.upd.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selbevio.seldelio.upd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void noSupportedAppShowsGoTo() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

		View goTo = a.findViewById(R.id.goTo);
		assertEquals(View.VISIBLE, goTo.getVisibility());
		String text = ((TextView) goTo.findViewById(R.id.text)).getText().toString();
		assertTrue(text, text.startsWith("Żadna z obsługiwanych wersji"));
	}
}
