/*
 * A list row that shows its favorite image only while unchecked and hides it while checked; the
 * image view is looked up by id on the first setChecked call and reused afterwards.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.service.common.widgets.ListItemWithCheckIcon;

public class InterestedRowClickable extends ListItemWithCheckIcon {

    private ImageView favoriteImage = null;

    public InterestedRowClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        if (favoriteImage == null)
            favoriteImage = (ImageView) findViewById(R.id.ImageFavorite);

        favoriteImage.setVisibility(checked ? View.GONE : View.VISIBLE);
    }

}
