/*
 * Every screen that extends this class calls AuthenticationActivity.checkAccess on each resume,
 * after the framework's own onResume.
 */
package com.service.common.security;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that show the congregation's records: whenever one comes to the front and a
 * PIN is set, the PIN screen (AuthenticationActivity) is shown until the PIN is entered.
 */
public class SecureActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();
		AuthenticationActivity.checkAccess(this);
	}
}
