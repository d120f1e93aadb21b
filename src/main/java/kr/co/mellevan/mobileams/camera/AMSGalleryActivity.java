/*
 * Shows one bitmap held by the app object full screen and lets the user rotate it, sharpen it,
 * turn it black and white, change its brightness and on-screen size, then save or cancel. mBitmap
 * is the shared state: onCreate reads it from getApp(), the rotate, sharpen and black-and-white
 * handlers replace it, and MyGraphicView draws it on each invalidate. Brightness and size are kept
 * only as the factors mBright, mScaleX and mScaleY, which onDraw applies at draw time. The save
 * handler writes the brightness into the pixels and hands the bitmap back through getApp(). The
 * edit and save buttons run their handler through BaseAsyncTask, and the edit handlers invalidate
 * the view on success.
 */
package kr.co.mellevan.mobileams.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarilor.eris.ERISprep;

import java.io.FileNotFoundException;
import java.io.IOException;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.base.BaseAsyncTask;
import kr.co.mellevan.mobileams.common.CommMessageManager;
import kr.co.mellevan.mobileams.common.CustomInterface;
import kr.co.mellevan.mobileams.common.Log;
import kr.co.mellevan.mobileams.common.Utility;

public class AMSGalleryActivity extends BaseActivity {
    /**
     * Set in onPause and cleared at the end of onRestart; onRestart reads it to detect a return
     * from the background, which ends the activity.
     */
    private boolean mPreOnPause = false;
    /**
     * Image being edited and shared with getApp(); handlers swap in each new result, onDraw scales
     * a copy of it, and the save handler stores it back.
     */
    private Bitmap mBitmap;
    private MyGraphicView mGraphicView;
    private CommMessageManager mCommMessageManager;

    /**
     * Decor view and the system UI flags built in onCreate; onWindowFocusChanged applies them
     * again on every gain of focus.
     */
    private View mDecorView;
    private int mUiOption;

    /**
     * Multiplier for red, green and blue, starting at 1 (unchanged); each Bright or Dark press
     * moves it by 0.2, so two Bright presses give 1.4.
     */
    private float mBright = (float)1;
    /**
     * Sharpen level passed to ImageLevelEnhances; it starts at 1, goes up by one per press, and
     * the click handler caps it at 8.
     */
    private int mEnhance = 1;
    /**
     * Zoom factors about the view centre, moved together by 0.2 per size press; one Size Up gives
     * 1.2 x 1.2, and the pixels of mBitmap stay untouched.
     */
    private float mScaleX = (float)1;
    private float mScaleY = (float)1;

    private ImageButton mBtnRotate;
    private ImageButton mBtnBright;
    private ImageButton mBtnDark;
    private Button mBtnEnhance; // 선명도
    private Button mBtnSizeUp;
    private Button mBtnSizeDown;
    private Button mBtnBW;
    private Button mBtnCancel;
    private Button mBtnSave;


    // 画像回転
    public CustomInterface.AsyncWorkTaskItem mImageRotate = new CustomInterface.AsyncWorkTaskItem() {

        // Shows the exception text in an alert with a single confirm button; every handler in this
        // class uses the same dialog.
        @Override
        public void onWorkingError(Exception e) {
            Utility.showAlertDialog(
                    AMSGalleryActivity.this,
                    getString(R.string.error),
                    e.toString(),
                    getString(R.string.confirm),
                    "",
                    false,
                    false);
        }

        @Override
        public void onComplate(boolean isSuccess) {
            // Redraws only on success; onDraw reads mBitmap again, so the new image appears.
            if(isSuccess) {
                mGraphicView.invalidate();
            }
        }

        @Override
        public boolean doWorking(Object... object)
                throws NullPointerException, FileNotFoundException, IOException {

            boolean rt = false;
            try {
                // Parses the first argument as degrees; the click handler passes "180". Any
                // failure, such as a non-numeric argument or an error in the rotation, is logged
                // and returns false. In that case mBitmap keeps its old value and onComplate skips
                // the redraw.
                mBitmap = ERISprep.GetDegRotateBitmap(mBitmap, Integer.valueOf((String) object[0]));
                rt = true;
            } catch (Exception e) {
                Log.e(AMSGalleryActivity.this, String.valueOf(e.toString()));
            }
            return rt;
        }
    };
// 画像回転 END

    // 画像選明度
    public CustomInterface.AsyncWorkTaskItem mImageEnhance = new CustomInterface.AsyncWorkTaskItem() {

        @Override
        public void onWorkingError(Exception e) {
            Utility.showAlertDialog(
                    AMSGalleryActivity.this,
                    getString(R.string.error),
                    e.toString(),
                    getString(R.string.confirm),
                    "",
                    false,
                    false);
        }

        @Override
        public void onComplate(boolean isSuccess) {
            if(isSuccess) {
                mGraphicView.invalidate();
            }
        }

        @Override
        public boolean doWorking(Object... object)
            throws NullPointerException, FileNotFoundException, IOException {

            Log.d(AMSGalleryActivity.this, "이미지 선명도 : " + mEnhance);

            // Works on the current mBitmap, so levels stack on earlier results: after three
            // presses the image has passed through levels 2, 3 and 4 in turn.
            mBitmap = ERISprep.ImageLevelEnhances(mBitmap, mEnhance);

            return true;
        }
    };

    // 画像輝度
    public CustomInterface.AsyncWorkTaskItem mImageBright = new CustomInterface.AsyncWorkTaskItem() {

        @Override
        public void onWorkingError(Exception e) {
            Utility.showAlertDialog(
                    AMSGalleryActivity.this,
                    getString(R.string.error),
                    e.toString(),
                    getString(R.string.confirm),
                    "",
                    false,
                    false);
        }

        @Override
        public void onComplate(boolean isSuccess) {
            if(isSuccess) {
                mGraphicView.invalidate();
            }
        }

        @Override
        public boolean doWorking(Object... object)
                throws NullPointerException, FileNotFoundException, IOException {

            // Only logs; the redraw in onComplate is what makes the new mBright visible, because
            // onDraw applies it through the color matrix.
            Log.d(AMSGalleryActivity.this, "이미지 밝기 : " + mBright);

            return true;
        }
    };
// 画像輝度 END

    // 画像保存
    public CustomInterface.AsyncWorkTaskItem mGallerySave = new CustomInterface.AsyncWorkTaskItem() {

        @Override
        public void onWorkingError(Exception e) {
            Utility.showAlertDialog(
                    AMSGalleryActivity.this,
                    getString(R.string.error),
                    e.toString(),
                    getString(R.string.confirm),
                    "",
                    false,
                    false);
        }

        @Override
        public void onComplate(boolean isSuccess) {
            // Returns the launching intent with RESULT_OK; the edited bitmap itself goes back
            // through getApp(), set in doWorking.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }

        @Override
        public boolean doWorking(Object... object)
                throws NullPointerException, FileNotFoundException, IOException {

            // Writes the brightness into the pixels by drawing mBitmap onto a canvas backed by
            // itself through the filter. Canvas needs a mutable bitmap: the camera's decoded one
            // (widths without ERIS) is copied. Scale is not written; mScaleX and mScaleY only
            // change the on-screen view.
            if (!mBitmap.isMutable()) {
                mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            Canvas canvas = new Canvas(mBitmap);
            Paint paint = new Paint();
            float brgh = mBright;

            // This is a row-major 4x5 matrix. R, G and B are each multiplied by brgh with no
            // offset, and alpha is kept. ColorMatrix clamps the results to 0..255, so with brgh
            // 1.2 a channel of 200 becomes 240 and a channel of 250 becomes 255.
            float[] array = {  brgh,0.0f,0.0f,0.0f,0.0f,
                    0.0f,brgh,0.0f,0.0f,0.0f,
                    0.0f,0.0f,brgh,0.0f,0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f, 0.0f };

            ColorMatrix cm = new ColorMatrix(array);
            paint.setColorFilter(new ColorMatrixColorFilter(cm) );

            //draw bitmap
            canvas.drawBitmap(mBitmap, 0, 0, paint);

            // Stores the brightened bitmap in the app object, where the next getApp().getBitmap()
            // call finds it.
            getApp().setBitmap(mBitmap);

            return true;
        }
    };
// 画像保存 END

    // 画像モノクロ
    public CustomInterface.AsyncWorkTaskItem mImageGray = new CustomInterface.AsyncWorkTaskItem() {

        @Override
        public void onWorkingError(Exception e) {
            Utility.showAlertDialog(
                    AMSGalleryActivity.this,
                    getString(R.string.error),
                    e.toString(),
                    getString(R.string.confirm),
                    "",
                    false,
                    false);
        }

        @Override
        public void onComplate(boolean isSuccess) {
            if(isSuccess) {
                mGraphicView.invalidate();
            }
        }

        @Override
        public boolean doWorking(Object... object)throws NullPointerException,
                                                         FileNotFoundException,
                                                         IOException {

            // Replaces mBitmap with the result of ERISprep.ImageGray; any later edit then works on
            // the gray image.
            mBitmap = ERISprep.ImageGray(mBitmap);

            return true;
        }
    };
// 画像モノクロ END

    // 画像白黒
    public CustomInterface.AsyncWorkTaskItem mImageBW = new CustomInterface.AsyncWorkTaskItem() {

        @Override
        public void onWorkingError(Exception e) {
            Utility.showAlertDialog(
                    AMSGalleryActivity.this,
                    getString(R.string.error),
                    e.toString(),
                    getString(R.string.confirm),
                    "",
                    false,
                    false);
        }

        @Override
        public void onComplate(boolean isSuccess) {
            if(isSuccess) {
                mGraphicView.invalidate();
            }
        }

        @Override
        public boolean doWorking(Object... object)throws NullPointerException,
                FileNotFoundException,
                IOException {

            // Replaces mBitmap with the black-and-white result, so later sharpen or rotate steps
            // build on it; only Cancel gets back to the unedited image.
            mBitmap = ERISprep.ImageBW(mBitmap);

            return true;
        }
    };
// 画像白黒 END

    // 画像サイズ
    public CustomInterface.AsyncWorkTaskItem mImageSizeUpDown = new CustomInterface.AsyncWorkTaskItem() {

        @Override
        public void onWorkingError(Exception e) {
            Utility.showAlertDialog(
                    AMSGalleryActivity.this,
                    getString(R.string.error),
                    e.toString(),
                    getString(R.string.confirm),
                    "",
                    false,
                    false);
        }

        @Override
        public void onComplate(boolean isSuccess) {
            if(isSuccess) {
                mGraphicView.invalidate();
            }
        }

        @Override
        public boolean doWorking(Object... object)
                throws NullPointerException, FileNotFoundException, IOException {

            // Only logs; the new mScaleX and mScaleY take effect when onComplate invalidates the
            // view and onDraw scales the canvas.
            Log.d(AMSGalleryActivity.this, "이미지 크기 : " + mScaleX + "x" + mScaleY);

            return true;
        }
    };
// 画像サイズ END


    /*****************************************************
     * onCreate
     ****************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag hides the status bar; the navigation bar is hidden later through
        // mUiOption.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Takes the shared bitmap from the app object; every edit starts from this image.
        mBitmap = getApp().getBitmap();

        mCommMessageManager = CommMessageManager.getInstance();

        setContentView(R.layout.activity_ams_gallery);

        final LinearLayout pictureLayout = (LinearLayout) findViewById(R.id.pictureLayout);
        // Uses post so the view is added after the layout is attached, and clickIcons runs only
        // after mGraphicView exists. The handlers' onComplate calls mGraphicView.invalidate(),
        // which would hit a null field if a button could be pressed before this point.
        pictureLayout.post(new Runnable() {
            @Override
            public void run() {
                mGraphicView = new MyGraphicView(AMSGalleryActivity.this);
                pictureLayout.addView(mGraphicView);
                clickIcons();
            }
        });

        mDecorView = getWindow().getDecorView();
        // Starts from the current flags, then adds hide-navigation on API 14 and up and sticky
        // immersive on API 19 and up; the flags take effect only in onWindowFocusChanged.
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= 14) {
            mUiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;  // hide nav bar
        }

        if (Build.VERSION.SDK_INT >= 19) {
            mUiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;  // immersive mode
        }
    }

    /**
     * Attaches a listener to each button; it is called from the posted runnable in onCreate, so
     * the buttons do nothing until the graphic view is in place.
     */
    private void clickIcons() {

        mBtnRotate = (ImageButton)findViewById(R.id.btn_rotate);
        mBtnRotate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                BaseAsyncTask asyncWorkTask = new BaseAsyncTask(AMSGalleryActivity.this,
                        mImageRotate);
                asyncWorkTask.setShowProgress(true);
                // Each press rotates by a fixed 180 degrees, so two presses bring the image back
                // to its first orientation.
                asyncWorkTask.execute("180");
            }
        });

        mBtnBright = (ImageButton)findViewById(R.id.btn_bright);
        mBtnBright.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // No upper limit is checked here; channels clamp at 255 in the color matrix, so
                // large values push bright areas to white.
                mBright = mBright + (float)(20 * 0.01);
                BaseAsyncTask asyncWorkTask = new BaseAsyncTask(AMSGalleryActivity.this,
                                                                mImageBright);
                asyncWorkTask.setShowProgress(true);
                asyncWorkTask.execute();
            }
        });

        mBtnDark = (ImageButton)findViewById(R.id.btn_dark);
        mBtnDark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Lowers the multiplier by 0.2; from 1.0, four presses leave about 0.2, so a
                // channel value of 200 draws as about 40.
                mBright = mBright - (float)(20 * 0.01);
                BaseAsyncTask asyncWorkTask = new BaseAsyncTask(AMSGalleryActivity.this,
                        mImageBright);
                asyncWorkTask.setShowProgress(true);
                asyncWorkTask.execute();
            }
        });

        mBtnEnhance = (Button)findViewById(R.id.btn_enhance);
        mBtnEnhance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Level 8 is the cap: from the start value 1, seven presses are accepted, and
                // after that each press only shows a toast.
                if (mEnhance >= 8) {
                    Toast.makeText(AMSGalleryActivity.this, "최대 선명도입니다.", Toast.LENGTH_SHORT).show();
                } else {
                    mEnhance = mEnhance + 1;

                    BaseAsyncTask asyncWorkTask = new BaseAsyncTask(AMSGalleryActivity.this,
                            mImageEnhance);
                    asyncWorkTask.setShowProgress(true);
                    asyncWorkTask.execute();
                }
            }
        });

        mBtnSizeUp = (Button)findViewById(R.id.btn_size_up);
        mBtnSizeUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both axes grow by the same step, so the drawing keeps its proportions; the task
                // itself only triggers a redraw.
                mScaleX = mScaleX + (float)(20 * 0.01);
                mScaleY = mScaleY + (float)(20 * 0.01);
                BaseAsyncTask asyncWorkTask = new BaseAsyncTask(AMSGalleryActivity.this,
                                                                mImageSizeUpDown);
                asyncWorkTask.setShowProgress(true);
                asyncWorkTask.execute();
            }
        });

        mBtnSizeDown = (Button)findViewById(R.id.btn_size_down);
        mBtnSizeDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // From 1.0, one press gives 0.8 x 0.8 about the view centre.
                mScaleX = mScaleX - (float)(20 * 0.01);
                mScaleY = mScaleY - (float)(20 * 0.01);
                BaseAsyncTask asyncWorkTask = new BaseAsyncTask(AMSGalleryActivity.this,
                                                                mImageSizeUpDown);
                asyncWorkTask.setShowProgress(true);
                asyncWorkTask.execute();
            }
        });

        mBtnBW = (Button)findViewById(R.id.btn_bw);
        mBtnBW.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                BaseAsyncTask asyncWorkTask = new BaseAsyncTask(AMSGalleryActivity.this,
                        mImageBW);
                asyncWorkTask.setShowProgress(true);
                asyncWorkTask.execute();

            }
        });

        mBtnCancel = (Button)findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reuses onBackPressed, which recycles the shared bitmap and returns
                // RESULT_CANCELED.
                onBackPressed();
            }
        });

        mBtnSave = (Button)findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The handler writes the brightness into the bitmap, and its onComplate ends the
                // activity.
                BaseAsyncTask asyncWorkTask = new BaseAsyncTask(AMSGalleryActivity.this,
                                                                mGallerySave);
                asyncWorkTask.setShowProgress(true);
                asyncWorkTask.execute();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onPause sets this flag, and onRestart follows onStop, which comes after onPause. So
        // coming back from the background ends the activity: the shared bitmap is recycled, result
        // code 1002 is returned and message CM1014 is shown.
        if (mPreOnPause) {
            getApp().recycleBitmap();
            setResult(1002, null);
            finish();
            Toast.makeText(this, mCommMessageManager.getMessage("CM1014"), Toast.LENGTH_SHORT)
                    .show();
        }

        mPreOnPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks that the activity left the foreground; onRestart reads the mark.
        mPreOnPause = true;
    }

    @Override
    public void onBackPressed() {
        // Recycles the shared bitmap before leaving, so nothing may draw it after this point.
        getApp().recycleBitmap();
        setResult(Activity.RESULT_CANCELED, null);
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Sets the saved flags again whenever the window regains focus, for example after a dialog
        // or progress indicator closes.
        if (hasFocus) {
            mDecorView.setSystemUiVisibility(mUiOption);
        }
    }

    /*****************************************************
     * MyGraphicView 클래스
     *****************************************************/
    private class MyGraphicView extends View {

        public MyGraphicView(Context context) {
            super(context);
        }

        /**
         * Redraws from the current state on each invalidate. It scales the canvas by mScaleX and
         * mScaleY about the view centre. It then stretches mBitmap to the view size and draws it
         * through the brightness matrix.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            try {
                int cenX  = this.getWidth()  / 2;
                int cenY = this.getHeight() / 2;

                // Scaling about the centre keeps the image centred; a factor of 1.2 grows it by
                // 10% of the view size on every side.
                canvas.scale(mScaleX, mScaleY, cenX, cenY);
                canvas.rotate(0, cenX, cenY);
                Paint paint = new Paint();
                // Uses the same matrix as the save handler, so the saved pixels match what is
                // shown, apart from the zoom.
                float brgh = mBright;

                float[] array = {  brgh,0.0f,0.0f,0.0f,0.0f,
                        0.0f,brgh,0.0f,0.0f,0.0f,
                        0.0f,0.0f,brgh,0.0f,0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f };

                ColorMatrix cm = new ColorMatrix(array);
                paint.setColorFilter(new ColorMatrixColorFilter(cm) );

                // The copy is stretched to exactly the view size, ignoring aspect ratio, so picx
                // and picy always come out 0. Example: a 1080x1920 view gives a 1080x1920 copy at
                // 0,0. A new copy is made on every draw and recycled right after, unless the
                // scaling returned mBitmap itself because it already has the view size.
                Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap,
                        this.getWidth(),
                        this.getHeight(),
                        true);
                int picx = (this.getWidth() - bitmap.getWidth()) / 2;
                int picy = (this.getHeight() - bitmap.getHeight()) / 2;
                canvas.drawBitmap(bitmap, picx, picy, paint);
                if (bitmap != mBitmap) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                // Any failure, such as drawing a bitmap already recycled by onBackPressed, is only
                // logged, and nothing more is drawn in that frame.
                Log.e(AMSGalleryActivity.this, e.getMessage());
            }
        }
    }
}
