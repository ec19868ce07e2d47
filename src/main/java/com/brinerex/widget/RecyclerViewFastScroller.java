/*
 * A drag bar shown beside a vertical list. setViews() inflates the caller's layout and finds the
 * bubble and the handle, and setRecyclerView() attaches the listener that moves the handle as the
 * list scrolls. Touches in the handle's column move the handle and jump the list to the matching
 * row. Both paths use height, this view's own height from onSizeChanged, to turn positions into
 * proportions, and setViews() must run before any scroll or touch arrives.
 */
package com.brinerex.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Sits beside a RecyclerView. The handle follows the list's scroll position and, when dragged,
 * scrolls the list; while dragging, the bubble shows the section title of the row there.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * The list's adapter implements this to give the bubble its text; without it the bubble keeps
     * whatever text it last had.
     */
    public interface FastScrollSectionProvider {
        String getSectionTitle(int position);
    }

    private TextView bubble;
    private View handle;
    private RecyclerView recyclerView;
    /**
     * This view's height in pixels, set in onSizeChanged; it stays 0 until the first layout, and
     * while it is 0 the list does not jump.
     */
    private int height;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the handle is dragged, the finger places it.
            if (handle == null || handle.isSelected()) return;
            // The offset as a share of the scrollable distance: range 5000, extent 1000 and offset
            // 2000 give 0.5, which centers the handle at half the height. A list that fits on
            // screen gives 0 and keeps the handle at the top.
            int scrollable = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            float proportion = scrollable <= 0 ? 0f : (float) recyclerView.computeVerticalScrollOffset() / scrollable;
            setViewPositions(proportion * height);
        }
    };

    public RecyclerViewFastScroller(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViews(int layoutId, int bubbleId, int handleId) {
        // Inflated into this view, so both ids must be in that layout; the bubble stays hidden
        // until a drag starts.
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        bubble = (TextView) findViewById(bubbleId);
        bubble.setVisibility(INVISIBLE);
        handle = findViewById(handleId);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaches from the previous list first, so the scroller never follows two lists at once.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(onScrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(onScrollListener);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Shown from the list's layout pass, after the parent measured it as gone: lay it out again.
        if (changedView == this && visibility == VISIBLE) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the handle's column starts a drag; touches beside it go on to the list.
                if (handle == null || event.getX() < handle.getX()) return false;
                // The selected state marks a drag, which the scroll listener checks so it does not
                // move the handle under the finger.
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
                // fall through
            case MotionEvent.ACTION_MOVE:
                setViewPositions(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            // Up and cancel both end the drag, and returning true keeps the gesture with this
            // view.
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        // Other actions, such as a second pointer, get LinearLayout's default handling.
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
        // With no adapter, an empty list or no layout yet, the list stays where it is.
        if (adapter == null || adapter.getItemCount() == 0 || height == 0) return;
        float proportion = Math.max(0f, Math.min(1f, y / height));
        // The touch y is clamped to 0..1 of the height and mapped to a row: with 200 rows and a
        // height of 1000, y = 500 gives row 100, and y = 1000 gives 200, capped to the last row,
        // 199. The list must use a LinearLayoutManager.
        int position = Math.min(adapter.getItemCount() - 1, (int) (proportion * adapter.getItemCount()));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        if (adapter instanceof FastScrollSectionProvider) {
            bubble.setText(((FastScrollSectionProvider) adapter).getSectionTitle(position));
        }
    }

    private void setViewPositions(float y) {
        // The handle centers on y and the bubble's bottom sits at y, each kept inside 0..height:
        // for a height of 1000, a handle of 100 and y = 20, the handle's top is clamped to 0.
        handle.setY(Math.max(0, Math.min(height - handle.getHeight(), y - handle.getHeight() / 2f)));
        bubble.setY(Math.max(0, Math.min(height - bubble.getHeight(), y - bubble.getHeight())));
    }
}
