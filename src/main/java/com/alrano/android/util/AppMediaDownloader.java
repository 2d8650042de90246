/*
 * Downloads a URL into a file under a given directory and can decode an image file into a
 * reduced-size bitmap. downloadFile opens an HTTP connection and streams the body through
 * copyStream into the file, returning null on any failure. downloadFileInBackground runs that same
 * download on a shared worker thread and hands the resulting absolute path, or null, to a
 * listener. One eagerly created instance owns the executor, so every background download in the
 * process waits behind the previous one.
 */
package com.alrano.android.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppMediaDownloader {

    /**
     * One thread means background downloads run one at a time, in the order they are submitted.
     */
    private static final int POOL_SIZE = 1;

    private ExecutorService executor;

    private static AppMediaDownloader instance = new AppMediaDownloader();

    public static interface AppMediaDownloaderListener {
        public void onCompleted(String path);

    }

    /**
     * Copies in 2048-byte chunks until read returns -1; neither stream is closed here, so the
     * caller owns both.
     */
    public void copyStream(InputStream is, OutputStream os) throws IOException
    {
        byte[] bytes = new byte[2048];
        for(;;)
        {
            int count = is.read(bytes, 0, bytes.length);
            if(count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }

    private AppMediaDownloader(){
        executor = Executors.newFixedThreadPool(POOL_SIZE);
    }

    public static AppMediaDownloader getInstance() {
        return instance;
    }

    /**
     * Reads only the image bounds first, then picks a power-of-two sample size by halving while
     * both halved sides stay at or above 70. For 1000x600 it halves to 500x300, 250x150 and
     * 125x75, then stops because 62 is under 70, and decodes with scale 8. Returns null if the
     * file cannot be read or decoded.
     */
    public Bitmap decodeImageFile(File file){
        final int REQUIRED_SIZE=70;
        Bitmap  thumbnail = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(file);
            BitmapFactory.decodeStream(stream,null,o);
            stream.close();
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            stream = new FileInputStream(file);
            thumbnail = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();
        } catch (IOException e) {
            AppLog.e("AlraNo", AppEncryption.decode("") + e);
        }
        return thumbnail;
    }

    public File downloadFile(String address, String cacheDir, String filename) {
        URL url;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            AppLog.e("AlraNo", AppDeviceParamaters.decode("") + e);
            return null;
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            AppLog.e("AlraNo", AppEncryption.decode("")  + e);
            return null;
        }
        // Connecting waits at most 3 seconds and each read at most 5; a timeout surfaces as an
        // IOException in the block below.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(5000);
        conn.setInstanceFollowRedirects(true);
        File downloadedFile = null;
        try
        {
            downloadedFile = new File(cacheDir, filename);
            try (FileOutputStream os = new FileOutputStream(downloadedFile); InputStream is = conn.getInputStream()) {
                copyStream(is, os);
            }
        }
        catch (IOException e) {
            AppLog.e("AlraNo", AppDeviceParamaters.decode("") + e);
            // A partly written file is deleted, so a failed download leaves nothing behind and
            // returns null.
            if (downloadedFile!=null){
                downloadedFile.delete();
            }
            downloadedFile=null;
        }
        conn.disconnect();
        return downloadedFile;
    }

    /**
     * Always returns true once the task is queued. The listener runs on the worker thread, not the
     * caller's, and gets the absolute path on success or null on failure.
     */
    @SuppressLint("NewApi")
    public boolean downloadFileInBackground(final String url, final String directory, final String filename, final AppMediaDownloaderListener listener){


        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                File file = downloadFile(url, directory, filename);
                if (file==null){
                    AppLog.e("AlraNo", AppEncryption.decode("") + url);
                    listener.onCompleted(null);
                } else {
                    AppLog.d("AlraNo", AppExceptionHandler.decode("") + url);
                    // Makes the file readable by every app, not only its owner.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD&& file.exists()){
                        file.setReadable(true,false);
                    }
                    listener.onCompleted(file.getAbsolutePath());
                }
            }
        };
        executor.submit(runnable);

        return true;
    }



}
