/*
 * A compound address field with street and city inputs, a GPS indicator and, where maps are
 * usable, a menu button. The menu starts an external fullscreen maps app for a result, which the
 * hosting activity passes to handleActivityResult. That method reads the returned bounds,
 * reverse-geocodes their centre with the platform Geocoder or, when that finds nothing, a web
 * geocoding request, and then applies the address. The picked bounds are held in placeBounds,
 * which setPlaceGPS updates together with the indicator. The save, restore, setText and
 * unsaved-change methods convert those bounds to and from four corner coordinates under the dbl_
 * keys.
 */
package com.service.placepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import com.service.common.AttrRes;
import com.service.common.CommonHelper;
import com.service.common.geocode.GeocodeApi;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.geo.GeoBounds;
import com.service.placepicker.geo.GeoPoint;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditTextPlace extends RelativeLayout {
  private Activity activity;
  private Context context;

  private EditText streetInput;
  private EditText cityInput;
  private ImageButton menuButton;
  private View gpsIndicator;
  /**
   * Null means no place has been picked; setPlaceGPS keeps this field and the indicator's
   * visibility in step.
   */
  private GeoBounds placeBounds = null;

  public EditTextPlace(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initViews();
    // Maps need an Activity context, which is cast below; otherwise the menu button is hidden and
    // activity stays null.
    if (canUseMaps()) {
      activity = (Activity) context;
      setupMenu();
    }
    else {
      menuButton.setVisibility(View.GONE);
    }
  }

  public static GeoBounds boundsFromBundle(Bundle state) {
    // Only the NE latitude key is tested; the other three are then read, and any that are missing
    // come back as 0.0 from getDouble.
    if (state.containsKey("dbl_NE_Latitude")) {
      GeoPoint swPoint = new GeoPoint(state.getDouble("dbl_SW_Latitude"),
          state.getDouble("dbl_SW_Longitude"));
      GeoPoint nePoint = new GeoPoint(state.getDouble("dbl_NE_Latitude"),
          state.getDouble("dbl_NE_Longitude"));
      return new GeoBounds(swPoint, nePoint);
    }
    return null;
  }

  private boolean boundsChanged(Bundle offline) {
    GeoBounds oldBounds = placeBounds;
    GeoBounds newBounds = boundsFromBundle(offline);
    // Going from no bounds to any bounds counts as a change; otherwise the result rests on
    // GeoBounds.equals.
    if (oldBounds == null)
      return newBounds != null;
    return !oldBounds.equals(newBounds);
  }

  private boolean canUseMaps() {
    if (context instanceof Activity) {
      // Maps need API 9 or later plus OpenGL ES 2 support.
      if (CommonHelper.getSdkVersion() >= 9)
        return CommonHelper.supportsOpenGlEs2(context);
    }
    return false;
  }

  public static Intent launchFullscreenMaps(final Activity context, int title) {
    // When the maps package isn't installed, this offers its store listing and returns null.
    // Otherwise it returns a single-top intent that the caller starts for a result.
    Intent intentStart = context.getPackageManager().getLaunchIntentForPackage("com.service.fullscreenmaps");
    if (intentStart == null) {
      new AlertDialog.Builder(context).setTitle(title)
          .setIcon(CommonHelper.resolveAttributeResourceId(context, PlaceValues.placeRowLayout))
          .setMessage(
              StringUtils.joinResources(context, PlacePickerStrings.fullscreenMessage, PlacePickerStrings.actionInfoSuffix))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              CommonHelper.openStoreListing(context, "com.service.fullscreenmaps");
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
      return null;
    } else {
      intentStart.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      return intentStart;
    }
  }

  private void setPlaceGPS(GeoBounds newBounds) {
    placeBounds = newBounds;
    gpsIndicator.setVisibility(newBounds == null ? View.GONE : View.VISIBLE);
  }

  /**
   * Used when no address could be resolved: the bounds are still kept and the offline message is
   * shown.
   */
  private void setPlaceGPSOnly(GeoBounds bounds) {
    setPlaceGPS(bounds);
    ErrorHandler.showMessage(context, PlacePickerStrings.offlineToast);
  }

  private void initViews() {
    LayoutInflater.from(context).inflate(PlaceLayouts.captionId, this, true);
    streetInput = (EditText) findViewById(PlaceIds.streetInput);
    cityInput = (EditText) findViewById(PlaceIds.cityInput);
    menuButton = (ImageButton) findViewById(PlaceIds.menuButton);
    gpsIndicator = findViewById(PlaceIds.gpsIndicator);
  }

  private boolean handleMenuAction(final int itemId, final boolean checkNetwork) {
    try {
      // When offline, a dialog asks first; OK calls this method again with checkNetwork false, so
      // the action then runs without a second check.
      if (checkNetwork && !CommonHelper.isNetworkAvailable(context, false)) {
        new AlertDialog.Builder(context).setTitle(PlacePickerStrings.title)
            .setIcon(CommonHelper.resolveAttributeResourceId(context, PlaceValues.placeLayout))
            .setMessage(
                StringUtils.joinResources(context, PlacePickerStrings.networkMessage, PlacePickerStrings.actionInfoSuffix))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                handleMenuAction(itemId, false);
              }
            }).setNegativeButton(android.R.string.cancel, null).show();
      }
      else {
        switch (itemId) {
        // Item 1 opens the maps app and passes any current bounds under the same four keys that
        // handleActivityResult reads back. The result returns with request code 627.
        case 1: {
          Intent intentLaunch = launchFullscreenMaps(activity, PlacePickerStrings.title);
          if (intentLaunch != null) {
            ErrorHandler.showMessage(context, PlacePickerStrings.mapsOpenedToast);
            intentLaunch.putExtra("PLACEPICKER", true);
            GeoBounds oldBounds = placeBounds;
            if (oldBounds != null) {
              intentLaunch.putExtra("dbl_SW_Latitude", oldBounds.corner1.latitude);
              intentLaunch.putExtra("dbl_SW_Longitude", oldBounds.corner1.longitude);
              intentLaunch.putExtra("dbl_NE_Latitude", oldBounds.corner2.latitude);
              intentLaunch.putExtra("dbl_NE_Longitude", oldBounds.corner2.longitude);
            }
            activity.startActivityForResult(intentLaunch, 627);
          }
          break;
        }
        // Item 3 drops the picked bounds, while the street and city text stay as they are.
        case 3: {
          ErrorHandler.showMessage(context, PlacePickerStrings.clearedToast);
          setPlaceGPS(null);
          break;
        }
        }
      }
    } catch (Exception ex) {
      ErrorHandler.logException(ex, context);
    }
    // Always returns false, so the popup reports every item click as not consumed.
    return false;
  }

  private void applyAddress(final String street, final String city, final GeoBounds placeBounds) {
    // If a different street is already entered, the user chooses between the old and new one, with
    // the new one preselected. On OK the bounds are applied either way, but the street and city
    // change only when the new one is chosen. Cancel leaves everything unchanged, the bounds
    // included.
    if (!StringUtils.isEmpty(streetInput) && !StringUtils.areEqual(street, streetInput.getText().toString())) {
      CharSequence[] texts = { streetInput.getText().toString(), street };
      new AlertDialog.Builder(context).setTitle(PlacePickerStrings.applyTitle)
          .setIcon(CommonHelper.resolveAttributeResourceId(context, AttrRes.svcIcon))
          .setSingleChoiceItems(texts, 1, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              setPlaceGPS(placeBounds);
              if (CommonHelper.getCheckedItemPosition(dialog) == 1) {
                streetInput.setText(street);
                cityInput.setText(city);
              }
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
    }
    else {
      streetInput.setText(street);
      cityInput.setText(city);
      setPlaceGPS(placeBounds);
    }
  }

  private void setupMenu() {
    menuButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no place yet, the button goes straight to picking. Otherwise a popup lists a
        // disabled title item, then pick and clear.
        if (placeBounds == null) {
          handleMenuAction(1, true);
        } else {
          PopupMenu popup = new PopupMenu(context, menuButton, Gravity.END);
          popup.getMenu().add(PlacePickerStrings.title).setEnabled(false);
          popup.getMenu().add(Menu.NONE, 1, 1, PlacePickerStrings.pickLabel);
          if (placeBounds != null) {
            popup.getMenu().add(Menu.NONE, 3, 3, PlacePickerStrings.clearLabel);
          }
          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              return handleMenuAction(item.getItemId(), true);
            }
          });
          popup.show();
        }
      }
    });
  }

  /**
   * Compares the current text and bounds with the stored values under the same keys that
   * saveToValues writes, stopping at the first difference.
   */
  public boolean hasUnsavedChanges(Bundle offlineData) {
    return CommonHelper.textChanged(streetInput, "Street", offlineData)
        || CommonHelper.textChanged(cityInput, "City", offlineData) || boundsChanged(offlineData);
  }

  public void handleActivityResult(int resultCode, Intent data) {
    // Any other result code, such as a cancelled pick, is ignored.
    if (resultCode == Activity.RESULT_OK) {
      try {
        Bundle extras = data.getExtras();
        // Only the SW latitude key's presence is tested before all four corner values are read.
        if (extras != null && extras.containsKey("dbl_SW_Latitude")) {
          GeoPoint swPoint = new GeoPoint(extras.getDouble("dbl_SW_Latitude"),
              extras.getDouble("dbl_SW_Longitude"));
          GeoPoint nePoint = new GeoPoint(extras.getDouble("dbl_NE_Latitude"),
              extras.getDouble("dbl_NE_Longitude"));
          final GeoBounds placeBounds = new GeoBounds(swPoint, nePoint);
          Geocoder geocoder = new Geocoder(context, Locale.getDefault());
          // Only the single nearest match at the bounds' centre is requested; a null or empty list
          // falls back to the web geocoder. A thrown exception is only logged and leaves the field
          // unchanged.
          List<Address> addresses = geocoder.getFromLocation(placeBounds.getCenter().latitude,
              placeBounds.getCenter().longitude, 1);
          if (addresses == null || addresses.size() == 0) {
            reverseGeocode(placeBounds);
          } else {
            Address address = addresses.get(0);
            String street = address.getAddressLine(0);
            String postalCode = address.getPostalCode();
            // AddressParts splits the first address line into street and city, using the postal
            // code as the split hint.
            AddressParts parts = new AddressParts(street, postalCode);

            applyAddress(parts.street, parts.city, placeBounds);
          }
        } else {
          ErrorHandler.showMessage(context, PlacePickerStrings.noLocationMessage);
        }
      } catch (Exception ex) {
        ErrorHandler.logException(ex, context);
      }
    }
  }

  public void restorePlace(Bundle data) {
    setPlaceGPS(boundsFromBundle(data));
  }

  public void saveToValues(ContentValues initValues) {
    initValues.put("Street", streetInput.getText().toString());
    initValues.put("City", cityInput.getText().toString());

    Double neLatitude;
    Double neLongitude;
    Double swLatitude;
    Double swLongitude;
    GeoBounds placeBounds = this.placeBounds;
    if (placeBounds != null) {
      neLatitude = placeBounds.corner2.latitude;
      neLongitude = placeBounds.corner2.longitude;
      swLatitude = placeBounds.corner1.latitude;
      swLongitude = placeBounds.corner1.longitude;
    }
    else {
      // Without bounds the four coordinate columns are written as null, so clearing the place also
      // clears the stored coordinates.
      neLatitude = neLongitude = swLatitude = swLongitude = null;
    }

    initValues.put("dbl_NE_Latitude", neLatitude);
    initValues.put("dbl_NE_Longitude", neLongitude);
    initValues.put("dbl_SW_Latitude", swLatitude);
    initValues.put("dbl_SW_Longitude", swLongitude);
  }

  public void saveState(Bundle saveBundle) {
    GeoBounds placeBounds = this.placeBounds;
    // Unlike saveToValues, nothing is written when there are no bounds, and boundsFromBundle then
    // restores null.
    if (placeBounds != null) {
      saveBundle.putDouble("dbl_NE_Latitude", placeBounds.corner2.latitude);
      saveBundle.putDouble("dbl_NE_Longitude", placeBounds.corner2.longitude);

      saveBundle.putDouble("dbl_SW_Latitude", placeBounds.corner1.latitude);
      saveBundle.putDouble("dbl_SW_Longitude", placeBounds.corner1.longitude);
    }
  }

  public void setText(Bundle data) {
    // Reads street, city and bounds from the same keys that saveToValues writes.
    streetInput.setText(data.getString("Street"));
    cityInput.setText(data.getString("City"));
    setPlaceGPS(boundsFromBundle(data));
  }

  // takes the contact's address into empty fields, otherwise hands the entered address back to the contact
  public void exchangeAddress(ButtonContact.ContactData source, ButtonContact.ContactData target) {
    // When either field is empty, a source that has both a street and a city fills both fields.
    // Otherwise each non-null source part overwrites its field, and an entered street or city for
    // which the source has null is handed to target. When both fields are filled, both are handed
    // to target.
    if (StringUtils.isEmpty(streetInput) || StringUtils.isEmpty(cityInput)) {
      if (!StringUtils.isEmpty(source.street) && !StringUtils.isEmpty(source.city)) {
        streetInput.setText(source.street);
        cityInput.setText(source.city);
        return;
      }
      if (source.street != null) {
        streetInput.setText(source.street);
      } else if (!StringUtils.isEmpty(streetInput)) {
        target.street = streetInput.getText().toString();
      }
      if (source.city != null) {
        cityInput.setText(source.city);
        return;
      }
      if (StringUtils.isEmpty(cityInput)) {
        return;
      }
    } else {
      target.street = streetInput.getText().toString();
    }
    target.city = cityInput.getText().toString();
  }

  /**
   * Fetches the geocoding response off the main thread. onPostExecute applies the first result's
   * street and city, or keeps only the bounds when the fetch or parse yields nothing or fails.
   */
  private class ReverseGeocodeTask extends AsyncTask<String, Integer, String> {
    private GeoBounds bounds;

    @Override
    protected String doInBackground(String... urls) {
      String responseString = null;
      try {
        // urls[0] is the query string built by reverseGeocode; a failure is logged and null is
        // passed on to onPostExecute.
        responseString = GeocodeApi.fetch(urls[0]);
      } catch (Exception ex) {
        ErrorHandler.logException(ex, context);
      }
      return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
      try {
        // parse json object
        JSONArray addresses = GeocodeApi.parseResponse(context, result);
        // When parseResponse returns null, control falls through to the bounds-only fallback
        // below; only the first result is ever applied.
        if (addresses != null) {
          JSONObject mainResult = addresses.getJSONObject(0);
          AddressParts geoResult = GeocodeApi.parseResult(mainResult);
          applyAddress(geoResult.street, geoResult.city, bounds);
          return;
        }
      } catch (Exception ex) {
        ErrorHandler.logException(ex, context);
      }
      setPlaceGPSOnly(bounds);
    }

    public ReverseGeocodeTask(GeoBounds mBounds) {
      bounds = mBounds;
    }
  }

  public void reverseGeocode(GeoBounds bounds) {
    try {
      // Asks for rooftop-precision street addresses at the bounds' centre; when offline, the
      // bounds are kept without an address.
      if (CommonHelper.isNetworkAvailable(context, false)) {
        StringBuilder urlString = new StringBuilder();
        // A centre of 10.5,20.25 gives
        // "?latlng=10.5,20.25&location_type=ROOFTOP&result_type=street_address", before the key is
        // appended.
        urlString.append("?latlng=").append(bounds.getCenter().latitude).append(",")
            .append(bounds.getCenter().longitude).append("&location_type=ROOFTOP").append("&result_type=street_address");
        urlString = GeocodeApi.appendApiKey(urlString);

        new ReverseGeocodeTask(bounds).execute(urlString.toString());
      } else {
        setPlaceGPSOnly(bounds);
      }
    } catch (Exception ex) {
      ErrorHandler.logException(ex, context);
    }
  }

  /**
   * Splits a one-line address into street and city; the city stays empty when no split point is
   * found.
   */
  public static class AddressParts {
    public String street;
    public String city;

    public AddressParts(String address) {
      this(address, "");
    }

    public AddressParts(String address, String zip) {
      street = address;
      city = "";
      if (!StringUtils.isEmpty(address)) {
        int dashPos = address.indexOf(" - ");
        // A " - " separator wins, so "Main St 5 - Springfield" becomes "Main St 5" and
        // "Springfield"; dashPos > 0 ignores a separator at the very start.
        if (dashPos > 0) {
          street = address.substring(0, dashPos).trim();
          city = address.substring(dashPos + 3).trim();
        } else {
          int numAddresses = 0;
          int postLength = 5;
          int zipLength = 5;
          String[] addressParts = null;
          // split the address at the postal code, trying the given one first, then common formats
          if (!StringUtils.isEmpty(zip)) {
            addressParts = address.split(zip);
            zipLength = zip.length();
          }
          if (addressParts != null && addressParts.length != 1) {
            postLength = zipLength;
          } else {
            addressParts = address.split("\\d{5}");
          }
          if (addressParts.length == 1) {
            addressParts = address.split("\\d{4}");
            postLength = 4;
          }
          if (addressParts.length == 1) {
            addressParts = address.split("\\d{2}-\\d{3}");
            postLength = 6;
          }
          numAddresses = addressParts.length;

          // A single part means no postal code was found, so the whole address stays as the
          // street.
          if (numAddresses > 1) {
            int commaPos = -1;
            // When the text from the code onward is no longer than the code itself, the split
            // comma is the first comma after the first digit.
            if (addressParts.length == 2 && address.substring(addressParts[0].length()).length() <= postLength) {
              String[] digitParts = address.split("\\d{1}");
              if (digitParts.length > 1) {
                int housenumberEnd = digitParts[0].length() + 1;
                commaPos = address.indexOf(",", housenumberEnd);
              }
            }
            if (commaPos <= 0) {
              commaPos = addressParts[0].lastIndexOf(",");
            }
            // Otherwise the last comma before the code is used, unless only a number follows it.
            // "Road, 7 12345 Town" keeps "Road, 7" as the street and "12345 Town" as the city.
            // "Main St 5, Springfield 12345 Region" splits at its comma into "Main St 5" and
            // "Springfield 12345 Region".
            if (commaPos > 0 && !StringUtils.isNumeric(addressParts[0].substring(commaPos + 1).trim())) {
              street = address.substring(0, commaPos).trim();
              city = address.substring(commaPos + 1).trim();
            } else {
              street = addressParts[0].trim();
              city = address.substring(addressParts[0].length()).trim();
            }
          }
        }
      }
    }
  }

}
