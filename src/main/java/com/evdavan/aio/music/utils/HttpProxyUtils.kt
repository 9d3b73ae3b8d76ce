/*
 * Keeps one shared HttpProxyCacheServer from the AndroidVideoCache library that caches streamed
 * media under the app cache directory, capped at 1 GiB and 10 files. initHttpProxy must run first
 * because newProxy reads the lateinit context. getProxy rebuilds the server lazily after
 * shutdownProxy has cleared it. setHeader shuts down the current server and builds a new one so
 * the new header injector is used.
 */
package com.evdavan.aio.music.utils

import android.app.Application
import android.text.TextUtils
import com.danikula.videocache.HttpProxyCacheServer
import com.danikula.videocache.file.FileNameGenerator
import com.danikula.videocache.headers.HeaderInjector
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object HttpProxyUtils {
    private val filePath = "android-video-cache"
    private var proxy: HttpProxyCacheServer? = null
    /**
     * Calling getProxy or setHeader before initHttpProxy throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Application
    private var header: HeaderInjector? = null


    private fun newProxy(): HttpProxyCacheServer {
        val cacheDir = context.cacheDir
        val file: File = File(cacheDir, filePath)
        if (!file.exists()) file.mkdirs()
        // 1024 × 1024 × 1024 = 1,073,741,824 bytes, which still fits in an Int before toLong.
        val builder: HttpProxyCacheServer.Builder = HttpProxyCacheServer.Builder(context)
            .cacheDirectory(file)
            .fileNameGenerator(MyFileNameGenerator())
            .maxCacheSize((1024 * 1024 * 1024).toLong())
            .maxCacheFilesCount(10)
        if (header != null) {
            // Without an injector, the server is built with the library's default request headers.
            builder.headerInjection(header)

        }
        val proxy = builder.build()
        return proxy
    }

    fun getProxy(): HttpProxyCacheServer? {
        if (proxy == null) {
            proxy = newProxy()

        }
        return proxy
    }

    fun initHttpProxy(paramContext: Application) {
        context = paramContext
        proxy = newProxy()
    }

    fun setHeader(header: HeaderInjector?) {
        this.header = header
        // The old server is shut down before it is replaced, so only one instance runs.
        shutdownProxy()
        proxy = newProxy()

    }

    fun shutdownProxy() {
        proxy?.shutdown()
        // Setting this to null makes the next getProxy call build a fresh server.
        proxy = null
    }



    private class MyFileNameGenerator : FileNameGenerator {

        /**
         * Produces the 32-character lowercase hex MD5 of the string's bytes.
         */
        private fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        override fun generate(url: String): String {
            if (!TextUtils.isEmpty(url)) {
                // The cache file name is an MD5 of the whole URL followed by the last path
                // segment, for example "<md5>_b.mp3" from ".../a/b.mp3".
                val split = url.split("/").toTypedArray()
                // A URL ending in "/" has an empty last segment, giving a name of "<md5>_".
                return md5(url) + "_" + split[split.size - 1]
            } else {
                // An empty URL gets a random name, so no two such requests share a cache file.
                return UUID.randomUUID().toString()
            }
        }
    }
}
