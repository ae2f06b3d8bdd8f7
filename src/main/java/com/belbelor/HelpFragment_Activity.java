/*
 * Shows two help pages in a swipeable ViewPager inside a window without a title bar. A button at
 * the bottom closes the screen the same way the system back key does.
 */
package com.belbelor;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HelpFragment_Activity extends FragmentActivity {

    private class MyPagerAdapter extends FragmentPagerAdapter {

        private MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem, because any other position would get null.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // The strings passed here only become each fragment's "msg" argument.
            switch (position) {
                case 0:
                    return HelpFragment_Info1.newInstance("FirstFragment, Instance 1");
                case 1:
                    return HelpFragment_Info2.newInstance("SecondFragment, Instance 1");
            }
            return null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_help_main);

        // Locate the ViewPager
        ViewPager vpPager = (ViewPager) findViewById(R.id.viewPager);
        // Set the ViewPagerAdapter into ViewPager
        vpPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

        Button buttongoback = (Button) findViewById(R.id.butVolver);
        // Capture button clicks
        buttongoback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Follows the normal back handling, so the activity closes just as with the system
                // back key.
                onBackPressed();
            }
        });
    }



}
