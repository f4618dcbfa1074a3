package com.dratara.base.tools;

import android.widget.AbsListView;

/**
 * 
 * Scroll listener for list views whose data is loaded page by page.
 * 
 * How it works:
 * 
 *   When the list is scrolled close to its bottom and nothing is loading, onLoadMore is called.
 *   Its return value becomes the loading state: true means data is being loaded, and the listener
 *   waits until the item count grows before it asks again. false means onLoadMore is called again
 *   on the next scroll event near the bottom.
 *   When the item count shrinks, the page is reset to the start page.
 * 
 * 
 * 
 * usage:
 * 
 *   listview.setOnScrollListener(new EndlessScrollListener(3, 1) { // 3 is the visibleThreshold and 1 is the startPage
 *       public boolean onLoadMore(int page, int totalItemCount) {
 *           return loadData(page - 1, totalItemCount);
 *       }
 *   })
 * 
 */

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * Minimum distance in items you'd like to see before reloading the container by scrolling down
         */
        private int visibleThreshold = 5;
        /**
         * The page that has been loaded last
         */
        private int currentPage = 0;
        /**
         * The total item count seen when loading finished the last time
         */
        private int previousTotalItemCount = 0;
        /**
         * On activity start, this variable is true. when elements loaded and not 0 is set to false.
         */
        private boolean loading = true;
        /**
         * The page the listener falls back to when the item count shrinks
         */
        private int startPage = 0;

        /**
         * Defaults are a threshold of 5 and a start page of 0.
         */
        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }
        /**
         * @param visibleThreshold
         * @param startPage the page the listener starts with and falls back to
         */
        public EndlessScrollListener(int visibleThreshold, int startPage) {
            this.visibleThreshold = visibleThreshold;
            this.startPage = startPage;
            this.currentPage = startPage;
        }

        /**
         * Runs on every scroll event, so the state must stay consistent across repeated calls with
         * the same counts.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	
        	// If old data source was completely removed before for a reloading
        	if (totalItemCount < this.previousTotalItemCount) {
	            // A shrinking count means the list was reloaded. An empty list also waits for the
	            // first data again.
	            this.currentPage = this.startPage;
	            this.previousTotalItemCount = totalItemCount;
	            if (totalItemCount == 0) { this.loading = true; }
	        }
	        // If it's still loading, we check to see if the dataset count has changed, 
	        // if so we conclude it has finished loading and update the current page
	        // number and total item count.
	        if (loading && (totalItemCount > previousTotalItemCount)) {
	            // Any growth while loading counts as one finished page, whatever the number of
	            // items added.
	            loading = false;
	            previousTotalItemCount = totalItemCount;
	            currentPage++;
	        }
        	// if not loading at the moment, and the bottom is within the threshold
            if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount )) {
            	// Asks for the page after currentPage. With start page 0, the first loaded data
            	// sets currentPage to 1, so the first request is for page 2.
            	loading = onLoadMore(currentPage + 1, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }


        /**
         * Called when the list is scrolled near its bottom and nothing is loading.
         * @param page the page to load
         * @param totalItemCount how many items are loaded
         * @return true if data is being loaded, false to be called again on the next scroll event.
         */
        public abstract boolean onLoadMore(int page, int totalItemCount);
    }
