/*
 * Collects the runtime permissions needed by the tabs a widget shows, asks the user for those not
 * yet granted, and then closes. onCreate loads the widget's State by id, getActualPermissions
 * turns its showTabs into a permission list, and requestPermissions filters that list through
 * Utils before prompting. Any answer to the prompt closes the activity with RESULT_OK, granted or
 * not, and the close button does the same.
 */
package com.gardatia;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.gardatia.local.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionsActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String[] smsIntPermissions = {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS
    };
    public static final String[] calendarPermissions = {
            Manifest.permission.READ_CALENDAR
    };
    public static final String[] contactsPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };

    public static final String[] clockPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Holds a single empty string below API 23; from API 23 the static block replaces it with the
     * two call permissions.
     */
    public static String[] callsIntPermissions = {""};

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            callsIntPermissions = new String[] {
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG
            };
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 0;

    public String LOG = PermissionsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // The right-aligned layout is used when the text_align string resource reads "right".
        boolean isRightText = getString(R.string.text_align).equals("right");
        if (isRightText) {
            setContentView(R.layout.permissions_activity_right);
        } else {
            setContentView(R.layout.permissions_activity);
        }

        Button bt_back = (Button)findViewById(R.id.bt_permissions_close);
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });


        // Without extras the activity stays open and requests nothing; an invalid widget id
        // finishes it at once.
        Bundle extras = getIntent().getExtras();
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                finish();
            else {
                State state = State.getState(getApplicationContext(), appWidgetId);
                List<String> permissions = PermissionsActivity.getActualPermissions(getApplicationContext(), state.showTabs);
                requestPermissions(permissions);
            }
        }
    }

    private void closeActivity() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The user is prompted only when Utils returns a non-empty array; otherwise nothing is
     * requested and the activity stays open until the close button is pressed.
     */
    private void requestPermissions(List<String> actualPermissions) {
        String[] permissions = Utils.getPermissionNotGranted(getApplicationContext(), actualPermissions);
        if (permissions != null && permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            closeActivity();
        }
    }

    /**
     * Keys are tab-name prefixes matched with startsWith in getActualPermissions; calendar and
     * birthdays share the same array. A new map is built on each call.
     */
    public static HashMap<String, String[]> getPluginsPermissions() {
        HashMap<String, String[]> map = new HashMap<>();
        map.put("clock", PermissionsActivity.clockPermissions);
        map.put("callsInt", PermissionsActivity.callsIntPermissions);
        map.put("smsInt", PermissionsActivity.smsIntPermissions);
        map.put("contacts", PermissionsActivity.contactsPermissions);
        map.put("calendar", PermissionsActivity.calendarPermissions);
        map.put("birthdays", PermissionsActivity.calendarPermissions);
        return map;
    }

    /**
     * Storage is checked by its first entry and INTERNET on its own. Each non-null tab then adds
     * the permissions of every key it starts with: a "calendar" tab adds READ_CALENDAR, and
     * "calendar" with "birthdays" adds it twice. Tab permissions are added whether or not they are
     * already granted, so the list can repeat entries, and a null showTabs gives only the first
     * two checks.
     */
    public static List<String> getActualPermissions(Context context, String[] showTabs) {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            permissions.addAll(Arrays.asList(storagePermissions));
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (showTabs != null) {
            for (String str : showTabs) {
                if (str != null) {
                    HashMap<String, String[]> map = PermissionsActivity.getPluginsPermissions();
                    Set<Map.Entry<String, String[]>> set = map.entrySet();
                    if (set != null) {
                        for (Map.Entry<String, String[]> entry : set) {
                            if (entry != null) {
                                if (str.startsWith(entry.getKey())) {
                                    permissions.addAll(Arrays.asList(entry.getValue()));
                                }
                            }
                        }
                    }
                }
            }
        }

        return permissions;
    }
}
