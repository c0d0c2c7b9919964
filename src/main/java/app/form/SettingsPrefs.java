/*
 * Adds click handlers and summaries for size and text settings on top of PreferenceBase. Each
 * handler reads the stored string from the default shared preferences and opens an input dialog.
 * On OK it saves the entered string under the preference key and updates the summary. For sizes, a
 * blank value or "0" means automatic size and shows its own caption. The size dialog pairs a text
 * field with a checkbox for that mode.
 */
package app.form;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;

import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.reports.R;

public class SettingsPrefs extends PreferenceBase {

  public SettingsPrefs(PreferenceActivity activity) {
    super(activity);
  }

  public SettingsPrefs(PreferenceFragment fragment) {
    super(fragment);
  }

  /**
   * Both blank and "0" mean automatic size; "12" does not.
   */
  private boolean isAutosize(String value) {
    return StringUtils.isBlank(value) || (value.equals("0"));
  }

  private void setSummary(String value, Preference preference) {
    preference.setSummary(value);
  }

  /**
   * For example, "0" shows the autosize caption and "12" shows 12.
   */
  private void setSummarySize(String value, Preference preference) {
    setSummary(isAutosize(value) ? mContext.getString(R.string.pdf_autosize) : value, preference);
  }

  protected Preference.OnPreferenceClickListener getSizeClickListener() {
    return new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        // When nothing is stored yet, the preference's current summary is used as the default
        // value.
        String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString(preference.getKey(), preference.getSummary().toString());
        View layout = CommonHelper.inflateLayout(mActivity, LayoutIds.customDialog);
        final EditText editText = (EditText) layout.findViewById(ViewIds.editTextId);
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) layout.findViewById(ViewIds.checkBoxId);
        // The checkbox starts checked when the stored value means autosize.
        checkBox.setChecked(isAutosize(value));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Checking the box empties the field, so saving stores a blank value, which reads back
            // as autosize.
            if (b) editText.getText().clear();
          }
        });
        CommonHelper.TextInputCallback callback = new CommonHelper.TextInputCallback() {
          @Override
          public void onOkClicked(int value, String displayString) {
            saveSettings(preference.getKey(), displayString);
            SettingsPrefs.this.setSummarySize(displayString, preference);
          }
        };
        CommonHelper.showTextInputDialog(layout, editText, value, SettingsPrefs.this.mActivity.getString(R.string.pdf_prefExportConfSize), preference.getTitle().toString(), mActivity, 0, callback);
        editText.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
          }

          @Override
          public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Typing any character unchecks the box, so the field and the checkbox never both
            // claim a size.
            if (charSequence.length() > 0) checkBox.setChecked(false);
          }

          @Override
          public void afterTextChanged(Editable editable) {
          }
        });
        return true;
      }
    };
  }

  protected Preference.OnPreferenceClickListener getStringClickListener(final int caption) {
    return new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        // Text settings default to an empty string when nothing is stored.
        String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString(preference.getKey(), "");
        CommonHelper.TextInputCallback callback = new CommonHelper.TextInputCallback() {
          @Override
          public void onOkClicked(int value, String displayString) {
            saveSettings(preference.getKey(), displayString);
            SettingsPrefs.this.setSummary(displayString, preference);
          }
        };
        CommonHelper.showInputDialog(InputType.TYPE_CLASS_TEXT, value, SettingsPrefs.this.mActivity.getString(caption), preference.getTitle().toString(), mActivity, 0, callback);
        return true;
      }
    };
  }

  /**
   * Reads the stored size, falling back to the text of defaultCaption, and updates the summary of
   * the preference with that key.
   */
  protected void setSummarySize(SharedPreferences sharedPreferences, String key, int defaultCaption) {
    setSummarySize(sharedPreferences.getString(key, mContext.getString(defaultCaption)), findPreference(key));
  }

}
