/*
 * Maps pager positions to freshly built controller fragments. FragmentPagerAdapter calls getItem
 * only when no fragment yet exists for that position, so each page's instance is reused after the
 * first build.
 */
package cn.synenia.jkf.controller.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.synenia.jkf.controller.fragment.AirMouseFragment;
import cn.synenia.jkf.controller.fragment.ApplicationFragment;
import cn.synenia.jkf.controller.fragment.MouseFragment;
import cn.synenia.jkf.controller.fragment.PressKeyFragment;
import cn.synenia.jkf.controller.fragment.TouchFragment;

/**
 * The controller's five pages, in the order of the layout's tabs: air mouse, keys, touch,
 * touchpad mouse, apps.
 */
public class ControllerPagerAdapter extends FragmentPagerAdapter {
    public ControllerPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return AirMouseFragment.newInstance();
            case 1:
                return PressKeyFragment.newInstance();
            case 2:
                return TouchFragment.newInstance();
            case 3:
                return MouseFragment.newInstance();
            // Position 4, and any value outside 0 to 3, yields the apps page, while getCount keeps
            // real positions within 0 to 4.
            default:
                return ApplicationFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Must match the pages in getItem. Raising it without adding a case would repeat the apps
        // page.
        return 5;
    }
}
