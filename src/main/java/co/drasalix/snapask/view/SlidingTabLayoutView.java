/*
 * Builds a row of TextView tabs from a ViewPager's adapter and keeps them in step with the pager.
 * setViewPager adds a page listener, then makes one tab per page. Page scrolls feed the TabStrip a
 * position and an offset; its onDraw turns them into an indicator bar sliding between two tabs,
 * while the scroll view follows the same offset. setDistributeEvenly must come before
 * setViewPager, since tab widths are fixed as the tabs are made.
 */
package co.drasalix.snapask.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab strip for a ViewPager: one tab per page title (spans such as icons are kept), a tap selects
 * the page, and an indicator under the tabs follows the pager while it scrolls.
 */
public class SlidingTabLayoutView extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;

    public SlidingTabLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs are narrower, which the equal
        // weights need.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Removes tabs made by an earlier call before new ones are added.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mTabStrip.onPageScrolled(position, positionOffset);
                View tab = mTabStrip.getChildAt(position);
                if (tab != null) {
                    // Scrolls with the page: the tab at index 1 with left 200 and width 200, at
                    // offset 0.5, gives scrollTo(300).
                    scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Offset 0 puts the indicator exactly under the chosen tab, and only that tab is
                // marked selected.
                mTabStrip.onPageScrolled(position, 0f);
                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    mTabStrip.getChildAt(i).setSelected(i == position);
                }
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        // 16 dp of padding, turned into pixels at this screen's density.
        int padding = (int) (16 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // A final copy of i, so each listener keeps its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share of the strip; otherwise a tab is
            // as wide as its text and padding.
            LinearLayout.LayoutParams lp = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mTabStrip.addView(tab, lp);
            tab.setSelected(i == viewPager.getCurrentItem());
        }
        // Places the indicator under the current page before any scroll event arrives.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private static class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns it on so the indicator is
            // painted.
            setWillNotDraw(false);
            mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(mSelectedPosition);
            // With no tabs, or a position past the last tab, nothing is drawn.
            if (selected == null) return;
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            // Blends toward the next tab by the offset: a left of 0 and a next left of 200 at
            // offset 0.25 give 0.25 * 200 + 0.75 * 0 = 50.
            if (mSelectionOffset > 0f && next != null) {
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
            }
            // White unless a colorizer is set; the colour follows the tab the indicator starts
            // from.
            mIndicatorPaint.setColor(mColorizer != null ? mColorizer.getIndicatorColor(mSelectedPosition) : Color.WHITE);
            // A bar 3 dp tall, in pixels, along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }
}
