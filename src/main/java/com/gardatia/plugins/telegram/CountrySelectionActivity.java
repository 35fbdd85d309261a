/*
 * Shows the grouped country list and keeps the header of the top visible group pinned and fading
 * while that group scrolls away. Pixel sizes derived from screen density are stored in static
 * fields during onCreate, and the scroll listener reads them.
 */
package com.gardatia.plugins.telegram;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.plugins.telegram.adapters.GroupCountryListViewAdapter;

public class CountrySelectionActivity extends FragmentActivity {
	private GroupCountryListViewAdapter	mAdapter;
	private ListView					listView;

	public static int					fiveDpPadding;
	public static int					whiteColor				= Color.parseColor("#ffffffff");
	public static int					twentyTwoSpTextSize;
	public static int					fortyFourSp;
	public static int					eightyEightSp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.telegram_activity_country_selection);

		listView = (ListView) findViewById(R.id.listView);
		mAdapter = new GroupCountryListViewAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setSelector(android.R.color.transparent);

		// At 320 dpi, 5 becomes 10 px and 22 becomes 44 px, which makes the two shifted sizes 88
		// and 176 px.
		fiveDpPadding = convertToPixels(5);
		twentyTwoSpTextSize = convertToPixels(22);
		fortyFourSp = twentyTwoSpTextSize << 1;
		eightyEightSp = twentyTwoSpTextSize << 2;

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// The header padding mirrors the row's negative top: for example, a top of -100 px
				// with 10 px padding gives 110. The padding is capped at the row height minus
				// fortyFourSp, so the header stops at the group's bottom.
				View v = listView.getChildAt(0);
				if (v != null) {

					// the header of the first visible group sticks to the top until the group scrolls away
					((LinearLayout) v).getChildAt(0).setPadding(0,
							Math.min(fiveDpPadding - v.getTop(), v.getHeight() - fortyFourSp), 0, 0);

					int color = whiteColor;
					if (v.getHeight() + v.getTop() < eightyEightSp) {
						// Near the top, the header's alpha scales with the group's visible height,
						// e.g. half of eightyEightSp gives alpha 0x7F; the RGB bits stay white.
						color = (int) ((double) (v.getHeight() + v.getTop()) / eightyEightSp * 0xFF) << 24 | (whiteColor & 0x00FFFFFF);
					}

					((TextView) (((LinearLayout) v).getChildAt(0))).setTextColor(color);

					// The second row gets the default padding and white text back, since it may
					// still carry the adjustments made while it was the first row.
					View nv = listView.getChildAt(1);
					if (nv != null) {
						((LinearLayout) nv).getChildAt(0).setPadding(0, fiveDpPadding, 0, 0);
						((TextView) (((LinearLayout) nv).getChildAt(0))).setTextColor(whiteColor);
					}

				}
			}

		});

	}

	/**
	 * Scales dp by densityDpi over the 160 dpi baseline. The sp-named sizes also go through this
	 * density scale rather than the font scale.
	 */
	public int convertToPixels(float dp) {
		final float densityDpi = getResources().getDisplayMetrics().densityDpi;
		return (int) (densityDpi / DisplayMetrics.DENSITY_DEFAULT * dp);
	}
}
