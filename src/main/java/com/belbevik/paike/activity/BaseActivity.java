package com.belbevik.paike.activity;

import android.app.Activity;

/**
 * 所有界面的基类
 */
public class BaseActivity extends Activity {
}
