/*
 * Supplies a fixed two-tab pager: a campaign selection tab and a goal selection tab, each given a
 * 'state' argument. Each fragment reports its ticked count. The count rewrites that tab's title
 * and calls notifyDataSetChanged so the pager reads the titles again.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    final int tabCount = 2;
    /**
     * Mutable titles: entries 0 and 1 are rewritten by the count listeners and read by
     * getPageTitle.
     */
    private String[] tabTitles = new String[]{ "CAMPAIGNS", "GOALS"};

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * FragmentPagerAdapter calls this only when it holds no fragment for the position, so each
     * count listener is attached to the fragment made here. Positions other than 0 and 1 return
     * null.
     */
    @Override
    public Fragment getItem(int position) {

        Fragment f = null;

       Bundle args = new Bundle();

        switch (position) {

            case 0:

                CampaignSelectionFragment campaignFragment = new CampaignSelectionFragment();
                campaignFragment.setCountChangeListener(new CountChangeListener()
                {
                    @Override
                    public void onCountChanged(int count)
                    {
                        // A count of 3 gives 'CAMPAIGNS (3)', and 0 restores the bare title.
                        if (count != 0)
                        {
                            tabTitles[0] = "CAMPAIGNS (" + count + ")";
                        }
                        else
                        {
                            tabTitles[0] = "CAMPAIGNS";
                        }

                        notifyDataSetChanged();
                    }
                });

                f = campaignFragment;

                args.putInt("state", 2);

                f.setArguments(args);

                break;

            case 1:

                GoalSelectionFragment tourFragment = new GoalSelectionFragment();
                tourFragment.setCountChangeListener(new CountChangeListener()
                {
                    @Override
                    public void onCountChanged(int count)
                    {
                        if (count != 0)
                        {
                            tabTitles[1] = "GOALS ("+count+")";
                        }
                        else
                        {
                            tabTitles[1] = "GOALS";
                        }

                        notifyDataSetChanged();
                    }
                });

                f = tourFragment;

                args.putInt("state", 4);

                f.setArguments(args);

                break;
        }
        return f;
    }

    public interface CountChangeListener
    {
        public void onCountChanged(int count);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }

}
