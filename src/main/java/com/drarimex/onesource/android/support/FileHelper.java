/*
 * Static helpers that map a file URL to a MIME type, check connectivity through NetworkMonitor,
 * show the offline dialog and set up the shared ImageLoader. checkConnection joins the online
 * check and the dialog, so callers only need to test its result. initImageLoader has to run before
 * ImageLoader is used, and it makes memory and disk caching the default for every image displayed.
 */
package com.drarimex.onesource.android.support;

import android.content.Context;

import com.drarimex.onesource.android.biometric.NetworkMonitor;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Helper to check the network connection status
 */
public class FileHelper {

    /**
     * Returns the MIME type matching the file extension found in the given URL.
     */
    public static String getMimeType(String fileUrl) {
        String type;
        if (fileUrl.contains(".doc") || fileUrl.contains(".docx")) {
            // Word document
            type = "application/msword";
        } else if (fileUrl.contains(".pdf")) {
            // PDF file
            type = "application/pdf";
        } else if (fileUrl.contains(".ppt") || fileUrl.contains(".pptx")) {
            // Powerpoint file
            type = "application/vnd.ms-powerpoint";
        } else if (fileUrl.contains(".xls") || fileUrl.contains(".xlsx")) {
            // Excel file
            type = "application/vnd.ms-excel";
        } else if (fileUrl.contains(".zip") || fileUrl.contains(".rar")) {
            // ZIP or RAR archive
            type = fileUrl.contains(".zip") ? "application/zip" : "application/x-rar-compressed";
        } else if (fileUrl.contains(".rtf")) {
            // RTF file
            type = "application/rtf";
        } else if (fileUrl.contains(".wav") || fileUrl.contains(".mp3")) {
            // WAV audio file
            type = "audio/x-wav";
        } else if (fileUrl.contains(".gif")) {
            // GIF file
            type = "image/gif";
        } else if (fileUrl.contains(".jpg") || fileUrl.contains(".jpeg") || fileUrl.contains(".png")) {
            // JPG file
            type = "image/jpeg";
        } else if (fileUrl.contains(".txt")) {
            // Text file
            type = "text/plain";
        } else if (fileUrl.contains(".3gp") || fileUrl.contains(".mpg") ||
                fileUrl.contains(".mpeg") || fileUrl.contains(".mpe") || fileUrl.contains(".mp4") ||
                fileUrl.contains(".avi")) {
            // Video files
            type = "video/*";
        } else {
            // Other type
            type = "*/*";
        }
        return type;
    }

    public static boolean isOnline(Context context) {
        // The context is not used; the result comes only from NetworkMonitor.
        return NetworkMonitor.isConnected();
    }

    public static void showOfflineDialog(Context context){
        // show error dialog
        DialogUtils.showNetworkErrorDialog(context);
    }

    public static void initImageLoader(Context context) {

        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.cacheInMemory(true);
        b.cacheOnDisk(true);
        DisplayImageOptions defaultOption = b.build();

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.defaultDisplayImageOptions(defaultOption);
        ImageLoaderConfiguration configuration = config.build();
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Returns true when online. Otherwise it shows the offline dialog and returns false.
     */
    public static boolean checkConnection(Context context) {
        if (FileHelper.isOnline(context)) {
            return true;
        } else {
            FileHelper.showOfflineDialog(context);
            return false;
        }
    }

}
