/*
 * Stand-in for com.synnapps.carouselview.ImageListener of the CarouselView library (not served
 * here). Fills the image of one page of a CarouselView.
 */
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {

    void setImageForPosition(int position, ImageView imageView);
}
