/*
 * Runs a full-screen capture screen. The shutter button or a touch starts autofocus, and only a
 * successful autofocus started by the shutter takes a JPEG, which is decoded and stored as the
 * app's shared bitmap. mCheckPerspective then reads that bitmap back and rotates it by the pitch
 * and roll from the accelerometer and magnetometer. For widths 1500 and 640 it also runs ERISprep
 * corner detection, a perspective transform and an optional black-and-white step, then turns the
 * image portrait and stores it again. Success opens AMSGalleryActivity with the same width, and
 * its OK result goes unchanged to this screen's caller; a failed detection shows a toast and
 * restarts the preview.
 */
package kr.co.mellevan.mobileams.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.eris.ERISprep;

import java.io.ByteArrayInputStream;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.base.BaseAsyncTask;
import kr.co.mellevan.mobileams.common.CommMessageManager;
import kr.co.mellevan.mobileams.common.CustomInterface;
import kr.co.mellevan.mobileams.common.Log;
import kr.co.mellevan.mobileams.common.Utility;
import kr.co.mellevan.mobileams.xecure.XecureSmartManager;

public class AMSCameraActivity extends BaseActivity implements
        View.OnClickListener, Camera.ShutterCallback, Camera.AutoFocusCallback, SensorEventListener, View.OnTouchListener {

    private AMSCameraView mAmsCameraView;
    private ImageButton mButtonBack;
    private ImageButton mButtonShutter;
    private CommMessageManager mCommMessageManager;
    private static byte[][] mImageData;
    /**
     * True only between a shutter press and the next onAutoFocus. It separates a focus that should
     * take a picture from one started by touching the preview, and onAutoFocus clears it after
     * every result.
     */
    private boolean mOnShutter = false;
    private LinearLayout mLayoutScanBg;
    private TextView mTextScanInfo;
    /**
     * Comes from the intent extra "width". Only 1500 and 640 keep the scan guide and turn on
     * corner detection, and the value is passed on to the gallery screen.
     */
    private int mResizeWidth;

    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer;
    private Sensor mSensorMagnetic;
    /**
     * Latest readings copied from each sensor. Each stays null until its sensor first reports, and
     * orientation is computed only once both are set.
     */
    private float[] mAccData = null;
    private float[] mMagData = null;
    /**
     * mRotation holds the 3x3 rotation matrix. mResultData receives azimuth, pitch and roll in
     * radians, then azimuth is converted to degrees in place.
     */
    private float[] mRotation = new float[9];
    private float[] mResultData = new float[3];
    private int mAzimuth;
    /**
     * mPitch and mRoll are read in doWorking to choose how far to rotate the captured image.
     */
    private int mPitch;
    private int mRoll;

    private View mDecorView;
    /**
     * Built once in onCreate and applied again each time the window regains focus.
     */
    private int mUiOption;

    /**
     * Set by onPause unless the gallery is open, and checked in onRestart to cancel capture after
     * the user leaves and comes back.
     */
    private boolean mPreOnPause = false;
    // Set while the gallery this screen opened is shown: the pause it brings is no leaving.
    private boolean mGalleryOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 전체화면
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ams_camera);

        mAmsCameraView = (AMSCameraView) findViewById(R.id.preview);
        mLayoutScanBg = (LinearLayout) findViewById(R.id.layout_scan_bg);
        mTextScanInfo = (TextView) findViewById(R.id.text_scan_info);
        mButtonBack = (ImageButton) findViewById(R.id.btn_back);
        mButtonShutter = (ImageButton) findViewById(R.id.btn_shutter);

        mButtonBack.setOnClickListener(this);
        mButtonShutter.setOnClickListener(this);
        mAmsCameraView.setOnTouchListener(this);

        mImageData = new byte[6][];
        mCommMessageManager = CommMessageManager.getInstance();
        // Defaults to 1500 when the caller gave no "width" extra.
        mResizeWidth = getIntent().getIntExtra("width", 1500);

        // 1500, 640 이외에는 스캔용 가이드 라인 숨김
        if (mResizeWidth != AMSCameraManager.WIDTH_1500 && mResizeWidth != AMSCameraManager.WIDTH_640) {
            mLayoutScanBg.setBackgroundDrawable(null);
            mTextScanInfo.setVisibility(View.GONE);
        }

        // Enable Full screen mode
        mDecorView = getWindow().getDecorView();
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();

        // Each flag is added only on API levels that define it: 14 for hiding navigation, 19 for
        // sticky immersive mode.
        if (Build.VERSION.SDK_INT >= 14) {
            mUiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            mUiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // 방향센서 이용
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Any return after a pause ends capture with RESULT_CANCELED and shows CM1013. A pause
        // while the gallery is open does not set the flag; startCamera clears it.
        if (mPreOnPause == true) {
            getApp().recycleBitmap();
            setResult(RESULT_CANCELED, null);
            finish();

            Toast.makeText(AMSCameraActivity.this,
                    mCommMessageManager.getMessage("CM1013"), Toast.LENGTH_SHORT)
                    .show();
        }

        // Cleared after the check so the next restart looks only at the pause just before it.
        mPreOnPause = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sensors run at the fastest rate while the screen is in front; startCamera registers them
        // again at the UI rate.
        mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, mSensorMagnetic, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mSensorManager.unregisterListener(this);
        // A pause caused by opening the gallery is expected, so it must not make onRestart cancel
        // the screen.
        mPreOnPause = !mGalleryOpen;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 방향센서 해제
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 방향센서 해제
        mSensorManager.unregisterListener(this);
    }

    /**
     * Returns the screen to a ready-to-shoot state after a failed detection or a cancelled
     * gallery. It re-enables the shutter and touch focus, resumes orientation updates, and
     * restarts the preview stopped in the JPEG callback.
     */
    private void startCamera() {

        mPreOnPause = false;
        // 촬영버튼 활성화
        mButtonShutter.setEnabled(true);
        mAmsCameraView.setOnTouchListener(this);

        // 방향센서 이용
        mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mSensorMagnetic, SensorManager.SENSOR_DELAY_UI);

        mImageData[0] = null;

        if (mAmsCameraView.mCamera != null) {
            mAmsCameraView.mCamera.startPreview();
        }
    }

    /**
     * 전체화면 모드
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            // The full-screen flags from onCreate are applied again on every focus gain, so they
            // come back after a dialog or another window takes focus.
            mDecorView.setSystemUiVisibility(mUiOption);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_shutter:
                // The shutter and touch focus stay disabled until onAutoFocus, so a second focus
                // request cannot start while one is pending.
                if (mAmsCameraView.mCamera != null) {
                    // 촬영버튼 비활성화
                    mButtonShutter.setEnabled(false);
                    mAmsCameraView.setOnTouchListener(null);

                    mOnShutter = true;
                    mAmsCameraView.mCamera.autoFocus(this);
                }
                break;
            case R.id.btn_back:
                // Back releases the shared bitmap and returns RESULT_CANCELED with no data.
                getApp().recycleBitmap();
                setResult(RESULT_CANCELED, null);
                finish();
        }
    }

    /**
     * Unregistering at capture time freezes mPitch and mRoll at the pose the picture was taken in,
     * and doWorking rotates by those values.
     */
    @Override
    public void onShutter() {
        // 방향센서 해제
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Three cases. A successful shutter focus takes the picture. A successful touch focus only
        // restores touch, since touch never disabled the shutter. A failed focus restores both, so
        // the user can retry at once.
        if (success) {
            if (mOnShutter == true) {
                // This activity is the shutter callback, so onShutter runs before the JPEG
                // arrives.
                mAmsCameraView.mCamera.takePicture(this, mPictureCallbackRaw, mPictureCallbackJpeg);
            } else {
                mAmsCameraView.setOnTouchListener(this);
            }
        } else {
            // 초점이 맞지 않은 경우 바로 촬영 가능
            mAmsCameraView.setOnTouchListener(this);
            mButtonShutter.setEnabled(true);
        }

        mOnShutter = false;
    }

    /**
     * 카메라 이미지를 raw 데이터로 받는다.
     */
    Camera.PictureCallback mPictureCallbackRaw = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
        }
    };

    /**
     * 카메라 이미지를 jpeg 데이터로 받아 비트맵으로 저장한 뒤 4-point detection 을 실행한다.
     */
    Camera.PictureCallback mPictureCallbackJpeg = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // The preview stays stopped while the image is processed and the gallery is shown;
            // startCamera restarts it.
            mAmsCameraView.mCamera.stopPreview();

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // decodeStream returns null for undecodable data, and doWorking then returns false
            // because it gets no bitmap.
            Bitmap bitmap = BitmapFactory.decodeStream(bais);
            getApp().setBitmap(bitmap);

            // 4-point detection 실행
            BaseAsyncTask aw = new BaseAsyncTask(AMSCameraActivity.this, mCheckPerspective);
            aw.setShowProgress(true);
            aw.execute();
        }
    };

    /**
     * 4-point detection
     */
    public CustomInterface.AsyncWorkTaskItem mCheckPerspective = new CustomInterface.AsyncWorkTaskItem() {

        private int cornerPtNum = 0;
        // cornerPt receives eight ints, four x,y pairs, and is later passed to the scaling loop
        // and the perspective transform. datainf[0] is checked against 80 after detection.
        private int[] cornerPt = new int[8];
        private int[] datainf = new int[4];
        private int[] CandiLine = new int[128];
        private int[] CandiPoint = new int[256];
        private Bitmap ipp_image = null;
        // A downscaled copy that is kept only while the corner correction runs.
        private Bitmap ipp2_image = null;

        @Override
        public void onWorkingError(Exception ex) {
            // Shows the exception text and releases the shared bitmap; unlike a false result, this
            // path does not restart the camera.
            String stTitle = getString(R.string.error);
            String stMessage = ex.toString();

            Utility.showAlertDialog(AMSCameraActivity.this, stTitle, stMessage, getString(R.string.confirm), "", false, false);
            getApp().recycleBitmap();

        }

        @Override
        public void onComplate(boolean bResult) {
            // false: toast CM1012, drop the bitmap and wait for another shot. true: mGalleryOpen
            // is set before starting the gallery, so the pause it causes leaves mPreOnPause false.
            if (bResult == false) {
                Toast.makeText(AMSCameraActivity.this, mCommMessageManager.getMessage("CM1012"), Toast.LENGTH_SHORT).show();
                getApp().recycleBitmap();
                startCamera();
            } else {
                Intent intent = new Intent(AMSCameraActivity.this, AMSGalleryActivity.class);
                intent.putExtra("width", mResizeWidth);
                mGalleryOpen = true;
                startActivityForResult(intent, AMSCameraManager.PICK_FROM_GALLERY);
            }
        }

        @Override
        public boolean doWorking(Object... params) {

            Log.e(AMSCameraActivity.this, "mCheckPerspective");

            boolean bResult = false;

            try {
                ipp_image = getApp().getBitmap();
            } catch (Exception e) {
                ipp_image = null;
                return bResult;
            } catch (OutOfMemoryError E) {
                Log.e(AMSCameraActivity.this, "OutOfMemoryError 01");
                if (ipp_image != null && ipp_image.isRecycled() == false) {
                    ipp_image.recycle();
                }
                ipp_image = null;
            }

            if (ipp_image == null) {
                return bResult;
            }

            // Pitch is tested before roll. Pitch -60 rotates 90°, pitch 60 rotates 270°, roll 30
            // with pitch 5 rotates 180°, and roll -30 passes 0, which rotate returns unchanged.
            // Pitch and roll both within ±10 mean no rotation.
            if (mPitch < -10 && mPitch > -145) {
                ipp_image = getApp().getCameraMng().rotate(ipp_image, 90);
            } else if (mPitch > 10 && mPitch < 145) {
                ipp_image = getApp().getCameraMng().rotate(ipp_image, 270);
            } else if (mRoll > 10) {
                ipp_image = getApp().getCameraMng().rotate(ipp_image, 180);
            } else if (mRoll < -10) {
                ipp_image = getApp().getCameraMng().rotate(ipp_image, 0);
            }

            // CONTOUR DETECTION
            // default mResizeWidth: 1500
            Log.d(AMSCameraActivity.this, "width : " + mResizeWidth);



            // Other widths skip detection and go straight to the portrait rotation below.
            if (mResizeWidth == AMSCameraManager.WIDTH_1500 || mResizeWidth == AMSCameraManager.WIDTH_640) {

                //개선된 4코너 검출 함수
                cornerPtNum = ERISprep.DetectCornerWithCandi(ipp_image, cornerPt, datainf, CandiLine, CandiPoint);

                Log.d(AMSCameraActivity.this, "cornerPtNum : " + cornerPtNum + ", datainf[0] : " + datainf[0]);

                // Both tests must pass. For example, four corners with datainf[0] of 75 still fail
                // and report CM1012.
                if (cornerPtNum < 4 || datainf[0] < 80) {  //이 값보다 낮으면 4코너 안잡힘
                    return bResult;
                }

                int orgInpImgW = ipp_image.getWidth();     //입력영상 Width
                int orgInpImgH = ipp_image.getHeight();    //입력영상 Height
                // With 0.4, a 4000x3000 image scales to 1600x1200.
                float downSampleRate = (float) 0.4;        //입력영상 다운샘플링비 (0 ~ 1 사이, 1은 변화없음)

                int[] corner2 = new int[16]; //스케일 줄인 상태의 영상에서 4코너 좌표

                //downSampleRate : 다운 샘플로 변환비율
                if (ipp2_image != null) {
                    ipp2_image.recycle();
                }

                try {
                    ipp2_image = Bitmap.createScaledBitmap(ipp_image, (int) (orgInpImgW * downSampleRate),
                        (int) (orgInpImgH * downSampleRate), true);
                } catch (Exception ex) {
                    ipp2_image = null;
                    return bResult;
                } catch (OutOfMemoryError er) {
                    ipp2_image = null;
                    return bResult;
                }

                //검출된 4코너 라인 중에서 충분한 영역을 가지는 4개의 코너를 다시 검출한다. (*코너보정함수)
                int chkpt = ERISprep.GetCorrectCorner(cornerPt);

                if (ipp2_image != null && chkpt >= 0) {    //유효한 검출결과라면 축소 영상 기준 좌표 계산
                    // Each coordinate is scaled to the smaller image, for example 2000 becomes
                    // 800. Only the first eight of the sixteen slots are written.
                    for (int n = 0; n < 8; n++) {
                        corner2[n] = (int) (cornerPt[n] * downSampleRate);
                    }
                }

                // 메모리 해제
                if (ipp2_image != null) {
                    if (ipp2_image != null && ipp2_image.isRecycled() == false) {
                        ipp2_image.recycle();
                    }
                    ipp2_image = null;
                }

                Bitmap PerImage = null;
                try {
                    // The full-size image and full-size corners are used, and the output size is
                    // the input's width and height.
                    PerImage = ERISprep.PerspectiveTransTargetSize(ipp_image, cornerPt, 100,
                        ipp_image.getWidth(), ipp_image.getHeight(), 1);
                } catch (Exception e) {
                    Log.e(AMSCameraActivity.this, "PerspectiveMatrixTransAreaFillColor except ");
                } catch (OutOfMemoryError ER) {
                    Log.e(AMSCameraActivity.this, "PerspectiveMatrixTransAreaFillColor OutOfMemoryError ");
                }

                // A failed transform keeps the rotated original and processing continues.
                if (PerImage == null) {
                    Log.e(AMSCameraActivity.this, "PerspectiveMatrixTransAreaFillColor except ");
                } else {
                    // The original is recycled only after a transform result exists to replace it.
                    if (ipp_image != null && ipp_image.isRecycled() == false) {
                        ipp_image.recycle();
                    }

                    ipp_image = PerImage;
                }



                // 관리번호가 70이 아니면 추가 BW 작업
                String manageNum = XecureSmartManager.getInstance().getManageNum();

                // A null management number, or "70", leaves the image in colour.
                if (manageNum != null && manageNum.equals("70") == false) {
                    // 흑백 처리
                    ipp_image = ERISprep.ImageBW(ipp_image);
                }
            }

            // 가로가 더 긴 경우 세로로 회전
            if (ipp_image.getWidth() > ipp_image.getHeight()) {
                // For example, 1600x1200 is rotated 90° so it becomes portrait.
                ipp_image = ERISprep.GetDegRotateBitmap(ipp_image, 90);
            }

            // The gallery screen reads this stored bitmap.
            getApp().setBitmap(ipp_image);

            // If the activity is already finishing, the result is dropped and the bitmap freed, so
            // onComplate gets false.
            if (isFinishing()) {
                getApp().recycleBitmap();
                finish();
            } else {
                bResult = true;
            }

            return bResult;
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 터치 시 자동 초점
                mAmsCameraView.setOnTouchListener(null);
                mAmsCameraView.mCamera.autoFocus(this);

                break;
            case MotionEvent.ACTION_UP:
                // Forwarding the release as a click keeps standard click handling and
                // accessibility working; returning false leaves the event unconsumed.
                v.performClick();

                break;
        }

        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because the framework may reuse the event's values array for
            // later events.
            mAccData = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mMagData = event.values.clone();
        }

        if (mAccData != null && mMagData != null) {
            SensorManager.getRotationMatrix(mRotation, null, mAccData, mMagData);
            SensorManager.getOrientation(mRotation, mResultData);

            // getOrientation gives azimuth in -180..180 degrees, so it is shifted into 0..360, for
            // example -90 becomes 270.
            mResultData[0] = (float) Math.toDegrees(mResultData[0]);
            if (mResultData[0] < 0) {

                mResultData[0] += 360;
            }

            mAzimuth = (int) mResultData[0];
            // Pitch comes out in -90..90 and roll in -180..180 degrees, then is truncated to int.
            mPitch = (int) Math.toDegrees(mResultData[1]);
            mRoll = (int) Math.toDegrees(mResultData[2]);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result means the gallery is closed, so later pauses count again.
        mGalleryOpen = false;

        // 갤러리 화면에서 선택을 취소 했을 때
        if (resultCode != RESULT_OK) {
            // RESULT_SESSION_CHECK finishes without setting a result. Any other non-OK result
            // returns to the camera for another shot.
            if (resultCode == AMSCameraManager.RESULT_SESSION_CHECK) {
                getApp().recycleBitmap();

                finish();
                return;
            }

            startCamera();
        } else {
            if (requestCode == AMSCameraManager.PICK_FROM_GALLERY) {
                // The gallery's data intent is passed unchanged to the caller.
                setResult(resultCode, data);
                finish();
            }
        }
    }
}
