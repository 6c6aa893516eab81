/*
 * getItemOffsets reserves space around each item, and onDraw paints the divider into that space;
 * both ask shouldDrawDivider for each child. The divider drawable comes from the theme's
 * listDivider attribute. Both the divider padding and the edge padding start from the
 * material_padding dimension. Position 0 is treated as a header, so edge padding goes before
 * position 1 and after the last position.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws divider lines between RecyclerView items in the given orientation, only for view
 * holders that ask for one, and adds padding before the first and after the last item.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * View holders implement this to choose, item by item, whether a divider is drawn before them.
     */
    public interface DividerVisibility {
        boolean isDividerVisible();
    }

    private Drawable divider;
    private int orientation;
    /**
     * Used for holders that do not implement DividerVisibility; as constructed it holds Java's
     * default, false.
     */
    private boolean defaultVisible;
    /**
     * With this true, the leading edge padding goes to position 1 rather than position 0.
     */
    private boolean hasHeader;
    private int basePadding;
    private int edgePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // Only LinearLayout.HORIZONTAL or VERTICAL are accepted; any other value throws before any
        // state is set.
        if(( orientation != LinearLayout.HORIZONTAL ) && ( orientation != LinearLayout.VERTICAL ) ) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = basePadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        boolean visible;
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if( vh instanceof DividerVisibility ) {
            visible = ((DividerVisibility)vh).isDividerVisible();
        } else {
            visible = defaultVisible;
        }
        return visible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int to = 0;
        int bo = 0;
        // With a header, position 1 gets the leading edge padding. Because this is an else-if, an
        // item that is both first and last (item count 2, position 1) gets only the leading one.
        if (position == (hasHeader ? 1 : 0)) {
            to = edgePadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bo = edgePadding;
        }

        // Position 0 never gets divider space. For example, with basePadding and edgePadding of 16
        // and a divider 2 tall, position 1 in vertical mode gets a top offset of 16 + 16 + 2 = 34.
        if( position > 0 && shouldDrawDivider(view, parent) ) {
            int pad = basePadding;
            to = to + pad;
            if( orientation == LinearLayout.VERTICAL ) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, to + divider.getIntrinsicHeight(), 0, bo);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(to + divider.getIntrinsicWidth(), 0, bo, 0);
            }
        } else {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, to, 0, bo);
            } else {
                outRect.set(to, 0, bo, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if(orientation == LinearLayout.VERTICAL) {
            int left = parent.getPaddingLeft();
            // The divider spans the parent's width inside its left and right padding.
            int right = parent.getWidth() - parent.getPaddingRight();
            int myChildCount = parent.getChildCount();
            int dh = this.divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child is skipped whatever its adapter
            // position.
            for( int ix = 1; ix < myChildCount; ++ix ) {
                View child = parent.getChildAt(ix);
                if( shouldDrawDivider(child, parent) ) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the translation, so the divider
                    // follows animated items; for example, 2.6 becomes 3.
                    int dheight = (int) (child.getTranslationY() + 0.5f);
                    // The divider starts at the child's top, less its top margin, and extends down
                    // by the divider's intrinsic height.
                    int top = child.getTop() - lp.topMargin + dheight;
                    int bottom = top + dh;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int myChildCount = parent.getChildCount();
            int dw = this.divider.getIntrinsicHeight();

            // Horizontal mode applies the same rule across child indices, skipping index 0.
            for( int ix = 1; ix < myChildCount; ++ix ) {
                View child = parent.getChildAt(ix);
                if( shouldDrawDivider(child, parent) ) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int dwidth = (int) (child.getTranslationX() + 0.5f);
                    int left = child.getLeft() - lp.leftMargin + dwidth;
                    int right = left + dw;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                }
            }
        }
    }
}
