/*
 * Decodes a contact photo from a URI in two passes: a bounds-only pass fills in the image size,
 * decodeFile picks a power-of-two sample size from it, and a second pass builds the smaller
 * bitmap.
 */
package com.gardatia.plugins.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactsUtils {

    /**
     * Decodes the photo at photoUri (content:// or file://), subsampled by powers of two while
     * both sides stay at least reqWidth x reqHeight.
     */
    public static Bitmap decodeFile(Context context, String photoUri, int reqWidth, int reqHeight) throws FileNotFoundException {
        Uri uri = Uri.parse(photoUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        options.inSampleSize = 1;
        // For example, a 1000x800 image with 200x200 requested stops at 4, because 1000/8=125
        // falls below 200, so the result is about 250x200.
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        // Each pass opens a fresh stream because the first pass has already consumed its own
        // stream. A failure to close is ignored, so the decoded bitmap is still returned.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) { }
        }
    }
}
