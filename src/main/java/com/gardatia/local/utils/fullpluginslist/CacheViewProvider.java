package com.gardatia.local.utils.fullpluginslist;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Process-wide singleton that caches one ViewGroup per widget id.
 */
public class CacheViewProvider {

	private static CacheViewProvider instance;

	private Context mContext;
	private SparseArray<ViewGroup> cacheContainer = new SparseArray<ViewGroup>();

	private final int MAX_CACHE_SIZE = 10;

	private CacheViewProvider(Context context) {
		this.mContext = context;
	}

	/**
	 * The first caller's context is kept, and contexts passed later are ignored.
	 */
	public static CacheViewProvider getInstance(Context context) {
		if (instance == null) {
			instance = new CacheViewProvider(context);
		}
		return instance;
	}

	/**
	 * add view to cache
	 * 
	 * @param appWidgetId
	 * @param view
	 */
	public void addCache(int appWidgetId, ViewGroup view) {
		// At 10 entries the whole cache is dropped instead of evicting one, so the next put leaves
		// a single entry. This happens even when the id is already cached.
		if (cacheContainer.size() >= MAX_CACHE_SIZE) {
			cacheContainer.clear();
		}
		cacheContainer.put(appWidgetId, view);
	}

	/**
	 * get view from cache
	 * 
	 * @param appWidgetId
	 * @return view
	 */
	public ViewGroup getCache(int appWidgetId) {
		// Returns null when nothing is cached for this id.
		return cacheContainer.get(appWidgetId);
	}

	/**
	 * remove cache for certain appWdigetId
	 * 
	 * @param appWidgetId
	 */
	public void removeCache(int appWidgetId) {
		// Removing an id that is not cached does nothing.
		if (cacheContainer.indexOfKey(appWidgetId) >= 0) {
			cacheContainer.remove(appWidgetId);
		}
	}
}
