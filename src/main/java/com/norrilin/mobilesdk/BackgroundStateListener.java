/*
 * Tracks a background flag through a delay: startActivityTransitionTimer arms a 1500 ms timer
 * whose task sets wasInBackground to true, and stopActivityTransitionTimer disarms it and sets the
 * flag to false. If a stop follows its start within 1500 ms, the flag never turns true; if no stop
 * arrives in time, the timer thread sets it. The flag starts true.
 */
package com.norrilin.mobilesdk;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundStateListener{
    public boolean wasInBackground = true;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1500;
    private static BackgroundStateListener instance;

    private BackgroundStateListener() {

    }

    public static BackgroundStateListener getInstance(){
        if(instance == null){
            instance = new BackgroundStateListener();
        }
        return instance;
    }
    
    /**
     * Each call cancels the previous Timer, if any, and creates a new one.
     */
    public void startActivityTransitionTimer() {
        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        // A cancelled Timer cannot schedule again, so a new one is created on every call.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                this.MAX_ACTIVITY_TRANSITION_TIME_MS);
    }
    
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        // Set to false even if the task already fired, so a late stop also clears the flag.
        this.wasInBackground = false;
    }
}
