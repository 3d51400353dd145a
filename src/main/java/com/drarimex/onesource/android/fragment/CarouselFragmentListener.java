/*
 * Wraps the CarouselFragment passed to its constructor as a UsageTracker.OpenFileListener, so the
 * fragment can be registered with the tracker through this object.
 */
package com.drarimex.onesource.android.fragment;

import com.drarimex.onesource.android.support.UsageTracker;

public final class CarouselFragmentListener implements UsageTracker.OpenFileListener {

    private final CarouselFragment carouselFragment;

    public CarouselFragmentListener(CarouselFragment carouselFragment) {
        this.carouselFragment = carouselFragment;
    }

}
