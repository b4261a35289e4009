// Stand-in for the Android support library's LinearLayoutManager (not served by any registry here):
// answers position/visibility questions from the item views a RecyclerView stand-in has laid out.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public View findViewByPosition(int position) {
        return recyclerView == null ? null : recyclerView.getItemView(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return find(true, true);
    }

    public int findLastVisibleItemPosition() {
        return find(false, false);
    }

    private int find(boolean first, boolean completely) {
        RecyclerView rv = recyclerView;
        int n = rv == null ? 0 : rv.getItemViewCount();
        if (rv != null)
            rv.syncLayout();
        for (int k = 0; k < n; k++) {
            int i = first ? k : n - 1 - k;
            if (rv.getHeight() == 0)
                return i;
            View v = rv.getItemView(i);
            int top = rv.getItemsTop() + v.getTop();
            int bottom = rv.getItemsTop() + v.getBottom();
            int viewTop = rv.getScrollY() + rv.getPaddingTop();
            int viewBottom = rv.getScrollY() + rv.getHeight() - rv.getPaddingBottom();
            boolean visible = completely ? top >= viewTop && bottom <= viewBottom
                    : bottom > viewTop && top < viewBottom;
            if (visible)
                return i;
        }
        return RecyclerView.NO_POSITION;
    }
}
