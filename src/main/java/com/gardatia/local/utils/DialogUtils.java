/*
 * Static helpers that build and show standard Android dialogs and bind spinners. The alert helpers
 * resolve strings, build an AlertDialog and show it at once. buildProgressDialog only configures a
 * non-cancelable ProgressDialog and leaves showing and dismissing to the caller, as
 * LoadPreviewTask does. The spinner helpers look a Spinner up in an activity's layout, attach an
 * adapter and preselect a position.
 */
package com.gardatia.local.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.gardatia.R;

public class DialogUtils {

    /**
     * Resolves both resource ids through the context and hands the strings to the String overload.
     */
    public static void showAlertDialog(Context c, int title, int message) {
        showAlertDialog(c, c.getString(title), c.getString(message));
    }

    public static void showAlertDialog(Context c, String title, String message) {
        // A null context makes the call do nothing instead of failing.
        if (c != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(c).setMessage(message).setPositiveButton(R.string.ok, null);
            if (title != null) {
                alertDialog.setTitle(title);
            }
            try {
                alertDialog.show();
            } catch (Exception e) { // fall back to a toast if the dialog cannot be shown
                Toast.makeText(c, title + " " + message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument,
     * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; a title of 0 means no title is set.
     */
    public static void showSelectDialog(Context c, int title, int message, int positive, int negative, DialogInterface.OnClickListener listener) {
        if (c != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c).setMessage(message).setPositiveButton(positive, listener).setNegativeButton(negative, listener);
            if (title != 0) {
                builder.setTitle(title);
            }
            builder.show();
        }
    }

    public static ProgressDialog buildProgressDialog(Context context, String title, String message) {

        ProgressDialog progressDialog = new ProgressDialog(context);

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        if (title != null) {
            progressDialog.setTitle(title);
        }

        progressDialog.setMessage(message);

        return progressDialog;

    }

    public static Spinner setSpinner(Activity activity, int id, String[] data, int selection) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, data);
        sizeAdapter
                .setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner.setAdapter(sizeAdapter);
        // Passing false selects without animation; selection must be a valid index into data.
        spinner.setSelection(selection, false);
        return spinner;
    }

    public static Spinner setSpinner(Activity activity, int id, SpinnerAdapter adapter, int selection) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection, false);
        return spinner;
    }

}
