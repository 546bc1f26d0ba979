package abbi.io.abbisdk;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/*
 * ElementsPagerAdapter used to setup Element-Screen tabs
 *
 */
public class ElementsPagerAdapter extends FragmentPagerAdapter {
	/*
	 * holds titles for tabs
	 *
	 */
	private String titles[] = { "ELEMENTS", "SCREENS" };

	/*
	 * constant defines pages count
	 *
	 */
	final int pageCount = 2;

	public ElementsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/*
	 * Factory method for page fragments
	 *
	 */
	public BaseElementFragment createPage(int position) {
		BaseElementFragment page = null;
		Bundle bundle = new Bundle();

		switch (position) {
			case 0:
				page = new CampaignListFragment();
				bundle.putInt("state", 6);
				page.setArguments(bundle);

				break;
			case 1:
				page = new ItemListFragment();
				bundle.putInt("state", 7);
				page.setArguments(bundle);

				break;
		}

		return page;
	}

	/*
	 * Pages count
	 *
	 */
	@Override
	public int getCount() {
		return pageCount;
	}

	/*
	 * Returns fragment for position
	 *
	 */
	@Override
	public Fragment getItem(int position) {
		return createPage(position);
	}

	/*
	 * Returns page title
	 *
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
