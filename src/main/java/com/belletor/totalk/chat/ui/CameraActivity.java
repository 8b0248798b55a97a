/*
 * Records a short video with the device camera and returns the file path to the caller as the
 * activity result. onCreate builds the preview and buttons, and onResume opens a camera and picks
 * a recording profile for it. The record button prepares a MediaRecorder on that camera and starts
 * it along with an on-screen timer. The stop button, the 30-second timer limit or onPause all end
 * in stopRecording, which returns RESULT_OK with the path; a key press or a failure returns
 * RESULT_CANCELED instead. The camera, recorder and recording flag are shared by all handlers, and
 * prepareRecorder's unlock must be paired with releaseRecorder's lock.
 */
package com.belletor.totalk.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.belletor.totalk.R;
import com.belletor.totalk.databinding.ActivityCameraBinding;
import com.belletor.totalk.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity
{
    private static final String TAG = CameraActivity.class.getSimpleName();
    private ActivityCameraBinding binding;

    private CameraPreview preview;
    private Camera camera;
    /**
     * Set only as a side effect of findFrontCameraId and findBackCameraId. Because it is static,
     * it outlives this activity instance, so the next onResume reopens the facing that was last
     * used.
     */
    private static boolean usingFrontCamera = false;
    /**
     * Static so the torch choice carries over to the next instance; onResume reapplies torch mode
     * when it opens a back camera while this is true.
     */
    private static boolean flashOn = false;

    private String videoPath;
    private MediaRecorder recorder;
    private long elapsedSeconds;//录制加时器时，取得的秒数
    /**
     * Stays at CIF until selectVideoQuality runs on the first camera open; prepareRecorder reads
     * it together with videoCameraId.
     */
    private int videoQuality = CamcorderProfile.QUALITY_CIF;
    /**
     * The open camera, whose profile is recorded with; set together with videoQuality.
     */
    private int videoCameraId = 0;

    /**
     * Ignored while recording or on the front camera; otherwise it flips between FLASH_MODE_OFF
     * and FLASH_MODE_TORCH and swaps the icon to match.
     */
    View.OnClickListener flashClickListener = new View.OnClickListener() {
        //button clicked -> toggle the torch
        @Override
        public void onClick(View v) {
            if(!recording && !usingFrontCamera) {
                if (flashOn) {
                    flashOn = false;
                    binding.buttonFlash.setImageResource(R.drawable.ic_flash_off_white);
                    setFlash(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    flashOn = true;
                    binding.buttonFlash.setImageResource(R.drawable.ic_flash_on_white);
                    setFlash(Camera.Parameters.FLASH_MODE_TORCH);
                }
            }
        }
    };

    /**
     * Acts only when the device reports a flash, a camera is open and the back camera is in use.
     * The mode is stored on the preview, and the camera is passed back to the preview so the mode
     * is applied. Any exception is printed and otherwise ignored.
     */
    public void setFlash(String onOrOff){
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && camera != null && !usingFrontCamera) {
                preview.setFlashMode(onOrOff);
                preview.setCamera(camera);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while recording or on a single-camera device; the current camera is released
     * before openCamera opens the one with the other facing.
     */
    View.OnClickListener switchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!recording && Camera.getNumberOfCameras() > 1){
                releaseCamera();
                openCamera();
            }
        }
    };
    //open camera when switching cameras:
    public void openCamera(){
        // Opens the facing opposite to usingFrontCamera, and the find helper flips that flag. If
        // no camera has the wanted facing, nothing is opened and camera stays null after the
        // release done by the caller.
        if(usingFrontCamera){
            int cameraId = findBackCameraId();
            if(cameraId >= 0){
                camera = Camera.open(cameraId);
                preview.setCamera(camera);
                selectVideoQuality(cameraId);
            }
        }
        else{
            int cameraId = findFrontCameraId();
            if(cameraId >= 0){
                camera = Camera.open(cameraId);

                // Moving to the front camera clears the torch state and icon, because setFlash
                // never acts on a front camera.
                if(flashOn){
                    flashOn = false;
                    binding.buttonFlash.setImageResource(R.drawable.ic_flash_off_white);
                    preview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                preview.setCamera(camera);
                selectVideoQuality(cameraId);
            }
        }
    }

    //input: cameraId
    private void selectVideoQuality(int cameraId){
        // Stores the id so prepareRecorder reads the profile of this same camera. It takes the
        // first profile present in the order 480P, 720P, 1080P, else QUALITY_LOW; a camera with
        // both 480P and 1080P gets 480P.
        videoCameraId = cameraId;
        if(CamcorderProfile.hasProfile(cameraId,CamcorderProfile.QUALITY_480P))
            videoQuality = CamcorderProfile.QUALITY_480P;
        else if(CamcorderProfile.hasProfile(cameraId,CamcorderProfile.QUALITY_720P))
            videoQuality = CamcorderProfile.QUALITY_720P;
        else if(CamcorderProfile.hasProfile(cameraId,CamcorderProfile.QUALITY_1080P))
            videoQuality = CamcorderProfile.QUALITY_1080P;
        else
            videoQuality = CamcorderProfile.QUALITY_LOW;
    }

    /**
     * True from recorder.start until stopRecording or onKeyDown; while true, the flash and
     * camera-switch buttons do nothing.
     */
    boolean recording = false;
    /**
     * Wall-clock start in milliseconds; stopRecording uses it to enforce a two-second minimum.
     */
    long recordStartTime = 0;
    /**
     * One button toggles between starting and stopping. On start, the screen is locked to its
     * current orientation for the length of the recording, and stopRecording restores sensor
     * orientation. Any exception while starting cancels and finishes the activity.
     */
    View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (recording) {
                stopRecording();
            } else {
                // If prepare fails, the camera and recorder are freed and the activity finishes
                // with RESULT_CANCELED.
                if(!prepareRecorder()){
                    setResult(RESULT_CANCELED);
                    releaseCamera();
                    releaseRecorder();
                    finish();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        try{
                            recordStartTime = System.currentTimeMillis();
                            recorder.start();
                            recording = true;
                            startRecordingTimer();
                            Configuration config = getResources().getConfiguration();
                            if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
                                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            else{
                                setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                            binding.buttonCapture.setImageResource(R.drawable.player_stop);

                        } catch (Exception e){
                            Log.i("---","Exception in thread");
                            setResult(RESULT_CANCELED);
                            releaseRecorder();
                            releaseCamera();
                            finish();
                        }
                    }
                });
            }
        }
    };

    /**
     * Sleeps on the calling thread until at least 2000 ms have passed since the start; a stop at
     * 500 ms sleeps 1500 ms first. Because releaseRecorder sets recorder to null, its second call
     * here does nothing.
     */
    private void stopRecording(){
        long recordTime = System.currentTimeMillis()-recordStartTime;
        if (recordTime < 2000) {
            try {
                Thread.sleep(2000-recordTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        recorder.stop();
        stopRecordingTimer();
        binding.buttonCapture.setImageResource(R.drawable.player_record);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        releaseRecorder();
        recording = false;

        // The caller reads the recorded file from the "intent_extra_video_path" extra.
        Intent intent = new Intent();
        intent.putExtra("intent_extra_video_path", videoPath);
        setResult(RESULT_OK, intent);

        releaseCamera();
        releaseRecorder();
        finish();
    }

    /**
     * Null-safe, so repeated calls are harmless. When a recorder exists, camera.lock takes the
     * camera back from MediaRecorder after the unlock in prepareRecorder, so camera must still be
     * open at that point.
     */
    private void releaseRecorder(){
        if (recorder != null){
            recorder.reset();   // Clear recorder configuration
            recorder.release(); // Release the recorder object
            recorder = null;
            camera.lock();           // Lock camera for later use
        }
    }

    /**
     * MediaRecorder needs this order: unlock and setCamera, then the sources, then the profile,
     * then the bitrate overrides so the profile does not replace them, then the output file, then
     * prepare. It returns false only when prepare throws, and the recorder is released in that
     * case.
     */
    private boolean prepareRecorder(){
        recorder = new MediaRecorder();
        boolean prepared = true;
        // Step 1: Unlock and set camera to MediaRecorder
        camera.unlock();

        recorder.setCamera(camera);

        // Step 2: Set sources
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // In portrait, the clip is tagged to play rotated 270 degrees for the front camera and 90
        // for the back; landscape clips get no hint.
        Configuration config = getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
            if(usingFrontCamera){
                recorder.setOrientationHint(270);
            }
            else{
                recorder.setOrientationHint(90);
            }
        }
        // Step 3: Set a CamcorderProfile
        recorder.setProfile(CamcorderProfile.get(videoCameraId, videoQuality));

        //Configures the recording audio / video at (bits per second)
        recorder.setAudioEncodingBitRate(30*1024);
        // The overrides give 30*1024 = 30720 bit/s for audio and 1600*1024 = 1638400 bit/s for
        // video.
        recorder.setVideoEncodingBitRate(1600*1024);

        // Step 4: Set output file
        File file = new File(AppUtils.getAppStorageDir());
        if( !file.exists() )
            file.mkdirs();
        // A fixed file name in the app storage directory, so each recording deletes and replaces
        // the previous one.
        videoPath = AppUtils.getAppStorageDir() + "trueptt_tmp_video";
        File vFile = new File(videoPath);
        if( vFile.exists() )
            vFile.delete();
        recorder.setOutputFile(videoPath);

        try {
            recorder.prepare();
        } catch (IllegalStateException e) {

            e.printStackTrace();
            releaseRecorder();
            prepared = false;
        } catch (IOException e) {

            e.printStackTrace();
            releaseRecorder();
            prepared = false;
        }

        return prepared;
    }

    /**
     * Null-safe; clearing the field is what makes onResume open a camera again.
     */
    private void releaseCamera(){
        if (camera != null){
            camera.release();        // Release our hold on the camera
            camera = null;
        }
    }

    /**
     * The elapsed time is counted from this method's own startTime on each tick. The dot is shown
     * on even seconds, so it blinks. The text is mm:ss, so 75 seconds shows "01:15". The recording
     * is stopped once 30 seconds are reached.
     */
    private void startRecordingTimer(){
        binding.textChrono.setVisibility(View.VISIBLE);
        final long startTime = SystemClock.elapsedRealtime();

        binding.textChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
        {
            @Override
            public void onChronometerTick(Chronometer currentChronometer)
            {
                //将毫秒转化为秒
                elapsedSeconds = (SystemClock.elapsedRealtime() - startTime)/1000;
                if(elapsedSeconds % 2 == 0){
                    binding.chronoRecordingImage.setVisibility(View.VISIBLE);
                } else {
                    binding.chronoRecordingImage.setVisibility(View.INVISIBLE);
                }
                String elapsedTime = String.format("%02d", elapsedSeconds/60);
                elapsedTime += ":"+String.format("%02d", elapsedSeconds%60);
                binding.textChrono.setText(elapsedTime);
                //自动按秒停止录制
                if(elapsedSeconds >= 30)
                    stopRecording();
            }
        });
        binding.textChrono.start();
    }

    /**
     * Hides the timer views so the next recording starts with them reset.
     */
    private void stopRecordingTimer(){
        binding.textChrono.stop();
        binding.chronoRecordingImage.setVisibility(View.INVISIBLE);
        binding.textChrono.setVisibility(View.INVISIBLE);
    }

    /**
     * Side of the square focus area in the camera's -1000..1000 area coordinates, so 500 covers a
     * quarter of each axis.
     */
    final static int FOCUS_AREA_DIST_PT_SIZE = 500;

    /**
     * Only logs the autofocus outcome; nothing else depends on it.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if(success){
                Log.i("tap_to_focus","success!");
            }else{
                Log.i("tap_to_focus","fail!");
            }
        }
    };

    /**
     * Turns a centre coordinate into the area's left or top edge, shifting it so the whole area
     * stays within -1000..1000. With a size of 500: 100 gives -150, 900 gives 500, and -900 gives
     * -1000.
     */
    private int clampFocusValue(int value, int touch_value_pt_size) {

        int ret = value;

        if (Math.abs(value)+touch_value_pt_size/2 > 1000) {

            if (value > 0) {
                ret = 1000-touch_value_pt_size;
            } else {
                ret = -1000;
            }

        } else {
            ret -= touch_value_pt_size/2;
        }

        return ret;
    }

    /**
     * Maps the touch from preview pixels to -1000..1000 and then into the top-left corner of a
     * 500-wide square. For a touch at x=270 in a 1080-wide preview: 270/1080*2000-1000 = -500,
     * which clamps to -750, giving left -750 and right -250.
     */
    private Rect getFocusRect(float touched_pt_x, float touched_pt_y) {

        int focus_pt_x = -1000, focus_pt_y = -1000;

        focus_pt_x = clampFocusValue(Float.valueOf(((touched_pt_x / preview.getWidth()) * 2000 - 1000)).intValue(),
                FOCUS_AREA_DIST_PT_SIZE);
        focus_pt_y = clampFocusValue(Float.valueOf(((touched_pt_y / preview.getHeight()) * 2000 - 1000)).intValue(),
                FOCUS_AREA_DIST_PT_SIZE);
        return new Rect(focus_pt_x, focus_pt_y, (focus_pt_x + FOCUS_AREA_DIST_PT_SIZE), (focus_pt_y + FOCUS_AREA_DIST_PT_SIZE));
    }

    /**
     * When the camera reports at least one metering area, it switches to FOCUS_MODE_AUTO with one
     * area of weight 800 around the touch before calling autoFocus. Otherwise it calls autoFocus
     * alone. With no open camera it does nothing.
     */
    private void focusOnTouch(MotionEvent event) {
        boolean is_multi_focus_enabled = false;
        if (camera != null) {
            Camera.Parameters camera_params = camera.getParameters();
            if (camera_params.getMaxNumMeteringAreas() > 0) {
                is_multi_focus_enabled = true;
            }
            if (is_multi_focus_enabled) {
                // 多个点聚焦：
                Rect focus_rect = getFocusRect(event.getX(), event.getY());

                camera_params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> areaList = new ArrayList<Camera.Area>();
                areaList.add(new Camera.Area(focus_rect, 800));
                camera_params.setFocusAreas(areaList);
                camera.setParameters(camera_params);
                camera.autoFocus(autoFocusCallback);
            }
            else {
                //自动聚焦（中心点，和目前的自动聚焦功能一样）：
                camera.autoFocus(autoFocusCallback);
            }
        }
    }

    //Check for hardware features
    private boolean hasCameraFeature(Context context){
        //First let's see if we actually have access to camera
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        else
            return false;
    }

    private void setOrientation(int orientation){
        setRequestedOrientation(orientation);
    }

    /**
     * Returns the first front-facing index, or -1. It sets usingFrontCamera to true only when one
     * is found.
     */
    private int findFrontCameraId(){
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();//给一个数值，返回camera手机上的摄像头具体是几个
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for(int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, camInfo);//找到摄像头的具体信息
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                usingFrontCamera = true;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns the first back-facing index, or -1. It sets usingFrontCamera to false only when one
     * is found.
     */
    private int findBackCameraId(){
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();//获取所有的相机
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for(int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                usingFrontCamera = false;
                break;
            }
        }
        return cameraId;
    }

    /**
     * The preview is built before any camera is open, and onResume later gives it one through
     * setCamera. Touches on the preview focus only on ACTION_DOWN, and any exception from focusing
     * is ignored.
     */
    public void initCameraViews(){
        // Create our Preview view and set it as the content of our activity.
        preview = new CameraPreview(this, camera);
        binding.cameraPreview.addView(preview);

        binding.buttonCapture.setOnClickListener(recordClickListener);
        binding.buttonChangeCamera.setOnClickListener(switchCameraListener);
        binding.buttonFlash.setOnClickListener(flashClickListener);

        binding.cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    try {
                        focusOnTouch(event);
                    }
                    catch (Exception e){

                    }
                }
                return true;
            }
        });
    }

    /**
     * Only builds views here; the camera is opened in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_camera);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initCameraViews();
    }

    @Override
    //Any key cancels the recording, deletes the temporary video and closes the activity
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // While recording, the partial clip is stopped and its file deleted, so the caller gets no
        // path.
        if(recording){
            recorder.stop();
            if(binding.textChrono != null){
                if(binding.textChrono.isActivated()){
                    binding.textChrono.stop();
                }
            }
            releaseRecorder();
            recording = false;
            File file = new File(videoPath);
            if(file.exists() && file.isFile()) {
                file.delete();
            }
        }
        setResult(RESULT_CANCELED);
        releaseCamera();
        releaseRecorder();
        finish();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording needs the camera freed here, so it is stopped and returned as by the stop
        // button.
        if (recording) {
            stopRecording();
        }
        // The camera is freed even when not recording, and onResume reopens it.
        releaseCamera();
    }

    /**
     * Prefers the back camera unless the last camera used was the front one. On first run with
     * both cameras the back one opens; after a session that ended on the front camera, the front
     * one is kept.
     */
    @Override
    public void onResume(){
        super.onResume();
        //This activity needs to call a camera, or we don't want to continue
        if (!hasCameraFeature(getApplicationContext())){
            setResult(RESULT_CANCELED);
            releaseCamera();
            releaseRecorder();
            finish();
            return;
        }
        if (camera == null){
            releaseCamera();
            // Captured before findFrontCameraId, because that call sets usingFrontCamera to true
            // whenever a front camera exists.
            boolean isFrontCamera = usingFrontCamera;
            int cameraId = findFrontCameraId();
            if (cameraId < 0) {
                // With no front camera, the switchCameraListener field is replaced by a listener
                // that does nothing.
                switchCameraListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                };
                cameraId = findBackCameraId();
                // The torch mode is stored on the preview before setCamera below, so it is applied
                // when the back camera opens.
                if(flashOn){
                    preview.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    binding.buttonFlash.setImageResource(R.drawable.ic_flash_on_white);
                }
            } else{
                // A device with only front cameras keeps the front one.
                int backCameraId = isFrontCamera ? -1 : findBackCameraId();
                if(backCameraId >= 0) {
                    cameraId = backCameraId;
                    if(flashOn){
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        binding.buttonFlash.setImageResource(R.drawable.ic_flash_on_white);
                    }
                }
            }
            camera = Camera.open(cameraId);

            preview.setCamera(camera);
            selectVideoQuality(cameraId);
        }
    }
}
