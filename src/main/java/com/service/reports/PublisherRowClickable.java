/*
 * List row that hides its favorite icon and its baptism and birthday texts while checked, and
 * shows each text only when unchecked and non-empty.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lib.common.util.StringUtils;
import com.service.common.widgets.ListItemWithCheckIcon;

public class PublisherRowClickable extends ListItemWithCheckIcon {

    private ImageView favoriteImage = null;
    private TextView baptismText = null;
    private TextView birthdayText = null;

    public PublisherRowClickable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Shows the text only when the row is unchecked and the text is non-empty; checked comes from
     * ListItemWithCheckIcon.
     */
    private void setTextVisibility(TextView textView)
    {
        textView.setVisibility(!this.checked && !StringUtils.isEmpty(textView) ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up each child view on the first call and caches it, then applies the checked state to
     * the icon and both texts.
     */
    @Override
    public void setChecked(boolean checked)
    {
        super.setChecked(checked);
        if (favoriteImage == null)
        {
            this.favoriteImage = (ImageView) findViewById(R.id.ImageFavorite);
        }
        this.favoriteImage.setVisibility(checked ? View.GONE : View.VISIBLE);
        if (this.baptismText == null)
        {
            this.baptismText = (TextView) findViewById(R.id.txtBaptism);
        }
        setTextVisibility(this.baptismText);

        if (this.birthdayText == null)
        {
            this.birthdayText = (TextView) findViewById(R.id.txtBirthday);
        }
        setTextVisibility(this.birthdayText);
    }
}
