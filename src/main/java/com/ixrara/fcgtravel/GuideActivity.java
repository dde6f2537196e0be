/*
 * Pages through four inflated guide layouts in a ViewPager whose adapter adds and removes the same
 * four View objects. The last page's start button opens the loading screen and finishes this
 * activity, so Back does not return to the guide.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide shown on first run; the start button of its last page opens the loading screen.
 */
public class GuideActivity extends Activity {
	/**
	 * Built once in onCreate and reused by the adapter; index 3 is the page that holds the start
	 * button.
	 */
	private List<View> views;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.guide_1, null));
		views.add(inflater.inflate(R.layout.guide_2, null));
		views.add(inflater.inflate(R.layout.guide_3, null));
		views.add(inflater.inflate(R.layout.guide_4, null));
		views.get(3).findViewById(R.id.iv_start_travel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, LoadingActivity.class));
				GuideActivity.this.finish();
			}
		});
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The identity check works because instantiateItem returns the page View itself as
				// the key object.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is in the container only while the pager keeps it: it is added here
				// and removed again in destroyItem.
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
