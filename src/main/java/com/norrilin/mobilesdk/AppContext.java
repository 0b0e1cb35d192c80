/*
 * Holds process-wide SDK state in one lazily created instance: four task states, flags for
 * cropping and live face detection, and a shared back-facing camera. The task-state accessors are
 * synchronized on that instance, while the flag and camera accessors are not. The camera opens on
 * the first getCamera call and stays open until releaseCamera, after which the next getCamera
 * opens it again.
 */
package com.norrilin.mobilesdk;

import android.hardware.Camera;

/**
 * A base context class for application global properties
 */
public class AppContext {

	@SuppressWarnings("unused")
	private final static String TAG = AppContext.class.getName();

	public static final String LOCKING_PIN	= "locking_pin";

	private static AppContext instance = null;

	private boolean cropping = false;

	private TaskState validationState = null;

	private TaskState activationState = null;
	
	private TaskState croppingState = null;

	private TaskState cardProcessingState = null;

	private Camera camera;
	
	private boolean liveFaceDetected = false;

	/**
	 * Private, so instances come only from getInstance; every task state begins as NEVER_STARTED
	 * rather than null.
	 */
	private AppContext(){
		validationState = TaskState.NEVER_STARTED;
		activationState = TaskState.NEVER_STARTED;
		croppingState = TaskState.NEVER_STARTED;
		cardProcessingState = TaskState.NEVER_STARTED;
	}

	public boolean isLiveFaceDetected() {
		return liveFaceDetected;
	}

	public void setLiveFaceDetected(boolean liveFaceDetected) {
		this.liveFaceDetected = liveFaceDetected;
	}

	public static AppContext getInstance(){
		if(instance == null){
			instance = new AppContext();
		}
		return instance;
	}

	public boolean isCropping() {
		return cropping;
	}

	public void setCropping(boolean cropping) {
		this.cropping = cropping;
	}

	public synchronized TaskState getValidationState() {
		return validationState;
	}

	public synchronized void setValidationState(TaskState validationState) {
		this.validationState = validationState;
	}

	public synchronized TaskState getActivationState() {
		return activationState;
	}

	public synchronized void setActivationState(TaskState activationState) {
		this.activationState = activationState;
	}

	public synchronized TaskState getCroppingState() {
		return croppingState;
	}

	public synchronized void setCroppingState(TaskState croppingState) {
		this.croppingState = croppingState;
	}

	public synchronized TaskState getCardProcessingState() {
		return cardProcessingState;
	}

	public synchronized void setCardProcessingState(TaskState cardProcessingState) {
		this.cardProcessingState = cardProcessingState;
	}

	public Camera getCamera() {

		// If Camera.open throws, the exception is dropped and null is returned; the next call
		// tries to open the camera again.
		if(camera == null){
			try {
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			} catch (Exception e) {
			}
		}

		return camera;
	}

	public void releaseCamera(){
		// Each teardown step has its own try, so a failure in stopPreview or setPreviewCallback
		// still lets release run.
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
			}

			try {
				camera.setPreviewCallback(null);
			} catch (Exception e) {
			}
			try {
				camera.release();
			} catch (Exception e) {
			}finally {
				// Cleared even when release throws, so a later getCamera opens a fresh camera
				// instead of returning the old one.
				camera = null;
			}
		}
	}
}
