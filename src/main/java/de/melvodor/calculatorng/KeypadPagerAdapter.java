/*
 * Gives the keypad pager two pages and creates a new KeypadFragment for each. Each fragment gets
 * the "keypad" argument position+1: page 0 gets 1 for the default keypad, page 1 gets 2 for the
 * advanced one.
 */
package de.melvodor.calculatorng;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class KeypadPagerAdapter extends FragmentPagerAdapter {
    final int PAGECOUNT = 2;

    public KeypadPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        KeypadFragment kpf = new KeypadFragment();

        Bundle data = new Bundle();
        data.putInt("keypad", position+1);
        kpf.setArguments(data);

        return kpf;
    }

    @Override
    public int getCount() {
        return PAGECOUNT;
    }
}
