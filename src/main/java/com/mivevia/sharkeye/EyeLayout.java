/*
 * A full-screen black FrameLayout that turns camera controls into anchored overlays. A TextureView
 * becomes the feed behind everything, scaled in onMeasure to cover the frame at 1280:808. Other
 * views are matched by the x/y design coordinates passed to put(), or by an integer tag, to fixed
 * dp slots. Views that match no slot are kept hidden at zero size. Every overlay is collected in
 * controls so setControls can change their visibility together. panel, label and button give the
 * controls a shared look.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

final class EyeLayout extends FrameLayout {
    static final int BLUE = 0xFF2AB1FF;
    static final int WHITE = 0xFFEDF3F7;
    static final int MUTED = 0xFFBDCBD7;

    /**
     * These overlay views are the ones setControls changes; the feed and the hidden leftovers are
     * not among them.
     */
    private final ArrayList<View> controls = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean shown = true;
    private boolean revealGesture;
    private View feed;

    /**
     * This Runnable is removed from the main-thread handler on detach, so no pending run touches a
     * detached view.
     */
    private final Runnable hide = () -> setControls(false);

    EyeLayout(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
        setClipChildren(true);
        ImageButton close = new ImageButton(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setColorFilter(WHITE);
        close.setContentDescription("Close camera");
        close.setTooltipText("Close camera");
        close.setBackground(panel(false));
        // getContext() must be an Activity, or the click throws ClassCastException.
        close.setOnClickListener(current -> ((Activity) getContext()).finish());
        overlay(close, 56, 56, Gravity.TOP | Gravity.LEFT, 16, 16);
    }

    private int dp(int value) {
        // For example, with density 2.0, dp(56) is 112 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable panel(boolean selected) {
        GradientDrawable background = new GradientDrawable();
        // Both fills are translucent ARGB; selected panels get a blue fill and a blue outline.
        background.setColor(selected ? 0xE0146280 : 0xC0101418);
        background.setCornerRadius(dp(6));
        background.setStroke(dp(1), selected ? BLUE : 0x708B989D);
        return background;
    }

    TextView label(String text, float size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        return view;
    }

    Button button(String text, View.OnClickListener action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(WHITE);
        button.setTextSize(14);
        button.setAllCaps(false);
        // Clearing both the TextView and the View minimum sizes drops the default button minimum,
        // so the overlay size alone decides the button's size.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setSingleLine(true);
        // Removing the state list animator drops the default press elevation animation.
        button.setStateListAnimator(null);
        button.setBackground(panel(false));
        button.setOnClickListener(action);
        button.setContentDescription(text);
        button.setTooltipText(text);
        return button;
    }

    void circle(View view) {
        // The background is rebuilt to match the view's current selection.
        view.setBackground(panel(view.isSelected()));
    }

    void selected(Button button, boolean selected) {
        // The background is rebuilt only when the selection changes. The description is always
        // refreshed, for example "Front, selected".
        if (button.isSelected() != selected) {
            button.setSelected(selected);
            button.setBackground(panel(selected));
        }
        button.setContentDescription(button.getText() + (selected ? ", selected" : ""));
    }

    private void overlay(View view, int width, int height, int gravity, int x, int y) {
        LayoutParams params = new LayoutParams(dp(width), dp(height), gravity);
        // The offset goes on the margin of the anchored edge. For centered gravity it is doubled
        // and put on the left or top margin, which FrameLayout adds to the centered position.
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (horizontal == Gravity.RIGHT) params.rightMargin = dp(x);
        else params.leftMargin = dp(horizontal == Gravity.CENTER_HORIZONTAL ? x * 2 : x);
        if (vertical == Gravity.BOTTOM) params.bottomMargin = dp(y);
        else params.topMargin = dp(vertical == Gravity.CENTER_VERTICAL ? y * 2 : y);
        addView(view, params);
        controls.add(view);
    }

    void put(View view, float x, float y, float width, float height, float scale) {
        if (view instanceof TextureView) {
            feed = view;
            addView(view, 0, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else if (x == 38 && y == 27) {
            overlay(view, 56, 56, Gravity.TOP | Gravity.LEFT, 84, 16);
        } else if (x == 1562) {
            overlay(view, 190, 56, Gravity.TOP | Gravity.RIGHT, 16, 16);
        } else if (x == 52 && y == 233) {
            // The two slots at 52,233 and 52,313 sit side by side: x of -68 and 68 become left
            // margins of -136 and 136 dp from center.
            overlay(view, 128, 48, Gravity.TOP | Gravity.CENTER_HORIZONTAL, -68, 20);
        } else if (x == 52 && y == 313) {
            overlay(view, 128, 48, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 68, 20);
        } else if (view.getTag() instanceof Integer) {
            int tag = (Integer) view.getTag();
            // Tags 8, 5, 4 and 9 take positions 0 to 3, and any other integer takes 4. Position 0
            // gives x of -216, doubled to a -432 dp margin; position 2 sits centered.
            int index = tag == 8 ? 0 : tag == 5 ? 1 : tag == 4 ? 2 : tag == 9 ? 3 : 4;
            overlay(view, 100, 56, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    (index - 2) * 108, 20);
        } else if (x == 1450 && y == 284) {
            overlay(view, 144, 56, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 16, -34);
        } else if (x == 1450 && y == 378) {
            overlay(view, 144, 56, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 16, 34);
        } else if (x == 396 && y == 718) {
            // The view at this coordinate must be a TextView, or the cast throws.
            TextView status = (TextView) view;
            status.setTextSize(14);
            view.setBackground(panel(false));
            overlay(view, 360, 38, Gravity.BOTTOM | Gravity.LEFT, 16, 90);
        } else if (x == 1450 && y == 142) {
            TextView status = (TextView) view;
            status.setTextSize(14);
            status.setMaxLines(2);
            view.setBackground(panel(false));
            view.setPadding(dp(10), 0, dp(10), 0);
            overlay(view, 260, 52, Gravity.TOP | Gravity.LEFT, 16, 84);
        } else {
            // An unmatched view is still added, so it stays a child, but as GONE at 0×0 it takes
            // no space, and it is not in controls.
            view.setVisibility(GONE);
            addView(view, new LayoutParams(0, 0));
        }
    }

    private void setControls(boolean visible) {
        shown = visible;
        for (View control : controls)
            control.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The controls are shown whenever the layout is attached.
        setControls(true);
    }

    @Override protected void onDetachedFromWindow() {
        // The pending hide is cancelled before detaching so it cannot run on a detached view.
        handler.removeCallbacks(hide);
        super.onDetachedFromWindow();
    }

    @Override protected void onMeasure(int widthMeasure, int heightMeasure) {
        if (feed != null) {
            int width = MeasureSpec.getSize(widthMeasure);
            int height = MeasureSpec.getSize(heightMeasure);
            LayoutParams params = (LayoutParams) feed.getLayoutParams();
            // The feed covers the whole frame. At 1920×1080, width is max(1920, 1711) = 1920 and
            // height is max(1080, 1212) = 1212, so the centered feed is cropped by 66 px top and
            // bottom.
            params.width = Math.max(width, Math.round(height * 1280f / 808f));
            params.height = Math.max(height, Math.round(width * 808f / 1280f));
        }
        // The params are set before super.onMeasure so the feed is measured at its new size in the
        // same pass.
        super.onMeasure(widthMeasure, heightMeasure);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
