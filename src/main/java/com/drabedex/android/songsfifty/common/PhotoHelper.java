package com.drabedex.android.songsfifty.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture from the album or the camera and crops it, through the system's activities.
 * The pictures are files in the app's external Pictures folder, shared through the FileProvider
 * "<package>.fileprovider"; the activity hands its results to handleActivityResult.
 */
public class PhotoHelper {

    public static final int REQUEST_ALBUM = 0x301;
    public static final int REQUEST_CAMERA = 0x302;
    public static final int REQUEST_CROP = 0x303;

    private static final String ALBUM_FILE = "head_album.jpg";
    private static final String CAMERA_FILE = "head_camera.jpg";
    private static final String CROP_FILE = "head_crop.jpg";

    private static PhotoHelper instance;

    public static synchronized PhotoHelper getInstance() {
        if (instance == null) {
            instance = new PhotoHelper();
        }
        return instance;
    }

    private static File photoFile(Context context, String name) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, name);
    }

    private static Uri uriOf(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void takePhoto(Activity activity) {
        Uri output = uriOf(activity, photoFile(activity, CAMERA_FILE));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Asks the system cropper for a square part of the picture at photoPath.
     */
    public void startCrop(Activity activity, String photoPath) {
        Uri output = uriOf(activity, photoFile(activity, CROP_FILE));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uriOf(activity, new File(photoPath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Hands a successful result of the album, the camera or the cropper to the listener as the
     * path of the picture file. An album pick is copied into the app's folder first.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                     Listener listener) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ALBUM) {
            if (data == null || data.getData() == null) {
                return;
            }
            File file = photoFile(activity, ALBUM_FILE);
            try {
                copy(activity, data.getData(), file);
            } catch (IOException e) {
                Log.e("PhotoHelper", "album picture not read: " + data.getData(), e);
                return;
            }
            listener.onPhotoChosen(file.getPath());
        } else if (requestCode == REQUEST_CAMERA) {
            listener.onPhotoSaved(photoFile(activity, CAMERA_FILE).getPath());
        } else if (requestCode == REQUEST_CROP) {
            listener.onCropFinished(photoFile(activity, CROP_FILE).getPath());
        }
    }

    private static void copy(Context context, Uri uri, File file) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream");
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public interface Listener {
        /** A camera photo was saved at photoPath. */
        void onPhotoSaved(String photoPath);

        /** A picture picked from the album is at photoPath. */
        void onPhotoChosen(String photoPath);

        /** The cropped picture is at croppedPath. */
        void onCropFinished(String croppedPath);
    }
}
