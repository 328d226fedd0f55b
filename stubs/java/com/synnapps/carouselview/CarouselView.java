/*
 * Stand-in for com.synnapps.carouselview.CarouselView of the CarouselView library (not served
 * here). A banner of image pages: setPageCount makes one ImageView per page and has the
 * ImageListener fill each; one page shows at a time, and while the view is on screen it turns to
 * the next page every 3.5 s, back to the first after the last. No custom XML attributes.
 * getCurrentItem (the page showing) is for tests to read.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CarouselView extends FrameLayout {

    private static final long PAGE_INTERVAL_MILLIS = 3500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageListener imageListener;
    private int pageCount;
    private int currentPage;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            showPage((currentPage + 1) % pageCount);
            handler.postDelayed(this, PAGE_INTERVAL_MILLIS);
        }
    };

    public CarouselView(Context context) {
        super(context);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        handler.removeCallbacks(nextPage);
        removeAllViews();
        for (int position = 0; position < pageCount; position++) {
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (imageListener != null) {
                imageListener.setImageForPosition(position, page);
            }
        }
        if (pageCount > 0) {
            showPage(0);
        }
        startTurning();
    }

    public int getCurrentItem() {
        return currentPage;
    }

    private void showPage(int page) {
        currentPage = page;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == page ? View.VISIBLE : View.GONE);
        }
    }

    private void startTurning() {
        handler.removeCallbacks(nextPage);
        if (pageCount > 1 && isAttachedToWindow()) {
            handler.postDelayed(nextPage, PAGE_INTERVAL_MILLIS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTurning();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }
}
