/*
 * Runs a two-step image pick for an Activity. First a chooser for any image is shown. If the
 * picked image is larger than 598 pixels on a side or is not square, the system crop activity is
 * asked for a 598 by 598 square. Both steps report back through onImageSelected, which the
 * activity must call from its result callback. A result that gets through is written as a
 * full-quality JPEG into the cache directory, and every result ends in doSelectImageCallback
 * clearing the cached target file. All state is in static fields, so showSelectImageChooser must
 * run first to set the context, and any overlapping picks share that state.
 */
package com.soltevo.framework.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePickerUtil {

    private static final String TAG = "ImagePickerUtil";

    private static final int REQUEST_CODE_SELECT_IMAGE = 0x202;
    private static final int REQUEST_CODE_CROP_IMAGE = 0x203;
    private static final int CROP_DELAY = 500;
    private static final int RESULT_OK = Activity.RESULT_OK;

    private static final int MAX_PORTRAIT_WIDTH = 598;
    private static final int MAX_PORTRAIT_HEIGHT = 598;

    /**
     * Set by showSelectImageChooser and cast to Activity everywhere else, so it must be an
     * Activity.
     */
    private static Context sContext;
    /**
     * Built lazily from the cache directory and set back to null after every result, so the next
     * use rebuilds it.
     */
    private static File sSelectedImagePath;

    private static void ensureSelectedImagePath(){
        if (sSelectedImagePath == null) {
            String path = ((Activity)sContext).getCacheDir().getAbsolutePath();
            sSelectedImagePath = new File(path + "/personal_img.jpg");
        }
    }

    public static void showSelectImageChooser(Context context) {
        sContext = context;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("return-data", true);

        ((Activity)sContext).startActivityForResult(Intent.createChooser(intent, "select image"),
                REQUEST_CODE_SELECT_IMAGE);
    }

    /**
     * The target file is opened for writing on every call. Returns its absolute path, or null when
     * compression or any stream step throws or fails, and the finally block closes the stream on
     * every path.
     */
    private static String saveBitmap(Bitmap bitmap){
        ensureSelectedImagePath();

        OutputStream outputStream = null;
        try {
            File saveFile = sSelectedImagePath;

            outputStream = new FileOutputStream(saveFile);
            // Quality 100 keeps the full JPEG quality; the bitmap is not recycled here. A failed
            // write gives null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG,100, outputStream)) {
                return null;
            }
            outputStream.flush();

            return saveFile.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void doCrop(final Uri path){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The same options object also receives outWidth and outHeight from the decode, and these
        // decide below between cropping and saving directly.
        options.inDensity = sContext.getResources().getDisplayMetrics().densityDpi;

        Bitmap bitmap = null;
        // content URIs are read through the ContentResolver and anything else is decoded as a file
        // path. A missing content stream leaves bitmap null, which ends in a null result below.
        if ("content".equalsIgnoreCase(path.getScheme())) {
            InputStream in = null;
            try {
                in = sContext.getContentResolver().openInputStream(path);
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                      in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            bitmap = BitmapFactory.decodeFile(path.getPath(), options);
        }

        ensureSelectedImagePath();

        // Cropping is chosen when the image is wider or taller than 598 or not square; e.g.
        // 600x600 and 400x300 go to the crop activity, while 500x500 is saved directly. The
        // decoded bitmap is freed because the crop activity is given the URI, not this bitmap.
        if (bitmap != null && (options.outWidth > MAX_PORTRAIT_WIDTH
                || options.outHeight > MAX_PORTRAIT_HEIGHT
                || options.outWidth != options.outHeight)) {
            bitmap.recycle();

            // The crop is started after CROP_DELAY ms through UIThread, so UIThread.init must have
            // run first. When no crop activity exists, the result is null.
            UIThread.runDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = createCropIntent();
                        intent.setDataAndType(path, "image/*");
                        ((Activity) sContext).startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
                    }catch(ActivityNotFoundException e){
                        doSelectImageCallback(null);
                    }
                }
            }, CROP_DELAY);
        } else {
            if (bitmap != null) {
                doSelectImageCallback(saveBitmap(bitmap));
                bitmap.recycle();
            } else {
                doSelectImageCallback(null);
            }
        }
    }

    private static Intent createCropIntent(){
        ensureSelectedImagePath();

        // The extras ask for a 1:1 aspect ratio, a scaled 598x598 output and the bitmap returned
        // in the result, which onImageSelected reads from the data extra.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", MAX_PORTRAIT_WIDTH);
        intent.putExtra("outputY", MAX_PORTRAIT_HEIGHT);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);

        return intent;
    }

    private static void doSelectImageCallback(String path) {
        // The result is not passed on; only the cached target file is reset
        sSelectedImagePath = null;
    }

    /**
     * Dispatches on the request code; an unknown code gets a null result.
     */
    public static void onImageSelected(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_SELECT_IMAGE:
                // A picked URI goes on to doCrop, which either saves the image straight away or
                // starts the crop step.
                if (data != null && data.getData() != null) {
                    doCrop(data.getData());
                } else if (requestCode != RESULT_OK) {
                    doSelectImageCallback(null);
                }
                break;
            case REQUEST_CODE_CROP_IMAGE:
                boolean success = false;
                // do/while(false) lets each failed check break out to the single null callback
                // below.
                do {
                    if (resultCode != RESULT_OK || data == null) {
                        break;
                    }
                    Bundle extras = data.getExtras();
                    if (extras == null) {
                        break;
                    }

                    // The cropped image comes back as a Bitmap under the data key, because
                    // createCropIntent set return-data.
                    Bitmap bmp = extras.getParcelable("data");
                    if (bmp == null) {
                        break;
                    }

                    String saved = saveBitmap(bmp);
                    // Recycled right after saving, whether the save worked or not.
                    bmp.recycle();
                    if (saved == null) {
                        break;
                    }

                    // saveBitmap gives the path it wrote, sSelectedImagePath, as the result.
                    doSelectImageCallback(saved);
                    success = true;
                } while (false);

                if (!success) {
                    doSelectImageCallback(null);
                }

                break;
            default:
                doSelectImageCallback(null);
                break;
        }
    }
}
