/*
 * Collects the camera flow's request and result codes and width constants, and starts
 * AMSCameraActivity or AMSGalleryActivity with the configured resize width. mResizeWidth must be
 * set through setResizeWidth first; otherwise the extra carries 0, not the camera screen's default
 * of 1500. It also has helpers for files and MediaStore rows, width-based and A4-ratio resizing,
 * EXIF angles and bitmap rotation. After a capture, continueShootingDialog either starts another
 * capture or passes the upload details to the web page through openCameraCallback.
 */
package kr.co.mellevan.mobileams.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.WebViewMainActivity;
import kr.co.mellevan.mobileams.common.CommMessageManager;
import kr.co.mellevan.mobileams.common.Utility;
import kr.co.mellevan.mobileams.xecure.XecureSmartManager;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Camera 관련된 핸들러
 */
public class AMSCameraManager {

    /**
     * These request codes identify the camera and gallery screens. RESULT_SESSION_CHECK is a
     * result code that makes AMSCameraActivity finish without retrying.
     */
    public static final int PICK_FROM_CAMERA = 1000;
    public static final int PICK_FROM_GALLERY = 1001;
    public static final int RESULT_SESSION_CHECK = 1002;

    /**
     * 1500 and 640 turn on the scan guide and corner detection in AMSCameraActivity; other widths
     * only resize.
     */
    public static final int WIDTH_1500 = 1500;
    public static final int WIDTH_640 = 640;
    public static final int WIDTH_800 = 800;

    /**
     * Zero until setResizeWidth is called. It is used by both launchers and both resize methods.
     */
    private int mResizeWidth;

    private String mPhotoFileName;
    /**
     * Both are set by doTakePhotoAction and read back through the getters below.
     */
    private Uri mShootPhotoUri;

    private AlertDialog mShootingDialog;
    private CommMessageManager mCommMessageManager;
    private Context mContext;

    public AMSCameraManager(Context context) {

        this.mContext = context;
        this.mCommMessageManager = CommMessageManager.getInstance();
    }

    /**
     *  카메라 화면 시작
     */
    public void doTakePhotoAction(Activity activity) {

        // 임시로 사용할 파일의 경로를 생성
        mPhotoFileName = "IMG_" + Utility.getCurrentDate(true, true, true, true, "%d%02d%02d%d%d%d%d") + ".jpg";
        // Only a path and Uri are built here. The file itself is not created, and the name goes to
        // the camera screen as the "filename" extra.
        File file = new File(getFilesDirPath() + "/" + mPhotoFileName);

        mShootPhotoUri = Uri.fromFile(file);
        Intent intent = new Intent(activity, AMSCameraActivity.class);
        intent.putExtra("output", activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath());
        intent.putExtra("filename", mPhotoFileName);
        intent.putExtra("width", mResizeWidth);
        activity.startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     *  갤러리 화면 이동
     */
    public void goGallery(Activity activity) {

        Intent intent = new Intent(activity, AMSGalleryActivity.class);
        intent.putExtra("width", mResizeWidth);
        activity.startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    /**
     *  Media Gallery 확장 컨텐트 제공자에 이미지 추가
     * @param file
     */
    public void addPhotoToGallery(File file) {

        // Asks the media scanner to index the file so it appears in the media provider.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        getContext().sendBroadcast(intent);

    }

    /**
     *  해당 파일 삭제
     * @param saveFilePath
     */
    public void deletePhotoFile(String saveFilePath) {

        File imageFile = new File(saveFilePath);

        if (imageFile.exists() == true) {
            imageFile.delete();
        }
    }

    /**
     *  미디어 콘텐트 제공자에 등록된 이미지 삭제
     * @param saveFilePath
     */
    public void deleteProviderItem(String saveFilePath) {
        // 콘텐트 프로바이더에서 해당 이미지 삭제
        Uri deleteUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Deletes every image row whose stored path equals saveFilePath; nothing happens on disk
        // here.
        String where = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {saveFilePath};

        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.delete(deleteUri, where, selectionArgs);
    }

    /**
     *  설정된 너비에 맞춰 비율을 유지하며 이미지 리사이징
     * @param bitmap
     * @return
     */
    public Bitmap resizeBitmap(Bitmap bitmap) {
        Bitmap resizeBitmap = null;

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        // Keeps the aspect ratio. With a 3000x2000 image and a width of 1500, percent is 50 and
        // the result is 1500x1000. An image no wider than the target gets a same-size copy.
        float percent = (mResizeWidth / width) * 100;
        float resize = height * (percent / 100);

        if (width > mResizeWidth) {
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, mResizeWidth, (int) resize, true);
        } else {
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
        }

        return resizeBitmap;
    }

    /**
     *  A4 용지 비율에 따라 이미지 리사이징
     */
    public Bitmap resizeBitmapA4(Bitmap bitmap) {
        Bitmap resizeBitmap = null;

        float width = bitmap.getWidth();
        // The original height is ignored and the height becomes width times √2. A 2000-wide image
        // with target 1500 becomes 1500x2121; a 1000-wide one becomes 1000x1414.
        float height = width * (float) Math.sqrt(2);

        float nextWidth = mResizeWidth * (float) Math.sqrt(2);

        if (width > mResizeWidth) {
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, mResizeWidth, (int) nextWidth, true);
        } else {
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
        }

        return resizeBitmap;
    }

    /**
     *  최근 30초 이내에 저장된 사진 파일 Uri 얻음
     * @return
     */
    public Uri getLastSavePhotoFileUri() {
        Uri uri = null;
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };

        Cursor cursor = getContext().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, null);

        // The query has no sort order; the row the cursor ends on gives the path. It is returned
        // only when its DATE_TAKEN (milliseconds) is under 30 s old, so 12 s old returns it and 45
        // s old returns null.
        if (cursor != null && cursor.moveToLast()) {
            long systemTime = System.currentTimeMillis();
            long saveTime = cursor.getLong(1);
            long time = (systemTime - saveTime) / 1000;

            // 촬영 이후 30초 이내
            if (time < 30) {
                uri = Uri.parse(cursor.getString(0));
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    /**
     * 연속 촬영 여부를 묻는 다이얼로그 표시
     * @param activity
     * @param webview
     * @param xecureMgr
     * @param callbackFunc
     * @param uploadFileNames
     */
    public void continueShootingDialog(final Activity activity, final WebView webview, final XecureSmartManager xecureMgr
            , final String callbackFunc, final String uploadFileNames) {

        // Any dialog still showing is closed first, so only one is open.
        closeShootingDialog();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alim);
        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setMessage(mCommMessageManager.getMessage("CM1002"));
        
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
                // Yes starts another capture with a new file name and the same width.
                doTakePhotoAction(activity);
            }
        });
    
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
                // No sends the collected upload names to the page's callback.
                openCameraCallback(activity, webview, xecureMgr, callbackFunc, uploadFileNames);
            }
        });

        mShootingDialog = builder.create();
        mShootingDialog.show();
    }
    
    public void closeShootingDialog() {

        // The reference is cleared only when the dialog was showing; a dismissed dialog stays
        // referenced.
        if (mShootingDialog != null && mShootingDialog.isShowing()) {
            mShootingDialog.dismiss();
            mShootingDialog = null;
        }
    }
    
    /**
     * 
     * @return AlertDialog
     */
    public AlertDialog getShootingDialog() {
        
        return mShootingDialog;
    }

    /**
     * CMS callback function 호출 및 uploadFileNames 초기화
     * @param activity
     * @param webview
     * @param xecureSmartManager
     * @param callbackFunc
     * @param uploadFileNames
     */
    public void openCameraCallback(Activity activity, WebView webview, XecureSmartManager xecureSmartManager,
                                   String callbackFunc, String uploadFileNames) {

        JSONStringer jsonObject = null;

        try {
            // The object carries the upload GUID, the joined file names, the Ymd value and the
            // file field id, all from XecureSmartManager.
            jsonObject = new JSONStringer().object()
                    .key("Guid").value(xecureSmartManager.getUploadFileGuid())
                    .key("FileName").value(uploadFileNames)
                    .key("Ymd").value(xecureSmartManager.getUploadFileYmd())
                    .key("FileFieldId").value(xecureSmartManager.getFileFieldId())
                    .endObject();

        } catch (JSONException e) {
            Utility.showAlertDialog(activity, activity.getString(R.string.error), e.toString(), activity.getString(R.string.confirm), "", false, false);
            // If the JSON cannot be built, an error dialog is shown and neither the page nor
            // mUploadFileNames is touched.
            return;
        }

        // This calls the page function directly, for example cb({"Guid":…,"FileName":…}).
        String url = String.format("javascript:%s(%s);", callbackFunc, jsonObject.toString());
        webview.loadUrl(url);

        // The names are cleared only after the callback was sent, so the next batch starts empty.
        WebViewMainActivity.mUploadFileNames = "";
    }

    /**
     * exif 의 orientation 정보를 각도로 변환
     *
     * @param orientation
     * @return
     */
    public int exifOrientationToDegrees(int orientation) {
        int degree = 0;
        // Only the three pure rotation values map to angles; flips, transposes and undefined all
        // give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                degree = 0;
        }
        return degree;
    }

    /**
     * 비트맵을 회전한다.
     */
    public Bitmap rotate(Bitmap src, int degree) {
        // Returns the same instance for 0 or null, so callers can always use the return value.
        if (degree == 0 || src == null) {
            return src;
        }

        Matrix matrix = new Matrix();
        // Rotating around the centre, createBitmap sizes the output to the rotated bounds, so 90
        // and 270 swap width and height.
        matrix.setRotate(degree, src.getWidth() / 2.0f, src.getHeight() / 2.0f);
        Bitmap tar = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        // The source is recycled once a new bitmap exists, so callers must drop their old
        // reference and keep only the returned one.
        if (src != tar) {
            src.recycle();
            src = tar;
        }
        return src;
    }

    public String getFilesDirPath() {

        return getContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
    }


    public Context getContext() {
        return this.mContext;
    }

    public void setResizeWidth(int i) {
        this.mResizeWidth = i;
    }

    public int getResizeWidth() {
        return this.mResizeWidth;
    }

    public Uri getShootPhotoUri() {
        return this.mShootPhotoUri;
    }

    public String getPhotoFileName() {
        return this.mPhotoFileName;
    }
}
