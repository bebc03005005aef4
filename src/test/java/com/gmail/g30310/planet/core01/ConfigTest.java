package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void screenStarts() {
		TestSupport.device();
		ActivityConfig a = Robolectric.buildActivity(ActivityConfig.class).setup().get();
		TestSupport.idle();
		assertNotNull(a.findViewById(R.id.sendmail_key));
	}
}
