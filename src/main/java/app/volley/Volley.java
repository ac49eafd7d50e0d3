/*
 * Builds and starts Volley RequestQueues backed by a disk cache inside the app's cache directory.
 * Both public entry points lead into createQueue. It wraps the chosen HttpStack in a BasicNetwork,
 * pairs it with a DiskBasedCache and starts the queue before returning it.
 */
package app.volley;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Manages the {@link RequestQueue} for you.
 */
public class Volley
{
    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context)
    {
        // A null stack makes newRequestQueueWithStack choose the default HurlStack.
        return newRequestQueueWithStack(context, null);
    }

    private static RequestQueue createQueue(Context context, Network network)
    {
        // get the real context instead of only the activity context
        Context appContext = context.getApplicationContext();
        // the cache directory is created lazily on first access
        DiskBasedCache.FileSupplier cacheSupplier = new DiskBasedCache.FileSupplier()
        {
            private File cacheDir = null;

            @Override
            public File get()
            {
                // The directory is resolved once and reused, so getCacheDir is only queried on the
                // first get.
                if (cacheDir == null)
                    cacheDir = new File(appContext.getCacheDir(), "volley");
                return cacheDir;
            }
        };

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheSupplier), network);
        // start launches the cache and network dispatchers, so callers receive a queue that
        // already processes added requests.
        queue.start();

        return queue;
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack An {@link HttpStack} to use for the network, or null for default.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueueWithStack(Context context, HttpStack stack)
    {
        // Both branches wrap the stack in a BasicNetwork, so only the HTTP transport differs
        // between the default and a caller-supplied stack.
        return createQueue(context,
                (stack == null) ? new BasicNetwork(new HurlStack()) : new BasicNetwork(stack));
    }
}
