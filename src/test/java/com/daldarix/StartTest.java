/*
 * Checks launcher routing across two launches within one test: the first must route to
 * SplashActivity and the second to LoginActivity. The second result depends on state left behind
 * by the first launch.
 */
package com.daldarix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.daldarix.ui.login.LoginActivity;
import com.daldarix.ui.start.SplashActivity;

import org.junit.Test;

public class StartTest extends WtbTestBase {

	/** 首次打开进引导页，之后未登录时进登录页 */
	@Test
	public void launcherRoutesFirstOpenToSplashThenToLogin() {
		Activity welcome = launch();
		idleFor(1500);
		// nextName only reads the queued intent; it does not start the next screen.
		assertEquals(SplashActivity.class.getName(), nextName(welcome));

		welcome = launch();
		idleFor(1500);
		assertEquals(LoginActivity.class.getName(), nextName(welcome));
	}
}
