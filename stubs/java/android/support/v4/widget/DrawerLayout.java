// Stand-in for the Android support library's DrawerLayout (not served by any registry here):
// a FrameLayout whose child with layout_gravity start/left (or end/right) is the drawer, kept GONE
// until openDrawer shows it on top; no sliding animation or drag gestures.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);
        void onDrawerOpened(View drawerView);
        void onDrawerClosed(View drawerView);
        void onDrawerStateChanged(int newState);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams m = (MarginLayoutParams) source;
                setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
            if (source instanceof FrameLayout.LayoutParams)
                gravity = ((FrameLayout.LayoutParams) source).gravity;
        }
    }

    private final ArrayList<DrawerListener> listeners = new ArrayList<DrawerListener>();

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * Unlike the support library, which throws IllegalArgumentException when no drawer has this
     * gravity and slides the drawer in, this stub returns silently or shows the drawer at once and
     * calls onDrawerOpened immediately; onDrawerSlide and onDrawerStateChanged are never called.
     */
    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null || drawer.getVisibility() == VISIBLE)
            return;
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
        for (DrawerListener l : new ArrayList<DrawerListener>(listeners))
            l.onDrawerOpened(drawer);
    }

    /**
     * Likewise, a missing drawer raises no exception and there is no animation: onDrawerClosed
     * fires at once.
     */
    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null || drawer.getVisibility() != VISIBLE)
            return;
        drawer.setVisibility(GONE);
        for (DrawerListener l : new ArrayList<DrawerListener>(listeners))
            l.onDrawerClosed(drawer);
    }

    // Absolute horizontal gravity (LEFT or RIGHT) of a child, START/END resolved; 0 if it is no drawer.
    private int drawerSide(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (!(p instanceof FrameLayout.LayoutParams))
            return 0;
        int g = Gravity.getAbsoluteGravity(((FrameLayout.LayoutParams) p).gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return g == Gravity.LEFT || g == Gravity.RIGHT ? g : 0;
    }

    private View findDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) != 0 && drawerSide(child) == side)
                return child;
        }
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (drawerSide(child) != 0)
            child.setVisibility(GONE);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
