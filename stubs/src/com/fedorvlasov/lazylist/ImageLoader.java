// Stand-in for the LazyList ImageLoader (com.fedorvlasov.lazylist), not the original library: loads an
// image URL into an ImageView off the UI thread, with a memory cache and a file cache in the app's
// cache dir, showing R.drawable.load_image until the image is there.
package com.fedorvlasov.lazylist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import jp.ralvinor.myschedule.woc2014.R;

public class ImageLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final Map<String, Bitmap> memoryCache_ = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // Rows are recycled, so only the last URL asked for a view may be shown in it.
    private final Map<ImageView, String> imageViews_ = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final File cacheDir_;
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir_ = new File(context.getCacheDir(), "lazylist");
        cacheDir_.mkdirs();
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        imageViews_.put(imageView, url);
        Bitmap bitmap = memoryCache_.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(R.drawable.load_image);
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                if (!url.equals(imageViews_.get(imageView))) {
                    return;
                }
                final Bitmap loaded = getBitmap(url);
                if (loaded == null) {
                    return;
                }
                memoryCache_.put(url, loaded);
                handler_.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews_.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache_.clear();
        File[] files = cacheDir_.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /** From the file cache, else downloaded into it; null when it cannot be fetched or decoded. */
    private Bitmap getBitmap(String url) {
        File f = new File(cacheDir_, String.valueOf(url.hashCode()));
        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        if (bitmap != null) {
            return bitmap;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(f);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            } finally {
                os.close();
                is.close();
                conn.disconnect();
            }
            // This stub decodes the downloaded file at full size, unlike LazyList's loader, which
            // reads the bounds first and decodes with a sample size to shrink large images.
            return BitmapFactory.decodeFile(f.getPath());
        } catch (IOException e) {
            f.delete();
            return null;
        }
    }
}
