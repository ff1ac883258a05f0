/*
 * Smoke test that starts the app the way the home screen would. It advances the main looper 1.5s
 * so the welcome screen's delayed start fires, opens whatever screen was started, and prints its
 * class and visible text. Nothing is asserted.
 */
package com.daldarix;

import android.app.Activity;

import org.junit.Test;

/**
 * 启动应用：像桌面一样打开启动界面，等欢迎页的 1.5 秒，打印到达的界面和可见文字。
 * mvn -q test -Dtest=StartApp
 */
public class StartApp extends WtbTestBase {

	@Test
	public void start() {
		Activity welcome = launch();
		System.out.println("启动界面: " + welcome.getClass().getName());
		idleFor(1500);
		Activity reached = next(welcome);
		System.out.println("到达界面: " + reached.getClass().getName());
		System.out.println("可见文字: " + texts(reached.getWindow().getDecorView()));
	}
}
