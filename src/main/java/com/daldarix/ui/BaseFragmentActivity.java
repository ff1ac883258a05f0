/*
 * Base for fragment-hosting screens; each subclass gets its own Gson.
 */
package com.daldarix.ui;

import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;

/**
 * 含Fragment界面的基类
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected Gson gson = new Gson();
}
