package util.download;

import com.evdavan.aio.network.RetrofitClient;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Direct calls to the app's server outside Retrofit. They go through a client made from
 * RetrofitClient's builder, so they carry the same headers, token handling and timeouts.
 */
public class HttpUtil {

    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = RetrofitClient.getInstance().getClientBuilder().build();
        }
        return client;
    }

    /** POSTs the body to the URL and waits for the response; the caller reads and closes it. */
    public static Response execute2(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        return getClient().newCall(request).execute();
    }
}
