/*
 * Shows the static about_us layout as a plain activity screen.
 */
package com.belbevik.paike.activity;

import android.os.Bundle;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
	}
}
