package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void gameBegins() {
		TestSupport.device();
		GameView view = TestSupport.startGame().get().GetView();
		TestSupport.respond(view, "[]\n=Toast\nText=\"hello\"\n");
		String log = TestSupport.engineLog();
		System.out.println(log);
		assertTrue(log.contains("#create,init/game01.ini"));
	}
}
