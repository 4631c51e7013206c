/*
 * Opens a generic screen whose layout and header title resource ids arrive as intent extras.
 */
package com.cyroza.gentlemaps.paopao;

import android.os.Bundle;

import com.cyroza.gentlemaps.paopao.ui.BaseActivity;

/**
 * Shows the layout given in SCREEN_LAYOUT under a header titled by SCREEN_TITLE (the about text,
 * the museum QR code).
 */
public class AboutActivity extends BaseActivity {

	public static final String SCREEN_LAYOUT = "SCREEN_LAYOUT";
	public static final String SCREEN_TITLE = "SCREEN_TITLE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no extras, the about layout and the about menu title are used, so a plain intent
		// opens the about page.
		int layout = getIntent().getIntExtra(SCREEN_LAYOUT, R.layout.activity_about);
		int title = getIntent().getIntExtra(SCREEN_TITLE, R.string.menu_about);

		setContentView(layout);
		setActionBar(false, R.layout.header_custom, title);
	}
}
