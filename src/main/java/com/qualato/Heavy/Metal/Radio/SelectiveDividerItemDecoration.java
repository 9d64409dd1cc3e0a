/*
 * Reserves gaps between RecyclerView items and draws the theme's list divider in them: above each
 * item when vertical, left of it when horizontal, for items whose view holder agrees through
 * DividableItem. getItemOffsets sets each gap to the divider size plus padding, with extra spacing
 * for one start item and the last item, and onDraw paints the drawable at the leading edge of that
 * gap. Both ask shouldDivide, so the gaps and the drawn dividers go to the same items.
 * getItemOffsets skips adapter position 0, while onDraw skips child index 0. The orientation is
 * fixed in the constructor.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
  /**
   * Orientation codes; the constructor rejects any other value.
   */
  private static final int HORIZONTAL = 0;

  private static final int VERTICAL = 1;

  private Drawable divider;

  private int orientation;

  /**
   * Gap in pixels between a divider and its item, read from material_padding.
   */
  private int padding;

  /**
   * Extra spacing for the start item and the last item; it starts equal to padding.
   */
  private int spacing;

  private boolean includeFirst;

  /**
   * Result of shouldDivide for holders that do not implement DividableItem; it is not assigned in
   * this class, so it stays false.
   */
  private boolean drawDefault;

  public SelectiveDividerItemDecoration(final Context context,
      final AttributeSet attributeSet, final int orientation) {
    // Reads the theme's listDivider drawable; recycle returns the TypedArray to the framework once
    // the drawable has been taken.
    final TypedArray a = context.obtainStyledAttributes(attributeSet,
        new int[] { android.R.attr.listDivider });
    divider = a.getDrawable(0);
    a.recycle();

    if (orientation != VERTICAL && orientation != HORIZONTAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
    includeFirst = true;
    padding = context.getResources()
        .getDimensionPixelOffset(R.dimen.material_padding);
    spacing = padding;
  }

  /**
   * The view holder decides per item if it implements DividableItem, otherwise drawDefault
   * applies.
   */
  private boolean shouldDivide(final View view, final RecyclerView parent) {
    final RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
    if (vh instanceof DividableItem) {
      return ((DividableItem) vh).isDividable();
    }
    return drawDefault;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.support.v7.widget.RecyclerView.ItemDecoration#
   * getItemOffsets(android.graphics.Rect,android.view.View,
   * android.support.v7.widget.RecyclerView,
   * android.support.v7.widget.RecyclerView.State)
   */
  @Override
  public void getItemOffsets(final Rect outRect, final View view,
      final RecyclerView parent, final RecyclerView.State state) {

    final int itemPosition = parent.getChildLayoutPosition(view);
    final int itemCount = parent.getAdapter().getItemCount();

    int perItemStartSpacing = 0;
    int perItemEndSpacing = 0;

    // With includeFirst set, position 1 gets the start spacing; otherwise position 0 does. The
    // last position gets end spacing unless it is also that start position.
    if ((includeFirst ? 1 : 0) == itemPosition) {
      perItemStartSpacing = spacing;
    } else if (itemPosition == itemCount - 1) {
      perItemEndSpacing = spacing;
    }

    // assign the decoration spacing
    if (itemPosition > 0 && shouldDivide(view, parent)) {
      // Example, vertical, padding 16, divider height 2: position 1 gets top 2+16+16=34, bottom 0;
      // the last of six items gets top 2+0+16=18, bottom 16.
      final int itemSpacingWithDivider = perItemStartSpacing + padding;
      if (orientation == VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, divider.getIntrinsicHeight() + itemSpacingWithDivider,
            0, perItemEndSpacing);
      } else {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(divider.getIntrinsicWidth() + itemSpacingWithDivider, 0,
            perItemEndSpacing, 0);
      }
    } else {
      // Position 0 and non-dividable items get only start or end spacing, with no room for a
      // divider.
      if (orientation == VERTICAL) {
        outRect.set(0, perItemStartSpacing, 0, perItemEndSpacing);
      } else {
        outRect.set(perItemStartSpacing, 0, perItemEndSpacing, 0);
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.support.v7.widget.RecyclerView.ItemDecoration#onDraw
   * (android.graphics.Canvas,
   * android.support.v7.widget.RecyclerView,
   * android.support.v7.widget.RecyclerView.State)
   */
  @Override
  public void onDraw(final Canvas c, final RecyclerView parent,
      final RecyclerView.State state) {
    if (orientation == VERTICAL) {
      final int left = parent.getPaddingLeft();
      final int right = parent.getWidth() - parent.getPaddingRight();

      final int childCount = parent.getChildCount();
      final int height = divider.getIntrinsicHeight();

      // notice that we start at item #1
      for (int i = 1; i < childCount; i++) {
        // Indexes run over attached children, not adapter positions, so the first visible child
        // never gets a divider drawn.
        final View child = parent.getChildAt(i);
        if (shouldDivide(child, parent)) {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
              .getLayoutParams();

          // Adds the child's animated translation, rounded to whole pixels, so the divider moves
          // with the item during animations.
          final int tx = (int) (child.getTranslationY() + 0.5f);
          // The divider's bottom sits at the child's outer top edge, inside the gap reserved by
          // getItemOffsets.
          final int top = child.getTop() - params.topMargin - height + tx;
          final int bottom = top + height;

          divider.setBounds(left, top, right, bottom);
          divider.draw(c);
        }
      }
    } else {
      final int top = parent.getPaddingTop();
      final int bottom = parent.getHeight() - parent.getPaddingBottom();

      final int childCount = parent.getChildCount();
      final int width = divider.getIntrinsicHeight();

      // notice that we start at item #1
      for (int i = 1; i < childCount; i++) {
        final View child = parent.getChildAt(i);
        if (shouldDivide(child, parent)) {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
              .getLayoutParams();

          // Same rounding of translation as the vertical branch, here along the x axis.
          final int tx = (int) (child.getTranslationX() + 0.5f);
          final int left = child.getLeft() - params.leftMargin - width + tx;
          final int right = left + width;

          divider.setBounds(left, top, right, bottom);
          divider.draw(c);
        }
      }
    }
  }

  /**
   * Implemented by view holders that choose for themselves whether a divider precedes their item.
   */
  public interface DividableItem {
    public boolean isDividable();
  }
}
