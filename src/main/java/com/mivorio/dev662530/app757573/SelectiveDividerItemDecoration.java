/*
 * Adds spacing and list-divider lines between RecyclerView items in a linear layout.
 * getItemOffsets reserves room around each item: extra edge spacing at the first position after
 * the header and at the end, plus spacing and the divider's thickness before items that want a
 * divider. onDraw then paints the theme's listDivider drawable at the leading edge of each
 * qualifying visible child except the first. Each item's view holder decides, through the
 * DividerFilter interface, whether that item gets a divider.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private int spacing;
    private int edgeSpacing;
    /**
     * Never assigned in this class, so it stays false. Items whose view holder does not implement
     * DividerFilter therefore get no divider.
     */
    private boolean drawByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation){
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if(orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL){
            throw new IllegalArgumentException("invalid orientation");
        }else {
            this.orientation = orientation;
            // Always true, so position 0 is treated as a header and the leading edge spacing goes
            // to position 1.
            this.hasHeader = true;
        }

        spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = spacing;

    }


    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        boolean retval = drawByDefault;

        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerFilter) {
            retval = ((DividerFilter) viewHolder).shouldDivide();
        }
        return retval;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int offsetStart = 0;
        int offsetEnd = 0;

        int itemPosition = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        // With a header, the start edge spacing lands on position 1, the first real item. Because
        // of the else-if, an item that is both at position 1 and last gets only the start edge
        // spacing.
        int headerCount = hasHeader?1:0;
        if(itemPosition == headerCount){
            offsetStart += edgeSpacing;
        }else if(itemPosition == (parent.getAdapter().getItemCount()-1)){
            offsetEnd += edgeSpacing;
        }


        // Position 0 never gets divider space. For example, in a vertical list with spacing of 16
        // px and a divider 2 px high, a dividing item at position 1 that is not last gets
        // offsetStart 16 + 16 = 32, so its top offset is 34. A non-dividing middle item gets 0 on
        // both sides.
        if(itemPosition > 0) {
            if(shouldDrawDivider(view, parent)) {
                offsetStart += spacing;

                if (orientation == LinearLayoutManager.VERTICAL) {
                    outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                    outRect.set(0, offsetStart + divider.getIntrinsicHeight(), 0, offsetEnd);
                } else {
                    outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                    outRect.set(offsetStart + divider.getIntrinsicWidth(), 0, offsetEnd, 0);
                }
            }else{
                if (orientation == LinearLayoutManager.VERTICAL) {
                    outRect.set(0, offsetStart, 0, offsetEnd);
                } else {
                    outRect.set(offsetStart, 0, offsetEnd, 0);
                }
            }

        }else{
            if(orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, offsetStart, 0, offsetEnd);
            }else{
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }
        }
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int divHeight = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first visible child never has a divider drawn,
            // whatever adapter position it holds.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adding 0.5 before the int cast rounds positive translations, so the divider
                    // follows the child during item animations.
                    final int transTop = (int) (child.getTranslationY() + 0.5f);
                    final int top = child.getTop() - params.topMargin + transTop;
                    final int bottom = top + divHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int divWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Uses the same rounding along X; the divider sits at the child's left edge
                    // minus its left margin.
                    final int transLeft = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + transLeft;
                    final int right = left + divWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to opt in to, or out of, a divider before their item.
     */
    public interface DividerFilter {
        public boolean shouldDivide();
    }
}
