/*
 * Hosts three Page instances stacked in a frame and rotates the roles current, previous and next
 * among them, so turning a page changes visibility and indices instead of rebuilding views. Flings
 * and taps, read by a GestureDetector used both when intercepting and when handling touches, call
 * moveNext or movePrevious. Those methods slide pages with translate animations built in
 * onSizeChanged. The has-previous and has-next flags decide whether a move happens.
 */
package com.raldavik.bookreader.pdb2.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.raldavik.bookreader.pdb2.R;

public class PageSwitcher extends FrameLayout {
    
    /**
     * Minimum horizontal distance in pixels between fling start and end before the fling turns a
     * page.
     */
    private static final int MAJOR_MOVE = 60;
    
    private Page[] mPages;

    private GestureDetector mGestureDetector;

    private TranslateAnimation mInLeft;

    private TranslateAnimation mOutLeft;

    private TranslateAnimation mInRight;

    private TranslateAnimation mOutRight;

    private int mAnimDuration = 500;

    /**
     * The three indices into mPages always hold 0, 1 and 2 in some order; each move permutes them.
     */
    private int mCurrentPage;

    private int mNextPage;

    private int mPreviousPage;
    
    /**
     * Found in onFinishInflate; taps turn pages only while it is GONE.
     */
    private View mControlPanel;
    
    private int mWidth;

    private OnMoveListener mOnMoveListener;
    
    private boolean mHasPrevious;
    
    private boolean mHasNext;

    public PageSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The pages are added in the constructor, before the inflater adds the XML children, so
        // they lie beneath those children, such as the control panel.
        mPages = new Page[] { new Page(context), new Page(context), new Page(context) };
        addView(mPages[0].getView());
        addView(mPages[1].getView());
        addView(mPages[2].getView());
        
        mCurrentPage = 0;
        mPreviousPage = 1;
        mNextPage = 2;
        
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final float screenWidth = size.x;
        
        // Gesture processing
        final double leftBound = screenWidth * 2.0 / 5.0;
        // Taps in the left two fifths go to the next page and taps in the right two fifths to the
        // previous one; a tap in the middle fifth is consumed without a move. On a 480 pixel
        // screen the bounds are 192 and 288.
        final double rightBound = screenWidth * 3.0 / 5.0;
        GestureDetector.SimpleOnGestureListener onGesture = 
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                int diffX = (int) (e2.getX() - e1.getX());
                // Only mostly horizontal flings longer than MAJOR_MOVE count; a rightward fling,
                // with positive velocityX, goes to the next page.
                if (Math.abs(diffX) > MAJOR_MOVE && Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX > 0) {
                        moveNext(true);
                    } else {
                        movePrevious(true);
                    }
                    result = true;
                }
                return result;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean result = false;
                if (mControlPanel.getVisibility() == View.GONE) {
                    result = true;
                    float x = e.getX();
                    if (x < leftBound) {
                        moveNext(true);
                    } else if (x > rightBound){
                        movePrevious(true);
                    }
                }
                // While the control panel is showing, the tap is not consumed here and the default
                // handling decides.
                if (!result) {
                    result = super.onSingleTapConfirmed(e);
                }
                return result;
            }
        };
        mGestureDetector = new GestureDetector(context, onGesture);
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        
        // The animations depend on the width, so they are rebuilt on every size change and exist
        // only after the first one.
        mWidth = w;

        // Init animations
        mInLeft = new TranslateAnimation(mWidth, 0f, 0f, 0f);
        mOutLeft = new TranslateAnimation(0f, -mWidth, 0f, 0f);
        mInRight = new TranslateAnimation(-mWidth, 0f, 0f, 0f);
        mOutRight = new TranslateAnimation(0f, mWidth, 0f, 0f);

        mInLeft.setDuration(mAnimDuration);
        mOutLeft.setDuration(mAnimDuration);
        mInRight.setDuration(mAnimDuration);
        mOutRight.setDuration(mAnimDuration);
    }

    @Override
    protected void onFinishInflate() {
        // Leaves only the current page visible; this runs after the XML children are inflated,
        // which is also when the control panel can be found.
        mPages[mPreviousPage].getView().setVisibility(View.GONE);
        mPages[mNextPage].getView().setVisibility(View.GONE);
        mControlPanel = findViewById(R.id.control_panel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of each gesture it starts handling.
        return true;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes touches away from children only when the detector reports that it consumed a fling
        // or tap.
        return mGestureDetector.onTouchEvent(event);
    }
    
    public void destroy() {
        for (Page page : mPages) {
            page.destroy();
        }
        // No other method may be called after this, since each of them reads mPages.
        mPages = null;
    }

    public Page getCurrentPage() {
        return mPages[mCurrentPage];
    }

    public Page getPreviousPage() {
        return mPages[mPreviousPage];
    }

    public Page getNextPage() {
        return mPages[mNextPage];
    }

    public void reviseTextLevelParams(final Context context) {
        for (Page page : mPages) {
            page.reviseTextLevelParams(context);
        }
    }

    public void reviseTextColor(final Context context) {
        for (Page page : mPages) {
            page.reviseTextColor(context);
        }
    }
    
    public void reviseBackgroundColor(final Context context) {
        for (Page page : mPages) {
            page.reviseBackgroundColor(context);
        }
    }
    
    public void setBookTitle(final String title) {
        for (Page page : mPages) {
            page.setBookTitle(title);
        }
    }
    
    public void setOnMoveListener(final OnMoveListener listener) {
        mOnMoveListener = listener;
    }
    
    public void setHasPrevious(final boolean value) {
        mHasPrevious = value;
    }
    
    public void setHasNext(final boolean value) {
        mHasNext = value;
    }

    /**
     * Brings the previous page in from the right while the current slides out to the left, then
     * rotates roles: current becomes the old previous, previous the old next, next the old
     * current. From current 0, previous 1, next 2 this gives 1, 2, 0.
     */
    public void movePrevious(final boolean animate) {

        if (mHasPrevious) {

            View previousPage = mPages[mPreviousPage].getView();
            View currentPage = mPages[mCurrentPage].getView();

            previousPage.setVisibility(View.VISIBLE);

            if (animate) {
                previousPage.startAnimation(mInLeft);
                currentPage.startAnimation(mOutLeft);
            }

            currentPage.setVisibility(View.GONE);

            int temp = mCurrentPage;
            mCurrentPage = mPreviousPage;
            mPreviousPage = mNextPage;
            mNextPage = temp;
        }
        
        if (mOnMoveListener != null) {
            mOnMoveListener.onMovePrevious();
        }
    }

    /**
     * Mirror of movePrevious: next slides in from the left and current out to the right. From
     * current 0, previous 1, next 2 the roles become current 2, previous 0, next 1.
     */
    public void moveNext(final boolean animate) {

        if (mHasNext) {

            View nextPage = mPages[mNextPage].getView();
            View currentPage = mPages[mCurrentPage].getView();

            nextPage.setVisibility(View.VISIBLE);

            if (animate) {
                nextPage.startAnimation(mInRight);
                currentPage.startAnimation(mOutRight);
            }

            currentPage.setVisibility(View.GONE);

            int temp = mCurrentPage;
            mCurrentPage = mNextPage;
            mNextPage = mPreviousPage;
            mPreviousPage = temp;
        }
        
        if (mOnMoveListener != null) {
            mOnMoveListener.onMoveNext();
        }
    }
    
    // Callback interface
    public interface OnMoveListener {
        /**
         * Called once per movePrevious or moveNext call, including when the has-previous or
         * has-next flag blocked the move.
         */
        void onMovePrevious();
        void onMoveNext();
    }
    
}
