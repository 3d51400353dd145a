/*
 * Starts image and file picking and turns the result into a bitmap that is scaled and rotated
 * upright. createChooserIntent must run first: it sets tempImagePath and photoFile, which the
 * camera writes into and which loadPhotoBitmap, getCacheFile and saveBitmapToFile then reuse. Each
 * decode tries coarse sampling first and refines it until the image is at least minImageWidth
 * wide. The rotation comes from the media store orientation column, or from EXIF data when
 * fromCamera is true.
 */
package com.drarimex.onesource.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.List;

public class ImagePicker {
    /**
     * Set by createChooserIntent and read by getCacheFile, so every cache file made after that
     * resolves to the same path.
     */
    static String tempImagePath;
    public static File photoFile;
    public static int minImageWidth = 400;

    /**
     * Offers a chooser that opens any openable content of the given type, plus extra camera and
     * gallery options.
     */
    public static Intent createChooserIntent(Context context, boolean isFile) {
        String dialogTitle = isFile ? "File Chooser" : "Image picker";
        String type = isFile ? "*/*" : "image/*";

        // create temp image path to "touch" photo file
        tempImagePath = createTempImagePath();

        // get photo file object and its uri
        photoFile = getCacheFile(context);
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri photoUri = FileProvider.getUriForFile(context, "com.drarimex.onesource.android", photoFile);

        // main content intent object
        Intent mainIntent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type);

        // secondary camera intent object
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // secondary gallery intent object
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The camera saves the full-size photo into photoFile instead of returning a thumbnail in
        // the result intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // create chooser
        return Intent.createChooser(mainIntent, dialogTitle)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent, pickIntent});
    }

    /**
     * Any result code other than RESULT_OK gives null.
     */
    public static Bitmap decodeResultBitmap(Context context, int resultCode, Intent data) {
        Bitmap bitmap = null;

        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            boolean fromCamera = false;
            // fromCamera is false here, so the rotation always comes from the media store query.
            bitmap = rotateBitmap(decodeScaled(context, uri), getRotation(context, uri, fromCamera));
        }

        return bitmap;
    }

    /**
     * Reads the photo the camera wrote into photoFile.
     */
    public static Bitmap loadPhotoBitmap(Context context, boolean fromCamera) {
        Uri uri = Uri.fromFile(photoFile);
        return rotateBitmap(decodeScaled(context, uri), getRotation(context, uri, fromCamera));
    }

    /**
     * Writes to the same path as photoFile, so it overwrites the camera photo when both use the
     * current tempImagePath; it returns null if writing fails.
     */
    public static File saveBitmapToFile(Bitmap bitmap, Context context, int quality) {
        File file = getCacheFile(context);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.close();
            return file;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Decodes at sample factors 5, 3, 2 and then 1, stopping as soon as a decode is at least
     * minImageWidth pixels wide, or when the factors run out.
     */
    private static Bitmap decodeScaled(Context context, Uri uri) {
        Bitmap bitmap = null;

        int[] sampleSizes = new int[]{5, 3, 2, 1};
        int i = 0;

        do {
            bitmap = decodeSampled(context, uri, sampleSizes[i]);
            i++;
        } while (bitmap != null && bitmap.getWidth() < minImageWidth && i < sampleSizes.length);

        return bitmap;
    }

    private static Bitmap decodeSampled(Context context, Uri uri, int sampleSize) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Larger values decode a smaller bitmap; BitmapFactory rounds the value down to a power of
        // two.
        options.inSampleSize = sampleSize;

        try {
            AssetFileDescriptor fileDescriptor =
                    context.getContentResolver().openAssetFileDescriptor(uri, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns 0 when the query fails, throws or finds no row, so such images are not rotated.
     */
    public static int queryMediaOrientation(Context context, Uri uri) {
        String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            projection = new String[]{MediaStore.Images.Media.ORIENTATION};

        int rotation = 0;

        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                rotation = cursor.getInt(cursor.getColumnIndex(projection[0]));

        } catch (Exception e) {

        }
        return rotation;
    }

    private static int getExifRotation(Context context, Uri uri) {
        int rotation = 0;
        int imageOrientation = 0;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = manager.getCameraCharacteristics(manager.getCameraIdList()[1]);
            List<CameraCharacteristics.Key<?>> list = characteristics.getKeys();
        } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // EXIF 90, 180 and 270 map to those degrees; undefined or any other orientation, including
        // flipped ones, gives 0.
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (imageOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotation;
    }

    private static int getRotation(Context context, Uri uri, boolean fromCamera) {
        return fromCamera ? getExifRotation(context, uri) :
                queryMediaOrientation(context, uri);
    }

    /**
     * Returns the same bitmap when the rotation is 0; otherwise it returns a new, filtered and
     * rotated copy.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    public static File getCacheFile(Context context) {
        // tempImagePath is an absolute path, so the file lands under the external cache directory
        // with that whole path appended, and mkdirs creates the directories in between.
        File file = new File(context.getExternalCacheDir(), tempImagePath);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        return file;
    }

    public static String createTempImagePath() {
        try {
            // The timestamp is formatted with Locale.US so the digits stay ASCII whatever the
            // device locale.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // createTempFile also creates an empty file in the system temp directory; only its
            // path is used afterwards.
            File imageFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg");
            return imageFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
