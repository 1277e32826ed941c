package app.restore;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A RecyclerView OnScrollListener, which provides
 * endless page scrolling.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * The threshold scales with span count: 3 spans gives 5 * 3 = 15 items. Linear lists keep 5.
     */
    public EndlessScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so its check must stay ahead of the
        // linear branch here and in onScrolled.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int layoutCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            this.visibleThreshold *= layoutCount;
        } else if (layoutManager instanceof GridLayoutManager) {
            int layoutCount = ((GridLayoutManager) layoutManager).getSpanCount();
            this.visibleThreshold *= layoutCount;
        } else if (layoutManager instanceof LinearLayoutManager) {

        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // Any other layout manager leaves this at 0, so loads fire only while the list holds fewer
        // items than the threshold.
        int lastVisibleItemPosition = 0;

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager)
                    .findLastVisibleItemPositions(null);
            lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();
        }

        // If it’s still loading, we check to see if the dataset count has
        // grown; if so we conclude it has finished loading and update the total item count.
        if (loading) {
            // loading starts true with a count of 0, so nothing loads until the first items
            // arrive. If a load adds no items, loading stays true and onLoadMore is not called
            // again until reset().
            if (totalItemCount > previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            // For example, last visible 10 with threshold 5 and 14 items gives 15 > 14, which
            // triggers a load. The first page passed is startingPageIndex + 1.
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    /**
     * An empty array returns 0. Otherwise the first entry seeds the maximum, so all-negative
     * positions return the largest of them.
     */
    public int findMaxPosition(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    /**
     * Call this when the data set is cleared or replaced. Otherwise loading waits for a count
     * above the old total.
     */
    public void reset() {
        currentPage = startingPageIndex;
        previousTotalItemCount = 0;
        loading = true;
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

}
