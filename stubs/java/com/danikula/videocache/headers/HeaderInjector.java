// Replacement of AndroidVideoCache (com.danikula.videocache) for this build: extra request headers for a URL.
// Called on the proxy's download thread, never on the main thread.
package com.danikula.videocache.headers;

import java.util.Map;

public interface HeaderInjector {
    Map<String, String> addHeaders(String url);
}
