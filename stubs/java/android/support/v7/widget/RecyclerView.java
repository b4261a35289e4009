// Stand-in for the Android support library's RecyclerView (not served by any registry here):
// a ScrollView around one vertical LinearLayout that holds one item view per adapter position
// (no recycling, no animations). Adapter notify calls update the rows; scrolling reports onScrolled.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    /**
     * Unlike the library, an adapter here is tied to one RecyclerView only, and holders are never
     * recycled: each position keeps its own ViewHolder.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * The library keeps the attached views and rebinds them on the next layout; this stub
         * drops every row and calls onCreateViewHolder and onBindViewHolder for each position
         * right away.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null)
                recyclerView.rebuild();
        }

        /**
         * The library defers rebinding to the next layout pass; here onBindViewHolder runs inside
         * this call.
         */
        public final void notifyItemChanged(int position) {
            if (recyclerView != null)
                recyclerView.itemsChanged(position);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            if (recyclerView != null)
                recyclerView.itemsInserted(positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            if (recyclerView != null)
                recyclerView.itemRemoved(position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class ItemAnimator {
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        /**
         * Ignored in this stub, which always measures as a ScrollView.
         */
        public void setAutoMeasureEnabled(boolean enabled) {
        }
    }

    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
    private LinearLayout items;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = NO_POSITION;
    private boolean syncing;

    public RecyclerView(Context context) {
        super(context);
        init(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        addView(items, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null)
            adapter.recyclerView = this;
        rebuild();
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null)
            this.layoutManager.recyclerView = null;
        this.layoutManager = layoutManager;
        if (layoutManager != null)
            layoutManager.recyclerView = this;
    }

    /**
     * Ignored here; the library uses it to skip re-measuring itself when the adapter's contents
     * change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Ignored: this stub never animates, whereas the library animates item changes unless the
     * animator is set to null.
     */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        if (listener != null)
            scrollListeners.add(listener);
    }

    // Brings the item at position into view with the least scrolling (like LinearLayoutManager).
    // Before the first layout (height 0) the scroll is applied when the view is laid out.
    public void scrollToPosition(int position) {
        if (position < 0 || position >= holders.size())
            return;
        if (getHeight() == 0) {
            pendingScrollPosition = position;
            dispatchScrolled(0, 0);
            return;
        }
        syncLayout();
        int oldY = getScrollY();
        scrollToItem(position);
        if (getScrollY() == oldY)
            dispatchScrolled(0, 0);
    }

    private void scrollToItem(int position) {
        View v = holders.get(position).itemView;
        int top = items.getTop() + v.getTop(), bottom = items.getTop() + v.getBottom();
        int viewTop = getScrollY() + getPaddingTop(), viewBottom = getScrollY() + getHeight() - getPaddingBottom();
        if (top < viewTop || bottom - top > viewBottom - viewTop)
            scrollTo(0, top - getPaddingTop());
        else if (bottom > viewBottom)
            scrollTo(0, bottom - getHeight() + getPaddingBottom());
    }

    // Lays the rows out now if the adapter changed them since the last layout pass, so positions are current.
    void syncLayout() {
        if (syncing || getHeight() == 0 || !isLayoutRequested() || isInLayout())
            return;
        syncing = true;
        try {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        } finally {
            syncing = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int p = pendingScrollPosition;
        pendingScrollPosition = NO_POSITION;
        if (p != NO_POSITION && p < holders.size() && getHeight() > 0)
            scrollToItem(p);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchScrolled(l - oldl, t - oldt);
    }

    private void dispatchScrolled(int dx, int dy) {
        for (OnScrollListener l : new ArrayList<OnScrollListener>(scrollListeners))
            l.onScrolled(this, dx, dy);
    }

    // --- item views, used by LinearLayoutManager ---

    int getItemViewCount() {
        return holders.size();
    }

    View getItemView(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position).itemView : null;
    }

    // Top of the item container in this view's content coordinates.
    int getItemsTop() {
        return items.getTop();
    }

    // --- adapter changes ---

    @SuppressWarnings("unchecked")
    private ViewHolder create(int position) {
        int type = adapter.getItemViewType(position);
        ViewHolder holder = adapter.onCreateViewHolder(items, type);
        holder.viewType = type;
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    private void insertRow(int position) {
        ViewHolder holder = create(position);
        holders.add(position, holder);
        ViewGroup oldParent = (ViewGroup) holder.itemView.getParent();
        if (oldParent != null)
            oldParent.removeView(holder.itemView);
        items.addView(holder.itemView, position);
    }

    private void removeRow(int position) {
        items.removeView(holders.remove(position).itemView);
    }

    void rebuild() {
        while (!holders.isEmpty())
            removeRow(holders.size() - 1);
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++)
            insertRow(i);
        for (int i = 0; i < count; i++)
            bind(holders.get(i), i);
    }

    void itemsChanged(int position) {
        if (adapter.getItemCount() != holders.size() || position < 0 || position >= holders.size()) {
            rebuild();
            return;
        }
        if (holders.get(position).viewType != adapter.getItemViewType(position)) {
            removeRow(position);
            insertRow(position);
        }
        bind(holders.get(position), position);
    }

    void itemsInserted(int start, int count) {
        if (adapter.getItemCount() != holders.size() + count || start < 0 || start > holders.size()) {
            rebuild();
            return;
        }
        for (int i = start; i < start + count; i++)
            insertRow(i);
        for (int i = start; i < start + count; i++)
            bind(holders.get(i), i);
    }

    void itemRemoved(int position) {
        if (adapter.getItemCount() != holders.size() - 1 || position < 0 || position >= holders.size()) {
            rebuild();
            return;
        }
        removeRow(position);
    }
}
