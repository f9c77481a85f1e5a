// Stand-in for the video cache library's listener: told how much of a streamed URL is cached.
package com.drabedex.android.videocache;

import java.io.File;

public interface CacheListener {

    /** On the main thread; percentsAvailable reaches 100 once cacheFile holds the whole stream. */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
