package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its adapter when the view is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

public DetachingRecyclerView(Context context) {
super(context);
}

public DetachingRecyclerView(Context context, AttributeSet attrs) {
super(context, attrs);
}

public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
super(context, attrs, defStyle);
}

@Override
public void onDetachedFromWindow() {
super.onDetachedFromWindow();
// Clearing the adapter on detach unregisters this view from it, and true removes and recycles the
// existing child views. The adapter stays null after reattachment until it is set again.
swapAdapter(null, true);
}

}
