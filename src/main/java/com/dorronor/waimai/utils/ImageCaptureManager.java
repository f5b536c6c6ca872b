package com.dorronor.waimai.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Prepares camera captures: each intent writes a new JPEG in the app's pictures folder, shared with
 * the camera app through the FileProvider.
 */
public class ImageCaptureManager {

    private static final String AUTHORITY = "com.dorronor.waimai.fileprovider";

    private final Context context;
    private String currentPhotoPath;

    public ImageCaptureManager(Context context) {
        this.context = context;
    }

    /** Creates the image file and returns the ACTION_IMAGE_CAPTURE intent that writes it. */
    public Intent dispatchTakePictureIntent() throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
        currentPhotoPath = image.getAbsolutePath();

        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, image);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }
}
