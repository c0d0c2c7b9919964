/*
 * Shows a stored place's street and city and opens that place in a map app. setText() reads bounds
 * and address strings from a Bundle, keeps the bounds in place and hides empty rows. Taps on
 * either text row or on the map button call openMap(), which builds a geo: URI from the centre,
 * the address text, or both. fillInfo() copies the filled rows and a web map link into an HTML
 * report.
 */
package com.service.placepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.HtmlReportBuilder;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.geo.GeoBounds;
import com.service.placepicker.geo.GeoPoint;

public class ViewPlace extends RelativeLayout {
	private Context context;
	private ViewCaption caption;
	private TextView streetView, cityView;
	private ImageButton mapButton;
	private View emptyView;
	/**
	 * This stays null until setText() finds bounds. While it is null, openMap() searches by
	 * address text only and fillInfo() adds no link.
	 */
	private GeoBounds place = null;

	public ViewPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(PlaceLayouts.placeViewLayout, this, true);
		caption = findViewById(PlaceViewIds.caption);
		streetView = findViewById(PlaceViewIds.street);
		cityView = findViewById(PlaceViewIds.city);
		mapButton = findViewById(PlaceViewIds.mapButton);
		emptyView = findViewById(PlaceViewIds.emptyView);

		OnClickListener onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		};
		streetView.setOnClickListener(onClick);
		cityView.setOnClickListener(onClick);
		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		});
	}

	/**
	 * Both coordinates come from the stored place's centre, and each is passed through
	 * CommonHelper.roundTo with 6 places.
	 */
	private String buildMapUrl(GeoPoint center) {
		String lat = String.valueOf(CommonHelper.roundTo(place.getCenter().latitude, 6));
		String lng = String.valueOf(CommonHelper.roundTo(place.getCenter().longitude, 6));
		return "https://maps.google.com/maps?q=" + lat + "," + lng;
	}

	private void openMap() {
		try {
			// Street and city are joined by a newline and then trimmed, so a single filled row
			// leaves no stray line break.
			String name = streetView.getText().toString().concat("\n").concat(cityView.getText().toString()).trim();
			StringBuilder uriBuilder = new StringBuilder();
			// With a place, the URI is geo:lat,lng; a name adds a labelled query, e.g.
			// geo:1.5,2.5?q=1.5,2.5(Main%20St). Without a place, geo:0,0?q=name searches by the
			// address.
			if (place != null) {
				uriBuilder.append("geo:");
				uriBuilder.append(String.valueOf(place.getCenter().latitude));
				uriBuilder.append(",");
				uriBuilder.append(String.valueOf(place.getCenter().longitude));
				if (!StringUtils.isBlank(name)) {
					uriBuilder.append("?q=");
					uriBuilder.append(String.valueOf(place.getCenter().latitude));
					uriBuilder.append(",");
					uriBuilder.append(String.valueOf(place.getCenter().longitude));
					uriBuilder.append("(");
					uriBuilder.append(Uri.encode(name));
					uriBuilder.append(")");
				}
			} else if (!StringUtils.isBlank(name)) {
				uriBuilder.append("geo:0,0");
				uriBuilder.append("?q=");
				uriBuilder.append(Uri.encode(name));
			}
			if (uriBuilder.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriBuilder.toString()));
				context.startActivity(intent);
			}
		} catch (Error e) {
			ErrorHandler.handleError(e, context);
		} catch (Exception e) {
			ErrorHandler.handleError(e, context);
		}
	}

	public void fillInfo(HtmlReportBuilder html) {
		html.addFieldsIfFilled(PlacePickerStrings.addressSection, streetView, cityView);
		if (place != null) {
			html.addBullet(buildMapUrl(place.getCenter()));
		}
	}

	public void setText(Bundle location) {
		place = EditTextPlace.boundsFromBundle(location);
		mapButton.setVisibility(place == null ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(place == null ? View.GONE : View.VISIBLE);
		// The second call is placed before the || so that it still runs when fill is already true.
		boolean fill = CommonHelper.setTextOrHide(streetView, location.getString("Street"));
		fill = CommonHelper.setTextOrHide(cityView, location.getString("City")) || fill;
		// A place with no address text still gets a visible row showing the no-address string, so
		// it can be tapped. The caption shows only when some row is visible.
		if (!fill && place != null) {
			streetView.setText(PlacePickerStrings.noAddress);
			streetView.setVisibility(View.VISIBLE);
			fill = true;
		}
		caption.setVisibility(fill ? View.VISIBLE : View.GONE);
	}
}
