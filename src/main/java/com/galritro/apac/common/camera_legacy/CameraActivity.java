/*
 * Captures photos with the legacy android.hardware.Camera, saves each as a JPEG in app-private
 * storage, shows thumbnails and returns the outcome to the caller through setResult. Each onResume
 * starts CameraLoadTask, which opens and configures the camera on a background thread through
 * getCameraInstance and then attaches a CameraPreview on the UI thread; onPause releases the
 * camera again. A capture tap runs autofocus or takePicture, and onPictureTaken hands the JPEG to
 * addPhoto, which writes the file, builds a thumbnail and appends to the shared photos and
 * newPhotos lists. removePhoto undoes this in both lists, and the header buttons finish the
 * activity with a result code and an intent.
 */
package com.galritro.apac.common.camera_legacy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Lifecycle;

import com.galritro.apac.common.R;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.ui.TNDialogKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * The activity is its own picture callback (passed to takePicture), its own click listener for the
 * three header buttons and the delete listener for each deletable thumbnail.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends AppCompatActivity implements Camera.PictureCallback, Camera.ShutterCallback,
        View.OnClickListener, TTImagePreview.OnDeleteRequestListener {

    public static final String LOG_TAG = "CameraActivity";
    /**
     * Assigned by CameraLoadTask on a background thread and released and set to null in onPause,
     * so it holds an open camera only between a finished load and the next pause.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler handler;
    /**
     * Read from the launching intent with -1 as the default and sent back unchanged in the accept
     * intent.
     */
    private long externalId = -1;
    /**
     * JPEG quality handed to the camera parameters; getCameraInstance replaces a value outside 1
     * to 100 with 65.
     */
    protected int photoQuality = 65;
    /**
     * Either "width,height", "widthxheight" or the name of an IMAGE_SIZE constant;
     * getSelectedImageSize turns it into a requested width and height.
     */
    protected String photoRes = "MEDIUM";
    /**
     * Upper limit on photos.size(), checked both by the capture button and by the capture overload
     * of addPhoto.
     */
    protected int maxNumber = 1;
    /**
     * photos holds every thumbnail shown, including those added through the protected addPhoto
     * overloads; newPhotos holds only the photos captured by the camera in this activity.
     */
    protected List<PhotoHolder> photos, newPhotos;
    protected Button btnCapture;
    protected ImageButton btnNotes, btnAccept, btnCancel;
    private Group btnAcceptGroup;
    public Group btnNotesGroup;
    /**
     * orientation is read once in onCreate and drives both the preview orientation and the
     * rotation applied to saved photos.
     */
    private int cameraId = -1, orientation;
    private LinearLayout imagePreviewContainer;
    private ScrollView imageScrollView;
    private HorizontalScrollView imageHorizontalScrollView;

    /**
     * Set when a capture starts and cleared 1500 ms after onPictureTaken, so repeated taps during
     * a capture are ignored.
     */
    private boolean cameraInProgress = false;

    /**
     * Looked up only in CameraLoadTask.onPostExecute, after the preview has been attached.
     */
    private ProgressBar cameraProgressBar;

    protected TextView header;

    public static final String EXTRA_ATTACHMENT_PHOTO_NOTES = "attachment.photo.notes";
    public static final String EXTRA_ATTACHMENT_PHOTO_NAMES = "attachment.photo.names";
    public static final String EXTRA_ATTACHMENT_PHOTO_INDEX = "attachment.photo.current.index";
    public static final String EXTRA_ATTACHMENT_PHOTO_COUNT = "attachment.photo.current.count";
    public static final String EXTRA_ATTACHMENT_PHOTO_MAX_COUNT = "attachment.photo.max.count";
    public static final String EXTRA_PHOTO_CONTENT = "attachment.photos";
    public static final String EXTRA_PHOTO_RESOLUTION = "attachment.photos.res";
    public static final String EXTRA_PHOTO_QUALITY = "attachment.photos.quality";
    public static final String EXTRA_EXTERNAL_ID = "attachment.external.id";

    public static final String EXTRA_PHOTO_URI = "attachment.uri";
    public static final String EXTRA_PHOTO_SIZE = "attachment.size";

    /**
     * Result codes passed to setResult through finishWithResult: notes screen, accept, and back.
     */
    public static final int PHOTO_RESULT_NOTES = 0;
    public static final int PHOTO_RESULT_ACCEPT = 1;
    public static final int PHOTO_RESULT_BACK = -1;

    public static final String PHOTO_BROADCAST_ACTION_ACCEPT = "attachment.photo.accept";
    public static final String PHOTO_BROADCAST_ACTION_CANCEL = "attachment.photo.cancel";

    /**
     * Return values of getScreenSize.
     */
    public static final int SCREEN_SIZE_SMALL = 4;
    public static final int SCREEN_SIZE_LARGE = 7;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);

        orientation = getResources().getConfiguration().orientation;

        // get attachment id
        externalId = getIntent().getLongExtra(EXTRA_EXTERNAL_ID, -1);
        // The max count extra is read as a String and parsed, so a non-numeric value makes
        // parseInt throw from onCreate.
        if (getIntent().hasExtra(EXTRA_ATTACHMENT_PHOTO_MAX_COUNT)) {
            maxNumber = Integer.parseInt(getIntent().getStringExtra(EXTRA_ATTACHMENT_PHOTO_MAX_COUNT));
        }

        if (getIntent().hasExtra(EXTRA_PHOTO_QUALITY)) {
            photoQuality = getIntent().getIntExtra(EXTRA_PHOTO_QUALITY, photoQuality);
        }

        if (getIntent().hasExtra(EXTRA_PHOTO_RESOLUTION)) {
            photoRes = getIntent().getStringExtra(EXTRA_PHOTO_RESOLUTION);
        }

        // create photos list
        photos = new ArrayList<CameraActivity.PhotoHolder>(maxNumber);
        // Both lists start empty; maxNumber is only a capacity hint here.
        newPhotos = new ArrayList<CameraActivity.PhotoHolder>(maxNumber);

        // container for thumbnails
        imagePreviewContainer = findViewById(R.id.imagePreviewContainer);

        // container for container for thumbnails
        View scroller = findViewById(R.id.previewScroller);
        // The layout may provide a vertical or a horizontal scroller; whichever field is set
        // decides the scroll direction used after each new photo.
        if (scroller instanceof ScrollView) {
            imageScrollView = (ScrollView) scroller;
        } else {
            if (scroller instanceof HorizontalScrollView) {
                imageHorizontalScrollView = (HorizontalScrollView) scroller;
            }
        }

        // load toolbar
        header = findViewById(R.id.header_title);

        btnCancel = findViewById(R.id.header_btn_back);
        btnNotes = findViewById(R.id.header_btn_notes);
        btnNotesGroup = findViewById(R.id.header_btn_group_notes);
        btnAccept = findViewById(R.id.header_btn_accept);
        btnAcceptGroup = findViewById(R.id.header_btn_group_accept);

        btnCancel.setOnClickListener(this);
        btnNotes.setOnClickListener(this);
        btnAccept.setOnClickListener(this);

        // Hides the accept group while no photo exists.
        toggleAcceptBtnVisibility();

        btnCapture = findViewById(R.id.captureButton);

        btnCapture.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Refuses a new capture once the limit is reached, before any camera call is made.
                if (photos.size() >= maxNumber) {
                    showErrorMsg(getString(R.string.photo_limit_reached),
                            getString(R.string.photo_limit_reached_message));
                    return;
                }

                if (cameraInProgress) {
                    return;
                }

                // The button is hidden and the progress bar shown until the delayed runnable in
                // onPictureTaken restores them.
                cameraInProgress = true;
                btnCapture.setVisibility(View.INVISIBLE);
                cameraProgressBar.setVisibility(View.VISIBLE);

                // Any focus mode whose name contains "auto" gets an autofocus pass first, and
                // mAutoFocusCallback then takes the picture; other modes shoot at once.
                String focusMode = mCamera.getParameters().getFocusMode();
                if (focusMode != null && focusMode.contains("auto")) {
                    mCamera.autoFocus(mAutoFocusCallback);
                } else {
                    mCamera.takePicture(null, null, CameraActivity.this);
                }
            }
        });

        // Created on the UI thread inside onCreate, so the delayed runnable in onPictureTaken runs
        // on the UI thread.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Create an instance of Camera
        new CameraLoadTask().execute();
        // Runs before the camera task finishes, so the accept group matches the current photos
        // list right away.
        toggleAcceptBtnVisibility();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // release the camera immediately on pause event
        if (mCamera != null) {
            // Releasing and nulling here pairs with the new CameraLoadTask that every onResume
            // starts.
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Called from CameraLoadTask.doInBackground, so UI errors go through showErrorNFinish, which
     * posts to the UI thread. It opens the camera, sets the display orientation, applies
     * initParameters and then picks the supported picture size whose width is closest to the
     * requested width. Returns null when the open fails or throws; a camera is still returned when
     * the later fallbacks all fail.
     */
    public Camera getCameraInstance() {

        Camera c = null;

        try {
            int[] imageSize = getSelectedImageSize();
            int quality = photoQuality;

            // A quality outside 1 to 100 is replaced by 65 for the camera; the log line below
            // still prints the original photoQuality.
            if (quality < 1 || quality > 100) {
                quality = 65; // default
            }

            // Camera.open() without an index opens the first back-facing camera and returns null
            // when the device has none.
            c = Camera.open(); // attempt to get a Camera instance

            if (c != null) {

                c.setDisplayOrientation(getCameraRotation(this, orientation));
                Camera.Parameters p = initParameters(c, quality);
                List<Camera.Size> sizes = p.getSupportedPictureSizes();

                int i = 0;
                // Starts from entry 0, so the search also works when only one size is listed.
                int diff = Math.abs(sizes.get(0).width - imageSize[0]);
                int useSize = 0;
                while (i < sizes.size()) {

                    int tmp = Math.abs(sizes.get(i).width - imageSize[0]);
                    // The strict comparison keeps the earliest entry on a tie. For a requested
                    // width of 1280 and listed widths 1920, 1280, 640, the loop ends with useSize
                    // 1 and diff 0.
                    if (tmp < diff) {

                        diff = tmp;
                        useSize = i;
                    }

                    i++;
                }

                // Width and height come from the same entry, so the pair is one the camera lists.
                p.setPictureSize(sizes.get(useSize).width, sizes.get(useSize).height);

                try {

                    c.setParameters(p);

                } catch (Exception e) {

                    Timber.e("%s %s", LOG_TAG, Log.getStackTraceString(e));

                    // Only a failure whose message contains "setParameters failed" gets the size
                    // fallbacks; any other failure shows an error and finishes.
                    if (e.getMessage().contains("setParameters failed")) {

                        try {
                            // try to use mid resolution
                            p.setPictureSize(sizes.get((sizes.size() - 1) >>> 1).width,
                                    sizes.get((sizes.size() - 1) >>> 1).height);
                            // (sizes.size() - 1) >>> 1 is the middle index; with 5 listed sizes it
                            // is 2, with 4 it is 1.
                            c.setParameters(p);

                        } catch (Exception e1) {

                            Timber.e("%s %s", LOG_TAG, Log.getStackTraceString(e1));
                            try {
                                // try to use low resolution
                                p.setPictureSize(sizes.get(0).width, sizes.get(0).height);
                                // Last fallback uses entry 0 of the list; if this also fails the
                                // user sees an error and the activity finishes.
                                c.setParameters(p);
                            } catch (Exception e2) {

                                Timber.e("%s %s", LOG_TAG, Log.getStackTraceString(e2));
                                showErrorNFinish(getString(R.string.error),
                                        getString(R.string.camera_service_error_message) + e2.getMessage());
                            }
                        }
                    } else {

                        showErrorNFinish(getString(R.string.error), getString(R.string.camera_service_error_message)
                                + e.getMessage());
                    }
                }

                // Logs the requested quality and resolution string, not the size the camera
                // accepted.
                Log.i(LOG_TAG, "Image quality set to " + photoQuality + ", resolution " + photoRes);

                // Stores in cameraId the index of the first camera that reports back-facing, or
                // leaves it unchanged when none does.
                final int count = Camera.getNumberOfCameras();

                for (int j = 0; j < count; j++) {

                    Camera.CameraInfo camInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(j, camInfo);

                    if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraId = j;
                        break;
                    }
                }

            } else {
                showErrorNFinish(getString(R.string.camera_error), getString(R.string.camera_error_message));
            }

        } catch (Exception e) {

            Log.e(LOG_TAG, Log.getStackTraceString(e));
            showErrorNFinish(getString(R.string.error),
                    getString(R.string.camera_service_error_message) + e.getMessage());
        }

        return c; // returns null if camera is unavailable
    }

    /**
     * Each mode is set only when the device lists it as supported, and a null list skips that
     * mode. Exposure compensation, JPEG format and quality are always set. Changes live only in
     * the returned Parameters until the caller passes them to setParameters.
     */
    private Camera.Parameters initParameters(Camera c, int quality) {

        Camera.Parameters p = c.getParameters();

        List<String> flashModes = p.getSupportedFlashModes();
        if (flashModes != null) {

            if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
        }

        List<String> scenes = p.getSupportedSceneModes();
        if (scenes != null) {

            if (scenes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                p.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            }
        }

        List<String> whiteBalance = p.getSupportedWhiteBalance();
        if (whiteBalance != null) {

            if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
        }

        List<String> focus = p.getSupportedFocusModes();
        if (focus != null) {

            if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        p.setExposureCompensation(0);
        p.setPictureFormat(ImageFormat.JPEG);
        p.setJpegQuality(quality);

        return p;
    }

    /**
     * "1280x720" and "1280,720" both give {1280, 720}; the comma form is tested first, and only
     * the first two parts are used. A bad number, a single part, a null string or an unknown
     * constant name throws and falls back to the MEDIUM dimensions.
     */
    private int[] getSelectedImageSize() {

        try {

            if (photoRes != null && photoRes.contains(",")) {

                final String[] imageSize = photoRes.split(",");
                return new int[]{Integer.valueOf(imageSize[0]), Integer.valueOf(imageSize[1])};

            } else if (photoRes != null && photoRes.contains("x")) {

                final String[] imageSize = photoRes.split("x");
                return new int[]{Integer.valueOf(imageSize[0]), Integer.valueOf(imageSize[1])};

            } else {
                return IMAGE_SIZE.getDimensions(IMAGE_SIZE.valueOf(photoRes));
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return IMAGE_SIZE.getDimensions(IMAGE_SIZE.MEDIUM);
        }
    }

    /**
     * Stores the camera photo into a file and adds it in the photo attachments list
     *
     * @param data JPEG data from the camera
     * @return holder of the added photo, or null if the photo limit is reached
     */
    private PhotoHolder addPhoto(byte[] data) throws Exception {

        if (photos.size() >= maxNumber) {
            return null;
        }

        // Uses the same rotation as the preview display orientation, so the saved image is upright
        // as seen on screen.
        int rotation = CameraActivity.getCameraRotation(this, orientation);

        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

        // rotate the photo
        Matrix m = new Matrix();

        // The rotated copy is filtered, and its width and height are swapped for 90 and 270
        // degrees.
        m.postRotate(rotation);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

        String name = "camera_" + (new Date()).getTime() + ".jpg";

        // create a jpg file from the photo and store it in the internal storage
        // The file and the byte array are encoded separately at quality 100, not at photoQuality;
        // photoQuality only affects the camera's own JPEG. A failed write leaves no partial file.
        try (FileOutputStream fos = getApplicationContext().openFileOutput(name, Context.MODE_PRIVATE)) {
            // The file name is relative to app-private storage, the same directory removePhoto
            // later builds from getFilesDir().
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            getApplicationContext().deleteFile(name);
            throw e;
        }

        // The in-memory JPEG is kept in the Photo and is also the source for both thumbnail
        // decodes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] dataBytes = bos.toByteArray();

        PhotoHolder holder = new PhotoHolder();
        holder.photo = new Photo(name, null, rotation, dataBytes.length, dataBytes);
        holder.preview = createPreview(name, dataBytes);

        photos.add(holder);
        // Only captured photos go into newPhotos; the protected overloads add to photos alone.
        newPhotos.add(holder);

        return holder;
    }

    /**
     * Adds a photo (with notes) from a byte array to the photo attachments list
     *
     * @return the added photo
     */
    protected Photo addPhoto(String photoName, String photoNotes, int photoRot, byte[] data) throws Exception {

        PhotoHolder holder = new PhotoHolder();
        // Unlike the capture overload, this one writes no file, skips the maxNumber check and
        // leaves newPhotos unchanged.
        holder.photo = new Photo(photoName, photoNotes, photoRot, data.length, data);
        holder.preview = createPreview(photoName, data);

        photos.add(holder);

        return holder.photo;
    }

    /**
     * Adds a photo (with notes) from a byte array to the photo attachments list
     *
     * @return the added photo
     */
    protected Photo addPhoto(String photoName, String photoNotes, int photoRot, byte[] data, boolean deletable) throws Exception {

        PhotoHolder holder = new PhotoHolder();
        holder.photo = new Photo(photoName, photoNotes, photoRot, data.length, data);
        // Non-deletable previews get no delete listener, so onDeleteRequested is never reached for
        // them.
        holder.preview = createPreview(photoName, data, deletable);

        photos.add(holder);

        return holder.photo;
    }

    /**
     * inSampleSize 8 decodes at one eighth of each side, so a 1920x1080 JPEG gives a 240x135
     * thumbnail. The full-size bitmap is decoded again for the enlarged view.
     */
    private TTImagePreview createPreview(String name, byte[] dataBytes) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 8;
        Bitmap bmpThumb = BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, opts);

        // create the thumbnail
        TTImagePreview preview = (TTImagePreview) getLayoutInflater().inflate(R.layout.camera_image_preview, null);
        // The tag carries the file name; onDeleteRequested reads it back to find which photo to
        // remove.
        preview.setTag(name);
        preview.setImageBitmap(bmpThumb);
        preview.setOnDeleteRequestListener(this);
        preview.setFullSizedImage(BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length));

        // Thumbnails are appended in capture order, which is also the order of photos.
        imagePreviewContainer.addView(preview);

        return preview;
    }

    /**
     * Same thumbnail building as the two-argument version, with deletion controlled by the flag.
     */
    private TTImagePreview createPreview(String photoName, byte[] data, boolean deletable) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 8;
        Bitmap bmpThumb = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

        // create the thumbnail
        TTImagePreview preview = (TTImagePreview) getLayoutInflater().inflate(R.layout.camera_image_preview, null);
        preview.setTag(photoName);
        preview.setImageBitmap(bmpThumb);

        // if not deletable, then disable click listener
        if (!deletable) {
            preview.setDeletable(false);
        } else {
            preview.setOnDeleteRequestListener(this);
        }

        preview.setFullSizedImage(BitmapFactory.decodeByteArray(data, 0, data.length));

        imagePreviewContainer.addView(preview);

        return preview;
    }

    /**
     * Builds a new list in capture order each call, so changes to it do not affect photos.
     */
    protected List<Photo> getPhotos() {

        List<Photo> result = new ArrayList<Photo>(photos.size());

        for (PhotoHolder holder : photos) {
            result.add(holder.photo);
        }

        return result;
    }

    /**
     * Same copy as getPhotos but limited to photos captured in this activity.
     */
    protected List<Photo> getNewPhotos() {

        List<Photo> result = new ArrayList<Photo>(newPhotos.size());

        for (PhotoHolder holder : newPhotos) {
            result.add(holder.photo);
        }

        return result;
    }

    /**
     * Deletes the photo file, its thumbnail and its list entries
     *
     * @param fileName name of the photo file
     * @return always true
     */
    protected boolean removePhoto(String fileName) {

        if (fileName == null) {
            throw new IllegalArgumentException("FileName cannot be null!");
        }

        // Every entry with a matching name is removed, not only the first, together with its file
        // and thumbnail.
        Iterator<PhotoHolder> it = photos.iterator();

        File f;
        while (it.hasNext()) {

            PhotoHolder photo = it.next();

            if (photo.photo.name.equals(fileName)) {

                // delete file
                f = new File(getFilesDir() + File.separator + photo.photo.name);
                // The file is deleted only if present, so photos added through the protected
                // overloads, which have no file, are still removed from the list.
                if (f.exists()) {
                    f.delete();
                }

                // remove thumbnail from view
                imagePreviewContainer.removeView(photo.preview);

                // Removing through the iterator keeps the loop valid while the list shrinks.
                it.remove();
            }
        }

        // Second pass keeps newPhotos a subset of photos.
        it = newPhotos.iterator();
        while (it.hasNext()) {

            PhotoHolder photo = it.next();
            if (photo.photo.name.equals(fileName)) {
                it.remove();
            }
        }

        return true;
    }

    /**
     * onPreExecute shows a loading dialog on the UI thread, doInBackground opens the camera off
     * the UI thread, and onPostExecute builds the preview or discards the camera. The dialog is
     * hidden on both paths of onPostExecute.
     */
    class CameraLoadTask extends AsyncTask<Void, Void, Void> {

        private Dialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = TNDialogKt.showLoadingDialog(CameraActivity.this, getString(R.string.loading_camera_service_message));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            mCamera = getCameraInstance();
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            // A camera opened after onPause is released at once; the next onResume opens it again.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                TNDialogKt.hideLoadingDialog(loadingDialog);
                return;
            }
            // The preview is created only while the activity is resumed.
            mPreview = new CameraPreview(getApplicationContext(), mCamera);

            cameraProgressBar = findViewById(R.id.cameraProgress);
            FrameLayout preview = findViewById(R.id.cameraPreview);

            // Clears any preview from an earlier resume so exactly one preview view stays in the
            // frame.
            preview.removeAllViews();
            preview.addView(mPreview);
            TNDialogKt.hideLoadingDialog(loadingDialog);
        }
    }

    /**
     * Rejects data over 1,500,000 bytes with a message, otherwise stores it through addPhoto and
     * scrolls to the newest thumbnail. Whether storing works or fails, the preview is refreshed
     * and the capture button comes back after 1500 ms.
     */
    public void onPictureTaken(byte[] data, Camera camera) {

        try {

            Log.i(LOG_TAG, "PHOTO: onPictureTaken() picture data size = " + data.length + " bytes");

            // Throwing jumps to the catch below, so an oversized photo skips addPhoto but still
            // reaches the reset steps.
            if (data.length > 1500000) {
                showErrorMsg(getString(R.string.photo_too_big), getString(R.string.photo_too_big_message));
                throw new Exception("Photo too big");
            }

            PhotoHolder newPhoto = addPhoto(data);

            if (newPhoto != null) {

                // Scrolling is posted so it runs after the new thumbnail has been laid out;
                // otherwise the end position would not yet include it.
                if (imageHorizontalScrollView != null) {

                    imageHorizontalScrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            imageHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    });
                } else {

                    if (imageScrollView != null) {

                        imageScrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                imageScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }

        mPreview.refreshView();

        // A 1500 ms delay before the button returns and cameraInProgress clears blocks
        // back-to-back captures.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                btnCapture.setVisibility(View.VISIBLE);
                cameraProgressBar.setVisibility(View.GONE);
                cameraInProgress = false;

            }
        }, 1500);

        // Updated here because this is where a successful capture can make photos non-empty.
        toggleAcceptBtnVisibility();
    }

    private void toggleAcceptBtnVisibility() {
        if (photos.size() == 0) btnAcceptGroup.setVisibility(View.GONE);
        else btnAcceptGroup.setVisibility(View.VISIBLE);
    }

    public void onShutter() {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /**
     * Takes the picture whether or not focusing succeeded, so a failed focus still produces a
     * photo.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

        public void onAutoFocus(boolean success, Camera camera) {

            camera.takePicture(null, null, CameraActivity.this);
        }
    };

    /**
     * Compares the clicked view by identity with the three header buttons. Each branch that
     * finishes calls finishWithResult with its own result code.
     */
    public void onClick(View v) {

        // back
        if (v == btnCancel) {

            finishWithResult(PHOTO_RESULT_BACK, new Intent(PHOTO_BROADCAST_ACTION_CANCEL));

            // capture notes
        } else if (v == btnNotes) {

            // With no photos the notes screen is not opened and the activity stays.
            if (photos.size() == 0) {
                showErrorMsg(getString(R.string.warning), getString(R.string.no_photo_taken));
                return;
            }

            // Names and notes are built as parallel lists; nulls become empty strings so positions
            // stay aligned when encodeStringArray joins them with commas.
            ArrayList<String> notesList = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();

            for (PhotoHolder photo : photos) {
                names.add((photo.photo.name != null) ? photo.photo.name : "");

                notesList.add((photo.photo.notes != null) ? photo.photo.notes : "");
            }

            Intent openNotesScreen = new Intent();
            openNotesScreen.putExtra(EXTRA_ATTACHMENT_PHOTO_NOTES, CameraActivity.encodeStringArray(notesList));
            openNotesScreen.putExtra(EXTRA_ATTACHMENT_PHOTO_NAMES, CameraActivity.encodeStringArray(names));
            // Count and index are both sent as strings and both equal photos.size().
            openNotesScreen.putExtra(EXTRA_ATTACHMENT_PHOTO_COUNT, String.valueOf(photos.size()));
            openNotesScreen.putExtra(EXTRA_ATTACHMENT_PHOTO_INDEX, String.valueOf(photos.size()));

            finishWithResult(PHOTO_RESULT_NOTES, openNotesScreen);

            // accept
        } else if (v == btnAccept) {

            if (photos.size() == 0) {
                showErrorMsg(getString(R.string.error), getString(R.string.need_at_least_1_photo));
                return;
            }

            try {
                // Only the first photo's name and size are returned, even when more than one was
                // taken.
                PhotoHolder holder = photos.get(0);

                Intent intent = new Intent(PHOTO_BROADCAST_ACTION_ACCEPT);
                intent.putExtra(EXTRA_PHOTO_URI, holder.photo.name);
                intent.putExtra(EXTRA_PHOTO_SIZE, holder.photo.size);
                intent.putExtra(EXTRA_EXTERNAL_ID, externalId);

                finishWithResult(PHOTO_RESULT_ACCEPT, intent);

            } catch (Throwable e) {

                Log.e(LOG_TAG, "Failed to finish with accept", e);
            }

        } else {
            Log.e(LOG_TAG, "Unknown view!!");
        }
    }

    /**
     * The thumbnail's tag is the photo file name; an empty tag is ignored and no dialog is shown.
     */
    public void onDeleteRequested(TTImagePreview preview) {

        final String fileName = preview.getTag().toString();

        if (fileName.length() == 0) {
            return;
        }

        // Removal happens only after the user confirms; removePhoto returns true, so the capture
        // button is always re-enabled and the accept group updated.
        showConfirmationDialog(getString(R.string.delete_photo_confirm), () -> {
            if (removePhoto(fileName)) {

                btnCapture.setEnabled(true);
                toggleAcceptBtnVisibility();
            }
        }, null);
    }

    /**
     * Posts the dialog to the UI thread so the method can also be called from the camera loading
     * thread.
     */
    public void showErrorMsg(String title, String msg) {

        runOnUiThread(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {

                TNDialogKt.showMsgDialog(CameraActivity.this, title, msg, getString(R.string.ok));
            }
        });
    }

    /**
     * Same as showErrorMsg, but the dialog also receives a runnable that calls finish().
     */
    public void showErrorNFinish(String title, String msg) {

        runOnUiThread(new Runnable() {

            public void run() {

                final Runnable finishActivity = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };

                TNDialogKt.showMsgDialog(CameraActivity.this, title, msg, getString(R.string.ok), finishActivity);
            }
        });
    }

    public void showConfirmationDialog(String msg, Runnable yes, Runnable no) {

        TNDialogKt.showConfirmDialog(CameraActivity.this, getString(R.string.confirmation), msg,
                getString(R.string._yes), getString(R.string._no), no, yes, null,
                android.R.drawable.ic_dialog_alert);
    }

    /**
     * setResult is called before finish() so the result reaches the caller.
     */
    protected void finishWithResult(int result, Intent intent) {

        setResult(result, intent);
        finish();
    }

    /**
     * Method resolves differences of various HHT models
     */
    public static int getCameraRotation(Context ctx, int orientation) {

        // 90 is the base value for devices that match none of the models below.
        int rotation = 90;

        // ensure correct rotation of cn51
        final String deviceModel = new Utils(ctx).deviceModel();
        // Model names are compared without regard to case.
        if (deviceModel.equalsIgnoreCase("cn51") || deviceModel.equalsIgnoreCase("catalina")
                || deviceModel.equalsIgnoreCase(Utils.getMODEL_N635())
                || deviceModel.equalsIgnoreCase(Utils.getMODEL_N672())) {

            rotation = 270;

        } else if (deviceModel.equalsIgnoreCase("tc55")) {

            rotation = 90;
        } else if (deviceModel.equalsIgnoreCase(Utils.getMODEL_GT3()) ||
                deviceModel.equalsIgnoreCase(Utils.getMODEL_HUAWEI()) ||
                deviceModel.equalsIgnoreCase(Utils.getMODEL_GT1())) {

            // these models need no rotation
            rotation = 0;
        }

        // fix for landscape orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape takes 90 degrees off and wraps below zero: 90 becomes 0, 270 becomes 180,
            // and 0 becomes 270.
            rotation -= 90;
            if (rotation < 0) {

                rotation += 360;
            }
        }

        return rotation;
    }

    /**
     * Uses the display width in pixels: 1080 gives SCREEN_SIZE_LARGE (7), 720 gives
     * SCREEN_SIZE_SMALL (4).
     */
    public static int getScreenSize(Context ctx) {

        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int w = display.getWidth();

        if (w > 1000) {
            return SCREEN_SIZE_LARGE;
        }

        return SCREEN_SIZE_SMALL;
    }

    /**
     * Joins items with commas without escaping; an empty array gives an empty string.
     */
    public static String encodeStringArray(String[] inputs) {

        String encoded = "";

        for (int i = 0; i < inputs.length; i++) {
            // Every item after the first is preceded by a separator, so empty items keep their
            // place; for example ["", "a"] becomes ",a".
            if (i > 0) {
                encoded += ",";
            }

            encoded += inputs[i];
        }

        return encoded;
    }

    /**
     * List variant with the same format as the array version; onClick uses it for notes and names.
     */
    public static String encodeStringArray(ArrayList<String> inputs) {

        String encoded = "";

        for (int i = 0; i < inputs.size(); i++) {
            if (i > 0) {
                encoded += ",";
            }

            encoded += inputs.get(i);
        }

        return encoded;
    }

    /**
     * Structure for holding information about taken photo and TTImagePreview
     */
    protected class PhotoHolder {
        /**
         * Photo
         */
        public Photo photo;
        /**
         * TTImagePreview
         */
        TTImagePreview preview;
    }

}
