package com.lanlano.liquifyzm.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image in the intent data to the centre part with the aspect ratio of the
 * "aspectRatioX"/"aspectRatioY" extras, writes it to getExternalFilesDir("images")/PROFILE_IMAGE.png
 * and finishes with RESULT_OK, or RESULT_CANCELED when the image could not be read or written.
 * It has no screen of its own.
 */
public class ImageCropper extends Activity {

    /**
     * Larger pictures are decoded at a reduced size, keeping the longer side near this many pixels.
     */
    private static final int MAX_SIDE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri imageUri = getIntent().getData();
        int aspectRatioX = getIntent().getIntExtra("aspectRatioX", 1);
        int aspectRatioY = getIntent().getIntExtra("aspectRatioY", 1);

        try {
            Bitmap source = decode(imageUri);
            if (source == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // The widest (or tallest) centre part with the requested ratio
            int width = source.getWidth();
            int height = source.getHeight();
            int cropWidth = width;
            int cropHeight = width * aspectRatioY / aspectRatioX;
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = height * aspectRatioX / aspectRatioY;
            }
            Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

            File directory = getExternalFilesDir("images");
            directory.mkdirs();
            FileOutputStream fos = new FileOutputStream(new File(directory, "PROFILE_IMAGE.png"));
            cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            setResult(RESULT_OK);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri imageUri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream is = getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(is, null, bounds);
        is.close();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        is = getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        return bitmap;
    }
}
