/*
 * Locks the app behind a PIN. checkAccess, which screens call as they come to the front, starts
 * this activity while a PIN hash is stored and either the process is still locked or a first entry
 * is required. The right PIN sets the process-wide unlocked flag, clears needFirstPin and finishes
 * the activity. A wrong PIN empties the field, and Back finishes the activities behind this one as
 * well. PINs are compared only as hashes from hashPin.
 */
package com.service.common.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.R;

import lib.common.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The PIN screen. The PIN is kept as a salted hash in the PIN preferences (keys "password",
 * "salt"; CommonApplication copies them from the security table after a restore and sets
 * "needFirstPin"). The password preferences hold the data-reset password the same way.
 * Once the PIN is entered the app stays unlocked until its process ends.
 */
public class AuthenticationActivity extends AppCompatActivity {
	private static final String PIN_PREFERENCES = "com_security_pin";
	private static final String PASSWORD_PREFERENCES = "com_security_password";

	/**
	 * Static, so it lasts as long as the process and is shared by every activity; a new process
	 * starts locked.
	 */
	private static boolean unlocked = false;

	private EditText pinInput;
	private TextView messageView;

	public static SharedPreferences getPinPreferences(Context context) {
		return context.getSharedPreferences(PIN_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPasswordPreferences(Context context) {
		return context.getSharedPreferences(PASSWORD_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Shows the PIN screen over the activity when a PIN is set and the app is locked, or when a
	 * restored PIN must be entered first ("needFirstPin").
	 */
	public static void checkAccess(Activity activity) {
		// The PIN screen itself never starts another PIN screen.
		if (activity instanceof AuthenticationActivity) {
			return;
		}
		SharedPreferences prefs = getPinPreferences(activity);
		// For example, with a stored hash and unlocked already true, the screen appears only while
		// needFirstPin is true. With no stored hash it never appears.
		if (!StringUtils.isEmpty(prefs.getString("password", null))
				&& (!unlocked || prefs.getBoolean("needFirstPin", false))) {
			// An instance already started (e.g. by the check after a restore) is brought back
			// instead of stacking a second one.
			activity.startActivity(new Intent(activity, AuthenticationActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}

	/**
	 * The stored form of a PIN: SHA-256 of salt and PIN, in hexadecimal.
	 */
	public static String hashPin(String pin, String salt) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// With an empty or null salt the PIN is hashed on its own; otherwise the salt and the
			// PIN are joined and encoded as UTF-8 before hashing.
			byte[] hash = digest.digest((StringUtils.isEmpty(salt) ? pin : salt + pin).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Each byte gives two lowercase hex digits, so the result is always 64 characters;
				// a byte of -1 gives ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_activity_authentication);
		messageView = findViewById(R.id.com_auth_message);
		pinInput = findViewById(R.id.com_auth_pin);
		findViewById(R.id.com_auth_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPin();
			}
		});
		pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkPin();
					return true;
				}
				return false;
			}
		});
	}

	private void checkPin() {
		SharedPreferences prefs = getPinPreferences(this);
		String pin = pinInput.getText().toString();
		// An empty entry is refused without hashing; if no hash is stored, equals compares with
		// null and fails.
		if (pin.length() > 0 && hashPin(pin, prefs.getString("salt", "")).equals(prefs.getString("password", null))) {
			unlocked = true;
			// Cleared so that later calls to checkAccess depend only on unlocked.
			prefs.edit().putBoolean("needFirstPin", false).apply();
			setResult(RESULT_OK);
			finish();
		} else {
			messageView.setText(R.string.com_security_pin_incorrect);
			// The field is emptied so the next attempt starts blank.
			pinInput.setText("");
		}
	}

	/**
	 * Leaving the PIN screen without the PIN closes the app's screens behind it too.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finishAffinity();
	}
}
