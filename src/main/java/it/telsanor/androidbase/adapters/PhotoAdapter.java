/*
 * Feeds a ViewPager from a PageLoader. The page count comes from the loader, and each page is a
 * PhotoFragment that carries its position in its arguments. When its view is created, the fragment
 * asks the loader to fill its inflated layout. As the pager's listener, the adapter tells the
 * loader to stop the parent from intercepting touches at the start of each drag.
 */
package it.telsanor.androidbase.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.telsanor.androidbase.R;

/**
 * One page per item of the loader, each a fragment that the loader fills. As the pager's page
 * listener it keeps the parent off the swipe once the user starts dragging.
 */
public class PhotoAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	PageLoader loader;

	public PhotoAdapter(FragmentManager fm, PageLoader loader) {
		super(fm);
		this.loader = loader;
	}

	@Override
	public int getCount() {
		return loader.getItemsCount();
	}

	@Override
	public Fragment getItem(int position) {
		PhotoFragment fragment = new PhotoFragment();
		// The loader is set on the field, which a fragment restored from saved state does not get
		// back. In that case the null check in onCreateView leaves the page's layout empty.
		fragment.loader = loader;
		Bundle args = new Bundle();
		args.putInt("index", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_DRAGGING)
			loader.disallowParentIntercept();
	}

	public static class PhotoFragment extends Fragment {

		PageLoader loader;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.adapter_photo_page, container, false);
			if (loader != null)
				loader.loadPage(getArguments().getInt("index"), view);
			return view;
		}
	}
}
