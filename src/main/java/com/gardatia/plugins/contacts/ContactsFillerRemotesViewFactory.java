/*
 * Supplies the rows of a widget collection view, one contact per row. The row list is loaded in
 * onCreate and reloaded in onDataSetChanged from ContactsBook.fillWithSavedContactData for this
 * widget id. On API 23 and up without READ_CONTACTS, the list is instead a single placeholder
 * entry carrying a message. getViewAt builds each row's RemoteViews: it picks the layout from the
 * widget State's buttons position, shows either the contact photo or a coloured initial from the
 * widget Theme, and attaches a fill-in intent with the row's id, number and widget id. Home-screen
 * activities looked up once in onCreate are granted read access to each photo URI before it is
 * shown.
 */
package com.gardatia.plugins.contacts;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.local.utils.Utils;
import com.gardatia.theme.Theme;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ContactsFillerRemotesViewFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = ContactsFillerRemotesViewFactory.class.getSimpleName();
    private Context mContext;
    private Intent mIntent;
    /**
     * Holds the layout chosen in getViewAt; for an in-range row it is overwritten before that
     * row's views are built.
     */
    private int mLayoutId;
    /**
     * Taken from the launching intent, or INVALID_APPWIDGET_ID if absent; it keys the State lookup
     * and the saved contacts, and is passed on in every click intent.
     */
    private int mAppWidgetId;
    private Theme mTheme;
    /**
     * Backing list for getCount and getViewAt; it is cleared before each reload, so rows from an
     * earlier load never linger.
     */
    private List<ContactData> mContactDataList = new ArrayList<>();
    /**
     * Assigned only in onCreate; getViewAt iterates it for every row that has a photo.
     */
    private List<ResolveInfo> launcherActivities;

    /**
     * The theme is read once here, so the text-avatar colours stay fixed for the life of this
     * factory instance.
     */
    public ContactsFillerRemotesViewFactory(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        mAppWidgetId = mIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Theme of this widget, used for the text avatars
        mTheme = State.getState(mContext, mAppWidgetId).getTheme();
    }

    @Override
    public void onCreate() {
        // Populate contact data list, or a placeholder entry when permissions are missing
        mContactDataList.clear();
        // Below API 23, permissions are granted at install time, so only newer versions need the
        // runtime READ_CONTACTS check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsGroup = new ArrayList<>();
            permissionsGroup.add(Manifest.permission.READ_CONTACTS);
            if (!Utils.isPermissionGranted(mContext, permissionsGroup)) {
                // The placeholder is one row whose name is the message, so getCount returns 1 and
                // the widget shows the message in place of contacts.
                ContactData dummy = new ContactData();
                dummy.name = mContext.getString(R.string.empty_permissions_log_msg);
                mContactDataList.add(dummy);
            } else {
                List<ContactData> contactDataList = ContactsBook.fillWithSavedContactData(mContext, mAppWidgetId);
                mContactDataList.addAll(contactDataList);
            }
        } else {
            List<ContactData> contactDataList = ContactsBook.fillWithSavedContactData(mContext, mAppWidgetId);
            mContactDataList.addAll(contactDataList);
        }
        // Looked up after the list is filled; onDataSetChanged does not repeat this query.
        launcherActivities = getLauncherActivities();
    }

    /**
     * Matches activities handling MAIN with the HOME category, which are the installed home-screen
     * apps, with no extra resolve flags; getViewAt grants each of them photo read access.
     */
    private List<ResolveInfo> getLauncherActivities(){
        Intent intent = new Intent( "android.intent.action.MAIN" );
        intent.addCategory( "android.intent.category.HOME" );
        return mContext.getPackageManager().queryIntentActivities(intent, 0);
    }

    @Override
    public void onDataSetChanged() {
        // Refresh the contact list
        mContactDataList.clear();
        // Only the contact list is refreshed here. launcherActivities keeps the value from
        // onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsGroup = new ArrayList<>();
            permissionsGroup.add(Manifest.permission.READ_CONTACTS);
            if (!Utils.isPermissionGranted(mContext, permissionsGroup)) {
                ContactData dummy = new ContactData();
                dummy.name = mContext.getString(R.string.empty_permissions_log_msg);
                mContactDataList.add(dummy);
            } else {
                List<ContactData> contactDataList = ContactsBook.fillWithSavedContactData(mContext, mAppWidgetId);
                mContactDataList.addAll(contactDataList);
            }
        } else {
            List<ContactData> contactDataList = ContactsBook.fillWithSavedContactData(mContext, mAppWidgetId);
            mContactDataList.addAll(contactDataList);
        }
    }

    @Override
    public void onDestroy() {
        // After this, getCount returns 0 until the list is filled again.
        mContactDataList.clear();
    }

    @Override
    public int getCount() {
        // The host calls getViewAt once for each index from 0 to this size minus one.
        return mContactDataList.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        // Layout depends on the buttons position
        RemoteViews contactItemRemoteViews = new RemoteViews(mContext.getPackageName(), mLayoutId);

        // Guards against an index past the current list, returning null instead of letting get
        // throw IndexOutOfBoundsException.
        if (i >= mContactDataList.size()) {
            contactItemRemoteViews = null;
        } else {
            ContactData contactData = mContactDataList.get(i);
            // State is read per row, so a change of buttons position takes effect the next time
            // rows are built.
            State state = State.getState(mContext, mAppWidgetId);
            // Name and phone text are always white; the theme colours only affect the text avatar.
            int textColor = Color.WHITE;
            Log.d("Contacts", "contactData.name: "+contactData.name);

            // The bottom and side layouts share the same view ids, so every call below works with
            // either layout.
            mLayoutId = (state.getButtonsPosition() == State.ButtonsPosition.BOTTOM ? R.layout
                    .contact_item_bottom : R.layout.contact_item_side);
            contactItemRemoteViews = new RemoteViews(mContext.getPackageName(), mLayoutId);

            contactItemRemoteViews.setTextViewText(R
                    .id.contact_item_name, contactData.name);
            contactItemRemoteViews.setTextColor(R.id.contact_item_name, textColor);

            contactItemRemoteViews.setTextViewText(R.id.contact_item_phone, contactData.phoneNumber);
            contactItemRemoteViews.setTextColor(R.id.contact_item_phone, textColor);

            if (contactData.photoUri != null) {

                // The grant runs for every home-screen package before either photo branch below,
                // whether the photo goes out as a bitmap or as a URI.
                for (ResolveInfo launcher : launcherActivities)
                {
                    mContext.grantUriPermission(launcher.activityInfo.packageName, Uri.parse(contactData.photoUri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                contactItemRemoteViews.setViewVisibility(R.id.contact_item_photo, View.VISIBLE);
                contactItemRemoteViews.setViewVisibility(R.id.contact_item_photo_as_text, View.GONE);
                // Above API 19 or, on API 19, at or above release "4.4.3", the photo is decoded
                // here and sent as a bitmap scaled to the avatar size. Otherwise only the URI is
                // sent.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT || Build.VERSION.RELEASE.compareTo("4.4.3") > -1){
                    // The avatar is decoded square, with width and height both set to the photo
                    // width in pixels for the current layout.
                    int avatarSize = state.getButtonsPosition() == State.ButtonsPosition.BOTTOM ?
                            mContext.getResources().getDimensionPixelSize(R.dimen.contact_item_photo_width_bottom):
                            mContext.getResources().getDimensionPixelSize(R.dimen.contact_item_photo_width_side);
                    try {
                        contactItemRemoteViews.setImageViewBitmap(R.id.contact_item_photo
                                ,ContactsUtils.decodeFile(mContext, contactData.photoUri, avatarSize, avatarSize));
                    } catch (FileNotFoundException ignored) { }
                }else {
                    contactItemRemoteViews.setImageViewUri(R.id.contact_item_photo, Uri.parse(contactData.photoUri));
                }
                // The gradient is only shown over a real photo; the text-avatar branch hides it.
                contactItemRemoteViews.setViewVisibility(R.id.contact_item_photo_gradient, View.VISIBLE);
            } else {
                contactItemRemoteViews.setViewVisibility(R.id.contact_item_photo, View.GONE);
                contactItemRemoteViews.setViewVisibility(R.id.contact_item_photo_as_text, View.VISIBLE);
                contactItemRemoteViews.setViewVisibility(R.id.contact_item_photo_gradient, View.GONE);
                // The row position is passed so the theme can pick colours per row.
                setTextAsContactPhoto(contactItemRemoteViews, contactData, i);
            }

            // Set intents, for individual contacts on ImageView/TextView for the avatar
            Intent contactItemIntent = new Intent();
            // These extras are merged into the collection's pending-intent template when the row
            // is tapped; PopUpContactActivity reads the number and widget id from them.
            contactItemIntent.putExtra(ContactsContract.CommonDataKinds.Phone._ID, contactData.id);
            contactItemIntent.putExtra(ContactsContract.CommonDataKinds.Phone.NUMBER, contactData.phoneNumber);
            contactItemIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

            // Both avatar views get the same intent because only one of them is visible in any
            // row.
            contactItemRemoteViews.setOnClickFillInIntent(R.id.contact_item_photo, contactItemIntent);
            contactItemRemoteViews.setOnClickFillInIntent(R.id.contact_item_photo_as_text, contactItemIntent);
        }

        return contactItemRemoteViews;
    }

    /**
     * Uses the first character of the name as the avatar, with colors[0] as the background and
     * colors[1] as the text colour. An empty or missing name shows "N/A".
     */
    private void setTextAsContactPhoto(RemoteViews contactItem, ContactData contactData, int position) {
        // Theme colors for the text-only contact avatar
        int[] colors = mTheme.getContactTextViewColors(position);
        // colors[0] comes from the theme for this position and is applied through RemoteViews
        // reflection on setBackgroundColor.
        contactItem.setInt(R.id.contact_item_photo_as_text, "setBackgroundColor", colors[0]);
        // For example, the name "Anna" gives "A"; a null name also shows "N/A", because
        // TextUtils.isEmpty treats null as empty.
        contactItem.setTextViewText(R.id.contact_item_photo_as_text, TextUtils.isEmpty(contactData.name) ? "N/A" : String.valueOf(contactData.name.charAt(0)));
        contactItem.setTextColor(R.id.contact_item_photo_as_text, colors[1]);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public long getItemId(int i) {
        // Ids equal the row position, so with hasStableIds true an id follows the index, not the
        // contact.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
