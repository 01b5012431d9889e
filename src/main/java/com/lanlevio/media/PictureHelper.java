/*
 * Obtains a bitmap from the camera or the gallery and scales it for display. Each request method
 * starts the activity through the caller's ActivityStarter and returns an ActivityResultHandler.
 * The caller must pass its own onActivityResult into that handler, after which getResult and
 * getResultFile hold the prepared bitmap and its source file, or null. prepare decodes the file,
 * turns it upright from its EXIF orientation and shrinks it to fit the given size while keeping
 * the aspect ratio. getPicture first asks the user which source to use.
 */
package com.lanlevio.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lanlevio.LogUtils;

import java.io.File;
import java.io.IOException;

public class PictureHelper {

    public interface ActivityStarter {

        void startActivityForResult(Intent intent, int reqCode);
    }

    public interface ActivityResultHandler {

        void onActivityResult(int reqCode, int resultCode, Intent data);

        File getResultFile();

        Bitmap getResult();
    }

    /**
     * Request codes passed to startActivityForResult; the camera handler checks REQUEST_CAMERA
     * when the result comes back.
     */
    public final int REQUEST_CAMERA = 1;
    public final int SELECT_FILE = 2;

    private static final String TAG = PictureHelper.class.getSimpleName();
    private final Context context;

    public PictureHelper(final Context context) {
        this.context = context;
    }

    /**
     * Starts the picker before returning; width and height are captured for prepare when the
     * result arrives.
     */
    public ActivityResultHandler getGalleryPicture(final ActivityStarter activity, final int width, final int height) {
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);

        return new ActivityResultHandler() {

            private Bitmap bmp;
            private File file;

            // Resolves a content URI to a file path by querying the media DATA column;
            // loadInBackground runs the query on the calling thread, and only the first row is
            // read.
            @TargetApi(11)
            private String getPath(final Uri uri) {
                final String[] projection = { MediaStore.Images.Media.DATA };
                final CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
                final Cursor cursor = loader.loadInBackground();

                final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                final String path = cursor.getString(column_index);
                cursor.close();
                return path;
            }

            public File getResultFile() {
                return file;
            }

            public Bitmap getResult() {
                return bmp;
            }

            // Request and result codes are not checked; any exception, such as from a null intent,
            // is caught and logged, and getResult and getResultFile then stay null.
            public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                try {
                    final Uri selectedImageUri = data.getData();
                    final String tempPath = getPath(selectedImageUri);
                    file = new File(tempPath);
                    bmp = prepare(file, width, height);
                } catch (final Exception e) {
                    LogUtils.LOGE(TAG, e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Shows a three-item chooser and returns at once with a proxy handler; the real handler exists
     * only after the user taps the first or second item, which also starts the matching activity.
     */
    public ActivityResultHandler getPicture(final ActivityStarter activity, final int width, final int height, CharSequence takePicture,
                    CharSequence library, CharSequence cancel) {

        // One-element array so the click listener can store the chosen handler in a final local
        // that the returned proxy also reads.
        final ActivityResultHandler[] resultHandler = new ActivityResultHandler[1];

        final CharSequence[] items = { takePicture, library, cancel };

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int item) {
                // Indexes follow the order of items: 0 is takePicture, 1 is library, 2 is cancel.
                switch (item) {

                case 0:
                    resultHandler[0] = takePicture(activity, width, height);
                    break;

                case 1:
                    resultHandler[0] = getGalleryPicture(activity, width, height);
                    break;

                case 2:
                    dialog.dismiss();
                    break;
                }
            }
        });

        builder.show();

        // forwards to whichever handler the user picked in the dialog
        return new ActivityResultHandler() {

            public Bitmap getResult() {
                return (resultHandler[0] != null) ? resultHandler[0].getResult() : null;
            }

            public File getResultFile() {
                return (resultHandler[0] != null) ? resultHandler[0].getResultFile() : null;
            }

            // Results that arrive before a choice, or after cancel, are dropped, and the getters
            // return null.
            public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                if (resultHandler[0] != null) {
                    resultHandler[0].onActivityResult(requestCode, resultCode, data);
                }
            }
        };
    }

    /**
     * Decodes at full resolution with default options. rotate runs before fitting, so the width
     * and height limits apply to the upright image.
     */
    public Bitmap prepare(File file, final int width, final int height) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
        bitmap = rotate(file, bitmap);
        return resizeKeepingRatio(bitmap, width, height);
    }

    /**
     * Scales uniformly by dstWidth over the source width and centres the result vertically in a
     * new transparent ARGB_8888 bitmap of exactly dstWidth by dstHeight. The scale is pre-applied
     * and the translation post-applied, so pixels are scaled first and then shifted. Example:
     * 4000×3000 into 800×800 gives a ratio of 0.2, a drawn height of 600 and a y offset of (800 -
     * 600) / 2 = 100.
     */
    public Bitmap resize(final Bitmap source, final int dstWidth, final int dstHeight) {
        final Bitmap resizeBmp = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

        final float srcwidth = source.getWidth();
        final float srcheight = source.getHeight();

        final Canvas canvas = new Canvas(resizeBmp);
        final float scratio = dstWidth / srcwidth;

        final float xTranslation = 0.0f;
        final float yTranslation = (dstHeight - srcheight * scratio) / 2.0f;

        final Matrix transformation = new Matrix();
        transformation.postTranslate(xTranslation, yTranslation);
        transformation.preScale(scratio, scratio);

        final Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(source, transformation, paint);
        return resizeBmp;
    }

    /**
     * Picks one ratio that fits both limits and never enlarges: it starts at 1, shrinks to the
     * width limit if the source is wider, then shrinks further if the height still overflows.
     * Example: 4000×3000 into 800×800 gives 0.2 and 800×600. For 1000×3000, 0.8 gives a height of
     * 2400, which is over 800, so the ratio becomes 800/3000, about 266×800. 100×50 stays as it
     * is.
     */
    public Bitmap resizeKeepingRatio(final Bitmap source, final int dstWidth, final int dstHeight) {
        // resize to desired dimensions
        final double srcwidth = source.getWidth();
        final double srcheight = source.getHeight();

        double scratio = 1;

        if (srcwidth > dstWidth) {
            scratio = dstWidth / srcwidth;
        }

        if ((srcheight * scratio) > dstHeight) {
            scratio = dstHeight / srcheight;
        }

        final int scawidth = (int) (srcwidth * scratio);
        final int scaheight = (int) (srcheight * scratio);

        // The target already has the source's aspect ratio, so the vertical offset in resize is
        // near zero.
        return resize(source, scawidth, scaheight);
    }

    /**
     * The orientation is read from the file, so file must be the one bitmap was decoded from.
     * Without the tag, ORIENTATION_NORMAL leaves the pixels unrotated.
     */
    public Bitmap rotate(final File file, final Bitmap bitmap) throws IOException {

        final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        final Matrix matrix = new Matrix();
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
        // The mirrored cases share the rotation of the constant above them; no mirroring is applied.
        case ExifInterface.ORIENTATION_TRANSPOSE:
            matrix.postRotate(90);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            matrix.postRotate(180);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
        case ExifInterface.ORIENTATION_TRANSVERSE:
            matrix.postRotate(-90);
            break;
        default:
            break;
        }
        // Filtering is on; after a 90 or -90 rotation, width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Asks the camera app to write the photo to temp.jpg at the root of external storage, so each
     * capture replaces the previous file there; the returned handler reads that file back.
     */
    public ActivityResultHandler takePicture(final ActivityStarter activity, final int width, final int height) {

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        activity.startActivityForResult(intent, REQUEST_CAMERA);

        return new ActivityResultHandler() {

            private Bitmap bmp;
            private File file;

            public Bitmap getResult() {
                return bmp;
            }

            public File getResultFile() {
                return file;
            }

            public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                try {
                    // The intent data is not used because the image is in the EXTRA_OUTPUT file;
                    // any other result or request code leaves the results null.
                    if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_CAMERA)) {

                        // Finds temp.jpg by name in the listing of the storage root; on a match, f
                        // becomes that file.
                        File f = new File(Environment.getExternalStorageDirectory().toString());
                        for (final File temp : f.listFiles()) {
                            if (temp.getName().equals("temp.jpg")) {
                                f = temp;
                                break;
                            }
                        }
                        this.file = f;
                        bmp = prepare(f, width, height);
                    }
                } catch (final IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
    }
}
