package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FilterQueryProvider;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import lib.common.util.ErrorHandler;

import com.service.common.CommonHelper;

/**
 * E-mail field that suggests contacts whose address starts with, or whose name contains, the typed
 * text, and can open the system e-mail picker.
 */
public class ContactAutoComplete extends EditTextAutoComplete {
  private SimpleCursorAdapter contactAdapter;
  private Activity activity;
  /**
   * The picker request code is 30003 plus this offset.
   */
  public int pickRequestOffset = 0;

  public ContactAutoComplete(Activity context, AttributeSet attrs) {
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

  private boolean setupContactAdapter() {
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    if (CommonHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
      contactAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
          new String[] { Email.DISPLAY_NAME, Email.ADDRESS }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);

      contactAdapter.setFilterQueryProvider(new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
          return queryContacts(constraint);
        }
      });

      contactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
        @Override
        public CharSequence convertToString(Cursor cursor) {
          // Picking a suggestion puts the address into the field, not the name.
          return cursor.getString(cursor.getColumnIndex(Email.ADDRESS));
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
    String query = constraint == null ? "" : constraint.toString().toUpperCase();
    String selection = "UPPER(" + Email.ADDRESS + ") GLOB ? OR UPPER(" + Email.DISPLAY_NAME + ") GLOB ?";
    String[] selectionArgs = { query + "*", "*" + query + "*" };
    String[] projection = new String[] { Email._ID, Email.DISPLAY_NAME, Email.ADDRESS };
    return context.getContentResolver().query(Email.CONTENT_URI, projection, selection, selectionArgs, null);
  }

  public boolean launchContactPicker() {
    boolean success = true;
    try {
      activity.startActivityForResult(new Intent(Intent.ACTION_PICK, Email.CONTENT_URI), pickRequestOffset + 30003);
    } catch (Exception ex) {
      success = false;
      ErrorHandler.handleError(ex, activity);
    }
    return success;
  }
}
