/*
 * Shows a contact photo on an image button tied to one Android contact. Tapping it either opens
 * the system contact picker or offers a pick, remove or refresh menu. A host calls attach with an
 * activity and a ContactMergeListener, passes the picker result to onActivityResult, and saves and
 * restores the button's URIs through a Bundle. Picking or refreshing stores the contact and
 * thumbnail URIs and reads the contact's name, phone, email, address and birthday rows into one
 * ContactData. It hands that record and a second one to the listener, then writes the second back
 * to the Contacts Provider in one batch. Static helpers bind a QuickContactBadge, load
 * circle-cropped thumbnails and copy name parts between ContactData records and EditText fields.
 */
package com.service.common.widgets;

import androidx.fragment.app.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DrawableRes;
import com.service.common.ResIdsC;

import java.io.IOException;
import java.util.ArrayList;

public class ButtonContact extends ImageButton {
    /**
     * URI of the contact now shown, or null; the click handler opens the picker directly only
     * while it is null, and saveState stores it under "IdContact".
     */
    private Uri contactUri;
    /**
     * Thumbnail currently displayed, kept only through setThumbnail so the field and the drawn
     * image stay in step; null means the placeholder drawable is shown.
     */
    private Uri thumbnailUri;
    private Context context;
    /**
     * Receives the provider record during loadContactData; it is set only by attach, so attach
     * must run before a contact is picked or refreshed.
     */
    private ContactMergeListener mergeListener = null;
    private Activity activity;
    private Fragment fragment;
    /**
     * Last URI returned by the picker. It is kept apart from contactUri so a result that arrives
     * before READ_CONTACTS is granted survives, through saveState and restoreState, until
     * applyPickedContact reads it.
     */
    private Uri pickedUri;

    /**
     * The context is kept for string resources, dialogs and every content resolver query; the
     * click behaviour is installed at once, so the button works as soon as it is inflated.
     */
    public ButtonContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupClickListener();
    }

    /**
     * Plain holder for one contact. A null field means no value, and saveContactChanges builds no
     * operation for it; contactId selects name rows to update and rawContactId owns any new rows.
     */
    public static class ContactData {
        public String contactId, rawContactId, givenName, middleName, familyName, mobilePhone, homePhone, workPhone, email, street, city;
        public DateUtils.CalendarDate birthday;
    }

    /**
     * Looks up the contact's thumbnail column and returns it as a Uri. It returns null when
     * contactUri is null, no row matches or the column is null, and the cursor is closed on every
     * path.
     */
    public static Uri queryThumbnailUri(Context context, Uri contactUri) {
        Uri thumbnailUri = null;

        Log.d("** contactUri ** ", "" + contactUri);

        if (contactUri != null) {
            Cursor cursor = null;
            try {
                String[] projection = {ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

                cursor = context.getContentResolver().query(contactUri,
                        projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        thumbnailUri = Uri.parse(cursor.getString(0));
                    }
                }
            } catch (IllegalArgumentException e) {
                // ignored: no thumbnail can be queried for this URI
            } catch (Exception e) {
                ErrorHandler.handleError(e, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return thumbnailUri;
    }

    /**
     * Called once per successful loadContactData with the record just read from the provider and a
     * second record that at first holds only contactId and rawContactId. Whatever the listener
     * puts into the second record is what gets written back.
     */
    public interface ContactMergeListener {
        void onMerge(ContactData local, ContactData remote);
    }

    /**
     * Single point that changes the displayed contact: it swaps the URI and routes the thumbnail
     * through setThumbnail, which also redraws and squares the button.
     */
    private void updateContact(Uri newUri, Uri newThumbnailUri) {
        contactUri = newUri;
        setThumbnail(newThumbnailUri);
    }

    /**
     * Launches the system picker over all contacts with request code 78. It goes through the
     * fragment when one is set, otherwise through the attached activity, and the result must come
     * back via onActivityResult.
     */
    private void pickContact() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);

            if (fragment != null) {
                fragment.startActivityForResult(intent, 78);
            } else {
                activity.startActivityForResult(intent, 78);
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
    }

    /**
     * Removing the contact clears both URIs, so the placeholder image returns and the next tap
     * opens the picker directly.
     */
    private void clearContact() {
        updateContact(null, null);
    }

    /**
     * Reads the full image behind the URI through the content resolver. An unreadable image yields
     * null, which circularCrop passes through unchanged.
     */
    private static Bitmap loadBitmap(Context context, Uri bitmapUri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), bitmapUri);
        } catch (IOException e) {
            // image could not be read, no bitmap
        }
        return bitmap;
    }

    public static Bitmap loadCircleBitmap(Context context, Uri bitmapUri) {
        return circularCrop(context, loadBitmap(context, bitmapUri));
    }

    /**
     * Empty or null strings return null without touching the resolver; any other string is parsed
     * and cropped like loadCircleBitmap.
     */
    public static Bitmap loadCircleBitmapFromString(Context context, String bitmapUriStr) {
        if(StringUtils.isEmpty(bitmapUriStr))
            return null;
        else
            return circularCrop(context, loadBitmap(context, Uri.parse(bitmapUriStr)));
    }

    private void setupClickListener() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no contact set there is nothing to remove or refresh, so the menu is
                // skipped.
                if (contactUri == null) {
                    pickContact();
                } else {
                    // The order of these three strings fixes the meaning of "which" below: 0 picks
                    // again, 1 removes, and any other index refreshes.
                    CharSequence[] options = {context.getString(ResIdsC.contactMenuPick), context.getString(ResIdsC.contactMenuRemove), context.getString(ResIdsC.contactMenuRefresh)};
                    new AlertDialog.Builder(context).setTitle(ResIdsC.contactMenuTitle).setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    pickContact();
                                    break;
                                case 1:
                                    clearContact();
                                    break;
                                default:
                                    resolveContactId();
                                    break;
                            }
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * Rebinds a badge only when its tag differs from lookupUri. A badge already showing that
     * contact keeps its image, while a reused badge with a different tag is bound again. The photo
     * becomes the placeholder when bitmapUri is empty, a circle-cropped bitmap when circleBitmap
     * is set, or the plain image URI otherwise.
     */
    private static void bindBadge(final Context context, final QuickContactBadge badge, final String lookupUri,
                                  String bitmapUri, int quickMode, boolean circleBitmap) {
        try {
            // The tag doubles as a cache key. It is set before the slower image work, so a
            // repeated call with the same lookup URI takes the else branch.
            if (badge.getTag() == null || !StringUtils.areEqual((String) badge.getTag(), lookupUri)) {
                badge.setTag(lookupUri);
                badge.setMode(quickMode);
                badge.assignContactUri(CommonHelper.parseUriOrNull(lookupUri));
                if (StringUtils.isEmpty(bitmapUri)) {
                    badge.setImageResource(DrawableRes.contactPlaceholder);
                }
                else if (circleBitmap) {
                    badge.setImageBitmap(loadCircleBitmap(context, Uri.parse(bitmapUri)));
                } else {
                    badge.setImageURI(CommonHelper.parseUriOrNull(bitmapUri));
                }
            } else {
                Log.d("TAG", "LoadContactQuickContact: ");
            }
        } catch (SecurityException e) {
            ErrorHandler.logException(e);
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
    }

    /**
     * Hides the badge unless there is a contact URI string and READ_CONTACTS is granted. Otherwise
     * it binds it in large quick-contact mode with the thumbnail URI shown as is, not
     * circle-cropped.
     */
    public static void showContactBadge(Context context, QuickContactBadge imageQuickContact,
                                        String contactUriStr, String thumbUriStr) {
        if (contactUriStr != null && CommonHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            imageQuickContact.setVisibility(View.VISIBLE);
            bindBadge(context, imageQuickContact, contactUriStr, thumbUriStr, ContactsContract.QuickContact.MODE_LARGE, false);
        } else {
            imageQuickContact.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one batch from every non-null field of contactData. Given, middle and family names
     * update the existing name rows matched by contact id and name mimetype. Phones, email,
     * address and birthday are inserted as new data rows under rawContactId, and a record with
     * only nulls writes nothing.
     */
    private void saveContactChanges(ContactData contactData) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Shared selection for the three name updates; its two arguments are always the contact id
        // and the name mimetype, in that order.
        String ct = "contact_id=? AND mimetype=?";

        if (contactData.givenName != null) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ct, new String[]{contactData.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactData.givenName)
                    .build());
        }
        if (contactData.middleName != null) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ct, new String[]{contactData.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contactData.middleName)
                    .build());
        }
        if (contactData.familyName != null) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ct, new String[]{contactData.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactData.familyName)
                    .build());
        }

        // contactData.rawContactId = field "raw_contact_id"
        if (contactData.homePhone != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME))
                    .withValue(ContactsContract.CommonDataKinds.Phone.DATA1, contactData.homePhone)
                    .build());
        }
        if (contactData.mobilePhone != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
                    .withValue(ContactsContract.CommonDataKinds.Phone.DATA1, contactData.mobilePhone)
                    .build());
        }
        if (contactData.workPhone != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK))
                    .withValue(ContactsContract.CommonDataKinds.Phone.DATA1, contactData.workPhone)
                    .build());
        }

        // POZOR "email_v2" sa odlisuje od predch.
        if (contactData.email != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME))
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA1, contactData.email)
                    .build());
        }
        // One postal row covers both parts, so a record with only a city still gets an address
        // row, just without a street value.
        if (contactData.street != null || contactData.city != null) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId));
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME));
            // Do not put count empty values to address !
            if (contactData.street != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contactData.street);
            }
            if (contactData.city != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contactData.city);
            }
            ops.add(builder.build());
        }
        // An unset birthday is skipped even when the object exists. Otherwise it is stored as an
        // ISO string in the birthday event row.
        if (contactData.birthday != null && !contactData.birthday.isUnset()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY))
                    .withValue(ContactsContract.CommonDataKinds.Event.DATA1, contactData.birthday.toIsoString())
                    .build());
        }

        // applyBatch is called only when at least one operation was built; any failure from it
        // goes to ErrorHandler.
        if (!ops.isEmpty()) {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                ErrorHandler.handleError(e, context);
            }
        }
    }

    /**
     * Strips the lookup field's text from the end of the remote given name and writes the trimmed
     * result to both records. For example, given name "Anna Novak" and field "Novak" give
     * substring(0, 10 - 5) = "Anna ", trimmed to "Anna". Nothing changes when the field is empty
     * or the name does not end with it.
     */
    private static void removeTextSuffix(ContactData remoteData, ContactData localData, EditText fieldForLookup) {
        if (remoteData.givenName != null && fieldForLookup.getText().length() > 0
                && remoteData.givenName.endsWith(fieldForLookup.getText().toString())) {
            remoteData.givenName = localData.givenName = remoteData.givenName.substring(0, remoteData.givenName.length() - fieldForLookup.getText().length()).trim();
        }
    }

    // fieldForLookup - name or surname field
    public static void bindContactFields(ContactData remoteData, ContactData localData,
                                         EditText editTextField, EditText fieldForLookup) {
        // Always overwrites the fields from remote values, because conditionTextEmpty is false
        // here.
        bindContactFieldsConditional(remoteData, localData, editTextField, fieldForLookup, false);
    }

    /**
     * Strips family and then middle text from the remote given name. Then, for each of the three
     * parts, the remote value fills its field if present; if not, a non-empty field's text is
     * copied into localData.
     */
    public static void bindThreeContactFields(ContactData remoteData, ContactData localData,
                                              EditText editTextGiven, EditText editTextMiddle, EditText editTextFamily) {
        removeTextSuffix(remoteData, localData, editTextFamily);
        removeTextSuffix(remoteData, localData, editTextMiddle);

        if (remoteData.givenName != null) {
            editTextGiven.setText(remoteData.givenName);
        } else if (!StringUtils.isEmpty(editTextGiven)) {
            localData.givenName = editTextGiven.getText().toString();
        }

        if (remoteData.middleName != null) {
            editTextMiddle.setText(remoteData.middleName);
        } else if (!StringUtils.isEmpty(editTextMiddle)) {
            localData.middleName = editTextMiddle.getText().toString();
        }

        if (remoteData.familyName != null) {
            editTextFamily.setText(remoteData.familyName);
        } else if (!StringUtils.isEmpty(editTextFamily)) {
            localData.familyName = editTextFamily.getText().toString();
        }
    }

    /**
     * First trims the lookup text off the remote given name, then fills editTextField and
     * fieldForLookup. With conditionTextEmpty true, remote values fill only empty fields. If the
     * remote has no given name, a filled field's text goes into localData.givenName, and an empty
     * field takes the remote middle name instead. The family name follows the same rule with
     * fieldForLookup, minus the middle-name fallback.
     */
    public static void bindContactFieldsConditional(ContactData remoteData, ContactData localData,
                                         EditText editTextField, EditText fieldForLookup, boolean conditionTextEmpty) {
        removeTextSuffix(remoteData, localData, fieldForLookup);

        if (remoteData.givenName != null) {
            if(StringUtils.isEmpty(editTextField) || !conditionTextEmpty)
                editTextField.setText(remoteData.givenName);
        } else if (!StringUtils.isEmpty(editTextField)) {
            localData.givenName = editTextField.getText().toString();
        } else if(remoteData.middleName != null)
            editTextField.setText(remoteData.middleName);

        if (remoteData.familyName != null) {
            if(StringUtils.isEmpty(fieldForLookup) || !conditionTextEmpty)
                fieldForLookup.setText(remoteData.familyName);
        } else if (!StringUtils.isEmpty(fieldForLookup)) {
            localData.familyName = fieldForLookup.getText().toString();
        }
    }

    /**
     * Resolves the thumbnail from the provider before storing the URI. A null URI gives a null
     * thumbnail and so the placeholder.
     */
    private void setContactUri(Uri newUri) {
        Uri thumbnailUri = queryThumbnailUri(context, newUri);
        updateContact(newUri, thumbnailUri);
    }

    /**
     * Stores the thumbnail and draws it, or the placeholder for null. The button is then forced
     * square by copying its layout height into its width, e.g. a height of 96 px makes the width
     * 96 px.
     */
    private void setThumbnail(Uri newUri) {
        try {
            thumbnailUri = newUri;
            if (newUri == null) {
                setImageResource(DrawableRes.contactPlaceholder);
            } else {
                setImageURI(newUri);
            }
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = params.height;
            setLayoutParams(params);
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
    }

    /**
     * Reads every matching data row of one contact into localData. The thumbnail and rawContactId
     * come from the first row, and later rows of the same kind overwrite earlier ones; for
     * example, two mobile numbers leave the last one read. With no rows, the listener is not
     * called and nothing is saved.
     */
    private void loadContactData(String idContact) {
        ContactData remoteData = null;
        ContactData localData = null;

        Cursor phoneCursor = null;

        StringBuilder selectionBuilder = new StringBuilder();
        // Builds "contact_id=? AND (mimetype IN (?,?,?,?) OR (mimetype=? AND data2=?))", so only
        // birthday events are fetched among events. The seven arguments below must keep this
        // order.
        selectionBuilder.append(ContactsContract.Data.CONTACT_ID).append("=? ")
                .append(" AND (")
                .append(ContactsContract.Data.MIMETYPE).append(" IN (?, ?, ?, ?) ")
                .append(" Or (").append(ContactsContract.Data.MIMETYPE)
                .append(" =? ").append(" And ")
                .append(ContactsContract.CommonDataKinds.Event.TYPE).append("= ?)")
                .append(")");

        String[] selectionArgs = new String[7];
        selectionArgs[0] = idContact;
        selectionArgs[1] = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
        selectionArgs[2] = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
        selectionArgs[3] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        selectionArgs[4] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        selectionArgs[5] = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
        selectionArgs[6] =  String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);

        // birthday condition: mimetype = CommonDataKinds.Event.CONTENT_ITEM_TYPE And type= CommonDataKinds.Event.TYPE_BIRTHDAY;

        try {
            // Pulls the generic DATA columns once. Their meaning depends on each row's mimetype;
            // for example, Phone.DATA2 is the phone type and DATA1 the number.
            String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                    ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.DATA2, ContactsContract.CommonDataKinds.StructuredName.DATA3, ContactsContract.CommonDataKinds.StructuredName.DATA1,
                    ContactsContract.CommonDataKinds.Phone.DATA2, ContactsContract.CommonDataKinds.Phone.DATA1,
                    ContactsContract.CommonDataKinds.StructuredPostal.DATA4, ContactsContract.CommonDataKinds.StructuredPostal.DATA5, ContactsContract.CommonDataKinds.StructuredPostal.DATA7,
                    ContactsContract.CommonDataKinds.StructuredPostal.DATA9, ContactsContract.CommonDataKinds.Event.START_DATE
            };

            phoneCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                    selectionBuilder.toString(), selectionArgs, null);

            int eventType;
            // Records are created only once a row exists, so remoteData starts with just the two
            // ids before the listener sees it.
            if (phoneCursor.moveToFirst()) {
                localData = new ContactData();
                remoteData = new ContactData();

                localData.contactId = idContact;
                remoteData .contactId = idContact;
                String photoUri = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI));
                // Shows the first row's thumbnail at once; a null string becomes a null Uri and
                // thus the placeholder.
                setThumbnail(CommonHelper.parseUriOrNull(photoUri));

                int indexRaw = phoneCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);

                localData.rawContactId = phoneCursor.getString(indexRaw);
                remoteData.rawContactId = phoneCursor.getString(indexRaw);

                // column types
                int indexMime = phoneCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int indexFirstMiddleName = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2);
                int indexMiddleName = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA5);
                int indexFamilyName = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA3);

                int indexPhoneNumber = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
                int indexPhoneType = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2);

                int indexEmail = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);

                int indexStreet = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA4);
                int indexStreetHO = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA5);
                int indexPostcode = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA9);;
                int indexCity = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA7);

                int indexBirthDate = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);

                // Each row carries one kind of data, chosen by its mimetype; rows of other kinds
                // fall through the switch untouched.
                do {
                    String mime = phoneCursor.getString(indexMime);

                    switch (mime) {
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: // Name
                            if (!phoneCursor.isNull(indexFirstMiddleName)) {
                                localData.givenName = phoneCursor.getString(indexFirstMiddleName);
                            }
                            if (!phoneCursor.isNull(indexMiddleName)) {
                                localData.middleName = phoneCursor.getString(indexMiddleName);
                            }
                            if (!phoneCursor.isNull(indexFamilyName)) {
                                localData.familyName = phoneCursor.getString(indexFamilyName);
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE: // Event birthday
                            if (!phoneCursor.isNull(indexBirthDate)) {
                                localData.birthday = new DateUtils.CalendarDate(phoneCursor.getString(indexBirthDate), context);
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE: // Email
                            if (!phoneCursor.isNull(indexEmail)) {
                                localData.email = phoneCursor.getString(indexEmail);
                            }
                            break;
                        // Street is DATA4 plus a space and DATA5, and city is postcode plus a
                        // space and city, each trimmed. For example, postcode "81101" and city
                        // "Bratislava" give "81101 Bratislava", and a null postcode gives just
                        // "Bratislava". An address row with every part null still sets both fields
                        // to "".
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE: // Address
                            StringBuilder sb = new StringBuilder();
                            if (!phoneCursor.isNull(indexStreet)) {
                                sb.append(phoneCursor.getString(indexStreet));
                            }
                            if (!phoneCursor.isNull(indexStreetHO)) {
                                sb.append(' ');
                                sb.append(phoneCursor.getString(indexStreetHO));
                            }
                            localData.street = sb.toString().trim();

                            StringBuilder sb2 = new StringBuilder();
                            if (!phoneCursor.isNull(indexPostcode)) {
                                sb2.append(phoneCursor.getString(indexPostcode));
                            }
                            if (!phoneCursor.isNull(indexCity)) {
                                sb2.append(' ');
                                sb2.append(phoneCursor.getString(indexCity));
                            }
                            localData.city = sb2.toString().trim();
                            break;
                        // The phone type column decides the slot; types other than home, mobile
                        // and work are ignored.
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: // Phone
                            eventType = phoneCursor.getInt((indexPhoneType));
                            switch (eventType) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    localData.homePhone = phoneCursor.getString(indexPhoneNumber);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    localData.mobilePhone = phoneCursor.getString(indexPhoneNumber);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    localData.workPhone = phoneCursor.getString(indexPhoneNumber);
                                    break;
                            }
                            break;
                    }
                } while (phoneCursor.moveToNext());
                mergeListener.onMerge(localData, remoteData);
                // writes back to the Contacts Provider only while WRITE_CONTACTS is granted
                if(CommonHelper.hasPermission(context, Manifest.permission.WRITE_CONTACTS))
                    saveContactChanges(remoteData);
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
    }

    /**
     * Paints an opaque circle on a transparent ARGB_8888 canvas of the same size. SRC_IN then
     * keeps source pixels only where the circle was drawn. The radius is half the width, so a
     * 200x300 image keeps a 100-radius disc centred at (100,150) and leaves the top and bottom
     * bands transparent. Out of memory shows a message and returns null, as does a null source.
     */
    private static Bitmap circularCrop(Context context, Bitmap src) {
        if (src == null) return null;
        try {
            Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(src.getWidth() / 2, src.getHeight() / 2, src.getWidth() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, rect, rect, paint);
            return output;
        } catch (OutOfMemoryError e) {
            ErrorHandler.showMessage(context, ResIdsC.outOfMemory);
        }
        return null;
    }

    /**
     * Restores a contact without querying the provider; either string may be null, which clears
     * that URI.
     */
    public void setContactFromStrings(String newUriString, String newThumbnailUriString) {
        updateContact(CommonHelper.parseUriOrNull(newUriString), CommonHelper.parseUriOrNull(newThumbnailUriString));
    }

    /**
     * Must run before any tap, since pickContact falls back to this activity and loadContactData
     * calls this listener.
     */
    public void attach(Activity activity, ContactMergeListener mergeListener) {
        this.activity = activity;
        this.mergeListener = mergeListener;
    }

    /**
     * Refreshes the contact. It returns early when checkPermissionsSupport, using request code
     * 780, does not confirm both contacts permissions. Otherwise it asks the provider for the
     * current _ID behind contactUri and rebuilds the URI's final "/id" from that answer before
     * reloading. If the query fails or finds no row, the old last path segment is used as the id.
     */
    public void resolveContactId() {
        if(!CommonHelper.checkPermissionsSupport(activity, fragment, 780, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS))
            return;

        String contactId = contactUri.getLastPathSegment();
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID},
                    null, null, null);
            if (cursor.moveToFirst()) {
                contactId = cursor.getString(0);
                String oldContactUriStr = contactUri.toString();
                // Cuts 1 + length(id) characters off the end and appends "/" + id. For example,
                // ".../lookup/key/15" with a queried id of "16" becomes ".../lookup/key/16".
                String newContactUriStr = oldContactUriStr.substring(0, oldContactUriStr.length()
                        - 1 - contactId.length()) + "/" + contactId;
                contactUri = Uri.parse(newContactUriStr);
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        loadContactData(contactId);
    }

    /**
     * Compares the current URIs with the values saveState wrote under the same keys; a difference
     * in either counts as changed, and two nulls count as equal.
     */
    public boolean isStateChanged(Bundle saveData) {
        return !StringUtils.areEqual(getContactUri(), saveData.getString("IdContact")) ||
                !StringUtils.areEqual(getThumbnailUri(), saveData.getString("thumbnailUri"));
    }

    public String getContactUri() {
        return contactUri == null ? null : contactUri.toString();
    }

    public String getThumbnailUri() {
        return thumbnailUri == null ? null : thumbnailUri.toString();
    }

    /**
     * Shows the picked contact and then loads its data using the URI's last path segment as the
     * contact id. pickedUri must already be set, from onActivityResult or restoreState.
     */
    public void applyPickedContact() {
        setContactUri(pickedUri);
        String contactId = contactUri.getLastPathSegment();
        loadContactData(contactId);
    }

    /**
     * The request code is not checked here, so the host must forward only this button's picker
     * result. Cancelled results leave everything unchanged. Without READ_CONTACTS the picked URI
     * is kept and the permission check with request code 78 takes over.
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            pickedUri = data.getData();

            if(!CommonHelper.checkPermissionsSupport(activity, fragment, 78, Manifest.permission.READ_CONTACTS))
                return;

            applyPickedContact();
        }
    }

    /**
     * Reads the same keys saveState writes. A missing or empty "dataResult" leaves pickedUri as it
     * was instead of clearing it.
     */
    public void restoreState(Bundle saveData) {
        setContactFromStrings(saveData.getString("IdContact"), saveData.getString("thumbnailUri"));

        String pickedResult = saveData.getString("dataResult");
        if (!StringUtils.isEmpty(pickedResult))
            pickedUri = Uri.parse(pickedResult);
    }

    /**
     * Writes both URIs, nulls included, and the pending picker URI only when one exists.
     */
    public void saveState(Bundle saveData) {
        saveData.putString("IdContact", getContactUri());
        saveData.putString("thumbnailUri", getThumbnailUri());

        if (pickedUri != null)
            saveData.putString("dataResult", pickedUri.toString());
    }

    /**
     * Clears both URIs and shows the placeholder; pickedUri is left untouched.
     */
    public void reset() {
        setContactFromStrings(null, null);
    }
}
