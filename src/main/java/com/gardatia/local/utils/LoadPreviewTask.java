/*
 * Downloads an image from a URL on a background thread and shows it in a preview dialog.
 * onPreExecute shows a cancelable progress dialog on the UI thread and doInBackground fetches and
 * decodes the bitmap. Then onPostExecute, or onCancelled after cancellation, dismisses that
 * dialog. A null bitmap from any download or decode failure leads to an error alert instead of the
 * preview.
 */
package com.gardatia.local.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.gardatia.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadPreviewTask extends AsyncTask<Void, Void, Bitmap> {

	private static final String LOG_TAG = LoadPreviewTask.class.getSimpleName();

	private Context mContext;

	private ProgressDialog mProgressDialog;

	private String mUrl;

	public LoadPreviewTask(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = DialogUtils.buildProgressDialog(mContext, null, mContext.getString(R.string.loading_message));
		// Overrides the non-cancelable default from buildProgressDialog so the back key can close
		// the dialog. Cancelling it cancels the task with interruption, which sends completion to
		// onCancelled instead of onPostExecute.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				LoadPreviewTask.this.cancel(true);
			}
		});
		
		mProgressDialog.show();
		
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap result = null;
		InputStream content = null;
		
		try {
			URL url = new URL(mUrl);
			content = (InputStream) url.getContent();
			// decodeStream returns null when the stream holds no decodable image, the same result
			// the caught exceptions leave.
			result = BitmapFactory.decodeStream(content);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (content != null) try { content.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		
		return result;
	}
	
	@Override
	protected void onCancelled() {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		
		super.onPostExecute(result);
		
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		// Every failure path ends here, so the connection error is shown even when the cause was a
		// bad URL or undecodable data.
		if(result == null) {
			DialogUtils.showAlertDialog(mContext, R.string.error_title,
					R.string.error_connection_not_avaible);
		} else {
			Log.i(LOG_TAG, "image Loaded, width: " + result.getWidth());
			Log.i(LOG_TAG, "image Loaded, height: " + result.getHeight());
			
			Dialog previewDialog = new Dialog(mContext);
			// requestFeature has to run before setContentView, or the window rejects the feature
			// request.
			previewDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			previewDialog.setContentView(R.layout.dialog_preview);

			ImageView image = (ImageView) previewDialog.findViewById(R.id.dialog_preview_image);
			image.setImageBitmap(result);
			
			previewDialog.show();
		}
		
		
	}

}
