// Replacement of AndroidVideoCache (com.danikula.videocache) for this build: names the cache file of a URL.
package com.danikula.videocache.file;

public interface FileNameGenerator {
    String generate(String url);
}
