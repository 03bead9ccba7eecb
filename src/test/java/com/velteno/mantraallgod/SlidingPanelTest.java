/*
 * Inflates the example layout and reads each SlidingPanel's private animationDuration by
 * reflection. The panel given a duration in the layout must use it (500), and the other must fall
 * back to 300.
 */
package com.velteno.mantraallgod;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

	@Test
	public void exampleLayoutInflatesPanelsWithAndWithoutDuration() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A null parent inflates the layout standalone, with no container to attach it to.
		View root = LayoutInflater.from(activity).inflate(R.layout.sliding_panel_example, null);
		SlidingPanel timed = root.findViewById(R.id.sliding_panel_timed);
		SlidingPanel plain = root.findViewById(R.id.sliding_panel);
		assertEquals(500, (int) ReflectionHelpers.getField(timed, "animationDuration"));
		assertEquals(300, (int) ReflectionHelpers.getField(plain, "animationDuration"));
	}
}
