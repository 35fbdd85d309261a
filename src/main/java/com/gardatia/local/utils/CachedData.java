/*
 * Persists a widget's WidgetData list, notification count and prefix by Java serialization, into
 * one cache file per prefix and widget id named like prefix-5.cdata in the cache directory.
 * saveData writes the whole object and, on success, broadcasts a GET_COUNTERS action to
 * OfficeWidgetProvider. getData reads the object back and gives a fresh empty object when no file
 * exists yet.
 */
package com.gardatia.local.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.WidgetData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class CachedData implements Serializable{
	/**
	 * Fixed, so that files written earlier still deserialize after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	public static final int currentDataVersion = 1;
	private ArrayList<WidgetData> data;	
	public ArrayList<WidgetData> getData() {
		return data;
	}

	public void setData(ArrayList<WidgetData> data) {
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
	private String prefix;
	private int version;

	public CachedData(ArrayList<WidgetData> alwd,	
			int numberOfNotify, String prefix,
			int version)
	{		
		this.data = alwd;		
		this.numberOfNotify = numberOfNotify;
		this.prefix = prefix;
		this.version = version;
	}

	public static boolean saveData(CachedData cachedData,Context context,int appWidgetId)
	{
		FileOutputStream fos = null;
		boolean ok = true;

		try
		{
			// Uses the object's own prefix for the file name, which must match the prefix later
			// passed to getData for the file to be found.
			fos = new FileOutputStream(context.getCacheDir() + "/"
					+ cachedData.prefix + "-" + appWidgetId + ".cdata");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(cachedData);
			oos.flush();
			oos.close();

			{
				// Reached only after the write succeeded; any exception before it skips the
				// broadcast and makes the method return false.
				Intent streamIntent = new Intent(context,
						OfficeWidgetProvider.class);
				streamIntent
				.setAction("com.organizer.GET_COUNTERS");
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

	public static CachedData getData(String prefix,Context context, int appWidgetId) {
		FileInputStream fis = null;
		CachedData data = null;
		try
		{
			fis = new FileInputStream(context.getCacheDir() + "/"
					+ prefix + "-" + appWidgetId + ".cdata");
			ObjectInputStream oin = new ObjectInputStream(fis);
			data = (CachedData) oin.readObject();
			fis.close();
			oin.close();

		} catch (FileNotFoundException e)
		{
			// A missing file means nothing was cached yet, so an empty list with zero
			// notifications and the current version is returned.
			data = new CachedData(new ArrayList<WidgetData>(), 0,prefix,
					CachedData.currentDataVersion);
		} catch (Exception e)
		{
			// Any other failure, such as a corrupt or incompatible file, shows the message as a
			// toast and leaves the result null.
			Toast.makeText(context,
					e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		} finally
		{
			if (fis != null) try { fis.close(); } catch (IOException e) { }
		}

		return data;

	}

}
