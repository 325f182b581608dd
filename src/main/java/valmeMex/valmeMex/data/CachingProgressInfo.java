package valmeMex.valmeMex.data;

/**
 * Where a caching run stands after one more URL was handled; sent to the web app as JSON.
 */
public class CachingProgressInfo {

    /**
     * processedCount minus failedCount gives the URLs cached so far. For example, processedCount
     * 7, failedCount 2 and totalCount 10 mean 5 cached and 3 still to go.
     */
    private final String cacheName;
    private final String url;
    private final boolean success;
    private final int processedCount;
    private final int failedCount;
    private final int totalCount;

    /**
     * @param cacheName the cache being filled
     * @param url the URL just handled
     * @param success whether that URL was cached
     * @param processedCount how many URLs were handled so far, this one included
     * @param failedCount how many of those failed
     * @param totalCount how many URLs the run has
     */
    public CachingProgressInfo(String cacheName, String url, boolean success, int processedCount, int failedCount, int totalCount) {
        this.cacheName = cacheName;
        this.url = url;
        this.success = success;
        this.processedCount = processedCount;
        this.failedCount = failedCount;
        this.totalCount = totalCount;
    }
}
