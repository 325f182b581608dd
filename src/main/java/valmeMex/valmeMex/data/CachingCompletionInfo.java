package valmeMex.valmeMex.data;

import java.util.List;

/**
 * The outcome of a caching run; sent to the web app as JSON.
 */
public class CachingCompletionInfo {

    /**
     * The fields have no getters, so they reach the web app only through the JSON.
     */
    private final String cacheName;
    private final int totalCount;
    private final List<String> cachedUrls;
    private final List<String> failedUrls;

    /**
     * The lists are kept as passed, so later changes to them show up in the JSON.
     */
    public CachingCompletionInfo(String cacheName, int totalCount, List<String> cachedUrls, List<String> failedUrls) {
        this.cacheName = cacheName;
        this.totalCount = totalCount;
        this.cachedUrls = cachedUrls;
        this.failedUrls = failedUrls;
    }
}
