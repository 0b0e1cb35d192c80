/*
 * Keeps a centered short Toast on screen for a chosen number of milliseconds by showing it again
 * on each one-second tick of a CountDownTimer, then cancels it when the timer ends. The returned
 * handle's cancel stops both early.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.Toast;

public class LongToast {

    private Toast toast = null;
    private CountDownTimer countDownTimer = null;
    private boolean isCancelled;

    public static LongToast showToast(Context context, CharSequence text, long duration){

        final LongToast retVal =new LongToast();
        retVal.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        retVal.toast.setGravity(Gravity.CENTER,0,0);
        // Re-shows the short toast every second until the duration has elapsed
        retVal.countDownTimer = new CountDownTimer(duration, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                if(retVal.isCancelled){
                    return;
                }
                retVal.toast.show();
            }

            public void onFinish()
            {
                if(retVal.isCancelled){
                    return;
                }
                retVal.toast.cancel();
            }
        }.start();
        return retVal;
    }

    public void cancel() {
        if(isCancelled){
            return;
        }
        // Set first so that any tick or finish callback already queued returns without touching
        // the fields nulled below; repeated calls do nothing.
        isCancelled = true;
        countDownTimer.cancel();
        toast.cancel();
        toast=null;
        countDownTimer=null;
    }
}
