/*
 * Turns the autocomplete text field into a phone-number entry that suggests device contacts as the
 * user types and can open the system contact picker. The constructor calls setupContactAdapter,
 * which wires a cursor adapter whose filter runs queryContacts for each typed constraint and which
 * turns a chosen row into its number. The search button is attached only when that setup returns
 * true. launchContactPicker starts the picker for a result that the hosting activity receives.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FilterQueryProvider;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import lib.common.util.ErrorHandler;

import com.service.common.CommonHelper;

public class PhoneContactAutoComplete extends EditTextAutoComplete {
  private SimpleCursorAdapter contactAdapter;
  private Activity activity;
  /**
   * Added to 30005 to form the picker's request code, so a value of 2 gives 30007.
   */
  public int pickRequestOffset = 0;

  public PhoneContactAutoComplete(Activity context, AttributeSet attrs) {
    super(context, attrs);
    this.activity = context;
    if (setupContactAdapter())
      setOnClickSearchListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          launchContactPicker();
        }
      });
  }

  public static Intent getIntentPickPhone() {
    Intent intentPick = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
    return intentPick;
  }

  private boolean setupContactAdapter() {
    editText.setInputType(InputType.TYPE_CLASS_PHONE);
    // Without contact permission, API 23 and later still return true, so the search button stays
    // but no suggestions are attached. Older versions disable search instead.
    if (CommonHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
      contactAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
          new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);

      contactAdapter.setFilterQueryProvider(new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
          return queryContacts(constraint);
        }
      });

      contactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
        @Override
        public CharSequence convertToString(Cursor cursor) {
          return cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
        }
      });

      setAdapter(contactAdapter);
    } else if (Build.VERSION.SDK_INT < 23) {
      disableSearch();
      return false;
    }
    return true;
  }

  private Cursor queryContacts(CharSequence constraint) {
    StringBuilder selection = new StringBuilder();
    selection.append(Phone.NUMBER).append(" GLOB ?").append(" OR UPPER(").append(Phone.DISPLAY_NAME)
        .append(") GLOB ?");
    // The number is matched as a prefix and the upper-cased name anywhere within it, so typing
    // "an" gives the patterns "AN*" and "*AN*".
    String query = constraint.toString().toUpperCase();
    String[] selectionArgs = { query + "*", "*" + query + "*" };
    String[] projection = new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };
    return context.getContentResolver().query(Phone.CONTENT_URI, projection, selection.toString(), selectionArgs, null);
  }

  public boolean launchContactPicker() {
    boolean success = true;
    try {
      activity.startActivityForResult(getIntentPickPhone(), pickRequestOffset + 30005);
    } catch (Exception ex) {
      success = false;
      ErrorHandler.handleError(ex, activity);
    }
    return success;
  }
}
