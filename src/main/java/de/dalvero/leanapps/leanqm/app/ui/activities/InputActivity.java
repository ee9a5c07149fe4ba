/*
 * Abstract base for screens that attach camera photos. The capture menu item first checks camera
 * permission; if it is missing, the item is remembered, permission is requested, and the item is
 * replayed once permission is granted. A capture writes to a random .jpg under the subclass's
 * getRelativeBasePath inside the app's external files directory. It records that relative path in
 * currentImageUpload so the subclass can read it when the result returns. refreshImageUploads
 * rebuilds a thumbnail row per UploadFile; each row's remove button drops the entry from the same
 * list and rebuilds.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.UploadFile;

import java.io.File;
import java.util.List;
import java.util.UUID;

public abstract class InputActivity
        extends AppCompatActivity {

    /**
     * Passed to FileProvider.getUriForFile as the authority for content URIs.
     */
    public static final String AUTHORITY = "de.dalvero.leanqm.app.fileprovider";
    /**
     * Request code given to startActivityForResult; subclasses compare incoming results against
     * it.
     */
    protected final static int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Request constant for resolving permission conflicts
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 5555;
    /**
     * Taken from the runtime class, so log lines carry the subclass name.
     */
    private final String TAG = this.getClass().getCanonicalName();
    /**
     * Holds the menu item waiting for camera permission; every permission result clears it.
     */
    private MenuItem lastItem;


    /**
     * Relative path such as "<base>/<uuid>.jpg", resolved against the external files directory
     * when shown.
     */
    private String currentImageUpload;

    public Uri generateUploadTargetUri(String fileName) {
        File directory = new File(getExternalFilesDir(null), getRelativeBasePath());
        // Creates the base directory if needed so the camera app can write the target file there.
        directory.mkdirs();
        File file = new File(directory, fileName);
        // file URIs on old devices, content URIs via the file provider otherwise
        if (Build.VERSION.SDK_INT <= 19) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(this, AUTHORITY, file);
    }

    public void refreshImageUploads(LinearLayout layout, TextView headline, List<UploadFile> imageUploads) {
        Log.d(TAG, "refreshing image upload list");
        // Removes all rows and re-adds them from the list, so every call reflects the current list
        // contents.
        layout.removeAllViews();
        // The headline is hidden whenever the list is empty.
        headline.setVisibility(imageUploads.isEmpty() ? View.GONE : View.VISIBLE);

        for (UploadFile imageUpload : imageUploads) {
            final View uploadView = getLayoutInflater().inflate(R.layout.group_image_upload, null);
            ImageButton closeButton = uploadView.findViewById(R.id.button_remove);
            ImageView image = uploadView.findViewById(R.id.image_thumbnail);

            // Absolute path = external files dir + "/" + stored relative path, matching how the
            // capture path is recorded.
            String imagePath = this.getExternalFilesDir(null) + "/" + imageUpload.getRelativePath();

            Log.d(TAG, "try to decode file from " + imagePath);

            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);

            if (myBitmap != null) {
                float width = getResources().getDimension(R.dimen.control_image_upload_width);
                // Keeps the aspect ratio at a fixed width. For example, width 200 and a 4000x3000
                // photo give height 200 * 3000/4000 = 150.
                double height = width * ((double) myBitmap.getHeight() / (double) myBitmap.getWidth());


                // Both sizes are truncated to int, and the false flag turns off bilinear
                // filtering.
                Bitmap resized = Bitmap.createScaledBitmap(myBitmap, (int) width, (int) height, false);
                image.setImageBitmap(resized);

                final UploadFile imageUploadClone = imageUpload;

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Removes the entry from the caller's list itself, then rebuilds the rows
                        // from that same list.
                        imageUploads.remove(imageUploadClone);
                        refreshImageUploads(layout, headline, imageUploads);
                    }
                });


                layout.addView(uploadView);
            } else {
                // An undecodable file produces a toast and no row, but the entry stays in the
                // list.
                Toast.makeText(this, R.string.message_error_image_not_read, Toast.LENGTH_LONG)
                     .show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Without camera permission the request is sent and the item remembered, and false is
        // returned. Capture then resumes from onRequestPermissionsResult.
        if (item.getItemId() == R.id.action_capturephoto && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager
                .PERMISSION_GRANTED) {
            Log.i(this.TAG, "no permissions granted for " + Manifest.permission.CAMERA);
            // Permission is not granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);
            this.lastItem = item;
            return false;
        }

        if (item.getItemId() == R.id.action_capturephoto) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
                // A random UUID name keeps successive captures from overwriting each other.
                String fileName = UUID.randomUUID()
                                      .toString() + ".jpg";

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, generateUploadTargetUri(fileName));
                // Recorded before the camera starts, in the same base-plus-name form that
                // refreshImageUploads resolves.
                setCurrentImageUpload(getRelativeBasePath() + "/" + fileName);

                this.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                Toast.makeText(this, R.string.message_unable_to_launch_camera, Toast.LENGTH_LONG).show();
            }

            // Returns true even when no camera app was found and only the toast was shown.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Replays only for the camera request code with a pending item, and only when the first
        // permission listed is CAMERA and it was granted. lastItem is cleared either way, so a
        // denial leaves nothing pending.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA && lastItem != null && permissions.length > 0 &&
                grantResults.length > 0) {
            if (permissions[0].equals(Manifest.permission.CAMERA)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is now granted, so this second pass skips the request branch and
                // launches the camera.
                this.onOptionsItemSelected(lastItem);
            }
        }
        this.lastItem = null;
    }

    /**
     * Directory relative to the external files directory; used both as the capture target and as
     * the prefix of the stored path.
     */
    protected abstract String getRelativeBasePath();

    public String getCurrentImageUpload() {
        return currentImageUpload;
    }

    public void setCurrentImageUpload(String currentImageUpload) {
        this.currentImageUpload = currentImageUpload;
    }
}
