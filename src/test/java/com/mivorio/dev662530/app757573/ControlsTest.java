/*
 * Builds each of the app's custom views under Robolectric, mostly with an attribute set made as a
 * layout would make it, then drives it through measure, layout, draw, touch or state changes and
 * checks the result. Every test shares one context taken from a fully set-up home activity, so
 * themed resources and attributes resolve as they do in the running app. Helpers make exact
 * measure specs and pre-measured image views. Small fakes stand in for a colour-filtered canvas, a
 * hardware canvas, a nested-scroll parent and a list adapter. The last test reads Glide's decode
 * format by reflection.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The app's own controls, each built from XML attributes as a layout builds it. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Taken from a set-up activity rather than the bare application, so theme attributes such as
     * listDivider, read in the divider test, resolve through the activity's theme.
     */
    private final Context context = Robolectric.buildActivity(Menu000.class).setup().get();

    /**
     * An EXACTLY spec forces the view to take this size, which fixes the one side the other side
     * is derived from.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * Creates the view with aspectMode set to the given value, gives it a 150x100 bitmap and
     * measures it with the given specs; callers read only the measured size.
     */
    private AspectRatioImageView measuredImage(String mode, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build());
        Bitmap image = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888);
        // Matching the bitmap density to the display density keeps the drawable's intrinsic size
        // at the bitmap's 150x100 pixels instead of scaling it between densities.
        image.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), image));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheImageRatio() {
        // AT_MOST 1000 leaves the second side free to follow the 3:2 image: an exact width of 300
        // gives a height of 300*100/150 = 200, and an exact height of 200 gives a width of
        // 200*150/100 = 300.
        int free = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        AspectRatioImageView wide = measuredImage("matchWidth", exactly(300), free);
        assertEquals(300, wide.getMeasuredWidth());
        assertEquals(200, wide.getMeasuredHeight());
        AspectRatioImageView tall = measuredImage("matchHeight", free, exactly(200));
        assertEquals(300, tall.getMeasuredWidth());
        assertEquals(200, tall.getMeasuredHeight());
    }

    /** Records the rectangles drawn in one colour. */
    private static class RectCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        RectCanvas() {
            // A real 100x100 bitmap backs the canvas, so draw calls the override does not catch
            // still have a target.
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Keeps only opaque pure red, the #ff0000 passed as insetForeground below, so
            // backgrounds or other rectangles drawn in other colours do not disturb the band
            // checks.
            if (paint.getColor() == 0xffff0000) {
                // Stored as a copy because the caller may reuse and change the same Rect after the
                // call.
                rects.add(new Rect(rect));
            }
        }
    }

    @Test
    public void scrimInsetsLayoutsPaintOnlyTheInsetBands() {
        // The scrim colour is set to the one colour RectCanvas records.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)};
        // With 10 pixels inset at the top and 20 at the bottom of a 100x100 layout, the expected
        // bands are (0,0,100,10) and (0,80,100,100); no red rectangle may cover the centre point
        // (50,50).
        Rect insets = new Rect(0, 10, 0, 20);
        ((ScrimInsetsFrameLayout) layouts[0]).fitSystemWindows(insets);
        ((ScrimInsetsLinearLayout) layouts[1]).fitSystemWindows(insets);
        ((ScrimInsetsRelativeLayout) layouts[2]).fitSystemWindows(insets);
        for (ViewGroup layout : layouts) {
            String name = layout.getClass().getSimpleName();
            // The layout must have turned willNotDraw off, since a parent skips drawing a view
            // that keeps that flag and the scrim would then never appear.
            assertFalse(name, layout.willNotDraw());
            layout.layout(0, 0, 100, 100);
            RectCanvas canvas = new RectCanvas();
            layout.draw(canvas);
            boolean top = false;
            boolean bottom = false;
            for (Rect band : canvas.rects) {
                // The flags accumulate over every recorded rectangle, so drawing order does not
                // matter and each band only has to appear once.
                top |= band.equals(new Rect(0, 0, 100, 10));
                bottom |= band.equals(new Rect(0, 80, 100, 100));
                // A red rectangle covering the centre would mean the scrim painted over the
                // content area, not just the insets.
                assertFalse(name + " " + band, band.contains(50, 50));
            }
            assertTrue(name, top && bottom);
        }
    }

    @Test
    public void scrollingTextViewIsAlwaysFocused() {
        // The view is never attached or given focus, yet the test expects isFocused to be true
        // while hasFocus stays false.
        ScrollingTextView view = new ScrollingTextView(context);
        assertFalse(view.hasFocus());
        assertTrue(view.isFocused());
    }

    @Test
    public void tintableImageViewTintsPerState() {
        // An AppCompat colour state list whose enabled-and-pressed colour differs from its
        // default, which the assertion below confirms so the state change is visible.
        int list = R.color.abc_tint_default;
        TintableImageView view = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/abc_tint_default").build());
        view.setImageResource(R.drawable.ic_play);
        ColorStateList colors = AppCompatResources.getColorStateList(context, list);
        // The expected filter for the normal state is the list's default colour applied with
        // SRC_IN.
        PorterDuffColorFilter normal = new PorterDuffColorFilter(colors.getDefaultColor(), PorterDuff.Mode.SRC_IN);
        // Looks up the colour for the enabled and pressed states; 0 is returned only if no state
        // in the list matches.
        int pressedColor = colors.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, 0);
        assertNotEquals(colors.getDefaultColor(), pressedColor);

        assertEquals(normal, view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(pressedColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Passing a null tint list is expected to remove the colour filter altogether.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheHardwareCanvasLimits() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        layout.layout(0, 0, 10, 10);
        // The fake canvas claims hardware acceleration with limits of 4096x2048; the layout is
        // expected to copy them into the static TextureLimits fields during its draw and to be
        // marked willNotDraw afterwards.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewOffersADragToItsParentFirst() {
        // seen[0] gets the dy offered to the parent before the web view scrolls, seen[1] the total
        // dy (consumed plus unconsumed) reported afterwards.
        final int[] seen = new int[2];
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                seen[0] = dy;
                // The parent takes 10 pixels of the vertical drag before the web view gets any.
                consumed[1] = 10;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                seen[1] = dyConsumed + dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(context);
        parent.addView(web);
        long now = SystemClock.uptimeMillis();
        // The finger moves from y=500 to y=470, an upward drag that nested scrolling reports as dy
        // = 500 - 470 = 30; the parent consumes 10 of it, so the web view's own step reports 30 -
        // 10 = 20.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 500, 0));
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 470, 0));
        assertEquals(30, seen[0]);
        assertEquals(20, seen[1]);
    }

    /** Rows whose holder divides at the given positions. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Implements the decoration's DividerFilter, so the decoration can ask each row's holder
         * whether it divides.
         */
        static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
            boolean divide;

            Holder(View view) {
                super(view);
            }

            @Override
            public boolean shouldDivide() {
                return divide;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View row = new View(parent.getContext());
            // Each row is 100x20, so a list 400 high lays out all five rows and the holders looked
            // up by position exist.
            row.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
            return new Holder(row);
        }

        /**
         * Only position 2 divides; every other position binds false, which also resets the flag
         * when a holder is rebound.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((Holder) holder).divide = position == 2;
        }

        @Override
        public int getItemCount() {
            return 5;
        }
    }

    @Test
    public void selectiveDividerSpacesOnlyTheRowsThatDivide() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new Rows());
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        // Measuring and laying out with exact specs makes the adapter bind its rows, so holders
        // can be found by adapter position.
        list.measure(exactly(100), exactly(400));
        list.layout(0, 0, 100, 400);
        // A dividing row is expected to be pushed down by the material padding plus the intrinsic
        // height of the theme's listDivider drawable; any other row gets an empty offset.
        int spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();

        Rect divides = new Rect();
        decoration.getItemOffsets(divides, list.findViewHolderForAdapterPosition(2).itemView, list, null);
        assertEquals(new Rect(0, spacing + divider, 0, 0), divides);
        Rect plain = new Rect();
        decoration.getItemOffsets(plain, list.findViewHolderForAdapterPosition(3).itemView, list, null);
        assertEquals(new Rect(), plain);
    }

    @Test
    public void glideDecodesArgb8888ByTheManifestModule() throws Exception {
        // getDecodeFormat is not public, so reflection reads the format Glide was configured with
        // through its module setup.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
