/*
 * Empty screen class whose behaviour all comes from BaseActivity.
 */
package com.daldarix.ui.activity;

import android.annotation.SuppressLint;

import com.daldarix.ui.BaseActivity;

@SuppressLint("InflateParams")
public class ActivityActivity extends BaseActivity {
}
