/*
 * Serializes a widget's WidgetDataMulti list, notification count and prefix to a cache file named
 * prefix-id_multiline.cdata, separate from the single-line cache file. Save and load are static
 * synchronized and share the class lock, so within the process a load never runs while a save is
 * writing. A successful save broadcasts GET_COUNTERS to OfficeWidgetProvider, and deleteData
 * removes the same file.
 */
package com.gardatia.local.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardatia.OfficeWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class CachedDataMulti implements Serializable{
	private final static String TAG = CachedDataMulti.class.getSimpleName();
	private static final long serialVersionUID = 1L;
	/**
	 * Stored in each object's version field by the caller; the methods here do not compare it when
	 * reading.
	 */
	public static final int currentDataVersion = 3;
	private List<WidgetDataMulti> data;
	public List<WidgetDataMulti> getData() {
		return data;
	}

	public void setData(List<WidgetDataMulti> data) {
		this.data = data;
	}

	public int getNumberOfNotify() {
		return numberOfNotify;
	}

	public void setNumberOfNotify(int numberOfNotify) {
		this.numberOfNotify = numberOfNotify;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	private int numberOfNotify;
	/**
	 * Package-visible, unlike the other fields; it also forms the file name in saveData.
	 */
	String prefix;
	private int version;

	public CachedDataMulti(List<WidgetDataMulti> alwd,
			int numberOfNotify, String prefix,
			int version)
	{		
		this.data = alwd;		
		this.numberOfNotify = numberOfNotify;
		this.prefix = prefix;
		this.version = version;
	}

	synchronized public static boolean saveData(CachedDataMulti cachedData,Context context,int appWidgetId)
	{
		FileOutputStream fos = null;
		boolean ok = true;

		try
		{
			fos = new FileOutputStream(context.getCacheDir().getAbsolutePath() + "/"
					+ cachedData.prefix + "-" + appWidgetId + "_multiline.cdata");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(cachedData);
			oos.flush();
			oos.close();
			{
				Intent streamIntent = new Intent(context,
						OfficeWidgetProvider.class);
				streamIntent
				.setAction("com.organizer.GET_COUNTERS");
				if (Constants.DEBUG) Log.d(TAG,"ACTION_WIDGET_GET_COUNTERS was sent");
				context.sendBroadcast(streamIntent);
			}
		} catch (Exception e)
		{
			ok = false;
		} finally
		{
			if (fos != null) try { fos.close(); } catch (IOException e) { }
		}

		return ok;

	}

	/**
	 * Unlike the single-line cache, returns null for a missing file as well as for any exception
	 * or OutOfMemoryError while reading. Callers must therefore handle null rather than an empty
	 * object.
	 */
	synchronized public static CachedDataMulti getData(String prefix,Context context, int appWidgetId) {
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(context.getCacheDir().getAbsolutePath() + "/"
					+ prefix + "-" + appWidgetId + "_multiline.cdata");
			ObjectInputStream oin = new ObjectInputStream(fis);
			CachedDataMulti data = (CachedDataMulti) oin.readObject();
			fis.close();
			oin.close();
			return data;
		} catch (Exception e)
		{
		} catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		} finally
		{
			if (fis != null) try { fis.close(); } catch (IOException e) { }
		}

		return null;

	}

	/**
	 * Returns true only when the file existed and was deleted; returns false when there was
	 * nothing to delete or the deletion failed.
	 */
	public static boolean deleteData(String name, final Context context, int appWidgetId) {
		File cacheFile = new File(context.getCacheDir() +"/"+ name+ "-"+appWidgetId + "_multiline.cdata");
		if (cacheFile.exists()) return cacheFile.delete();
		else return false;
	}

}
