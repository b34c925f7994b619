/*
 * Wires a microphone button and a play button for hold-to-record voice notes saved to one file
 * path. Activate must be called once the buttons exist. Pressing the mic starts a new
 * MediaRecorder writing AAC in a 3GP container; releasing or cancelling stops and releases it,
 * then judges the length from the two timestamps. A recording longer than one second reveals the
 * play button, which plays the same file. The recorder field carries the running recorder from the
 * press case to the release case and is nulled after it is released.
 */
package co.drasalix.snapask.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import co.drasalix.snapask.R;

import java.io.IOException;

public class VoiceRecordingModel {
    String outputFile;
    ImageButton recordingButton;
    int count = 0;
    MediaRecorder myAudioRecorder = new MediaRecorder();
    Context context;
    Long startTime;
    Long endTime;
    ImageButton playButton;
    MediaPlayer m = new MediaPlayer();



    public VoiceRecordingModel(ImageButton mic, Context applicationContext, String filename, ImageButton playButton) {
        outputFile = filename;
        recordingButton = mic;
        context = applicationContext;
        this.playButton = playButton;
    }
    public void Activate() {
        recordingButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("Pressed", "line 41");
                switch (event.getAction()) {
                    //if touch happens "Pressed"
                    case MotionEvent.ACTION_DOWN:
                        startTime = System.currentTimeMillis();
                        // A fresh recorder is needed for each press because a released
                        // MediaRecorder cannot be reused; source, format, encoder and file are set
                        // in the order MediaRecorder requires before prepare.
                        myAudioRecorder = new MediaRecorder();
                        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        myAudioRecorder.setOutputFile(outputFile);
                        try {
                            Log.d("pressed and held", "line 43");
                            myAudioRecorder.prepare();
                            myAudioRecorder.start();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            myAudioRecorder.release();
                            myAudioRecorder = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            myAudioRecorder.release();
                            myAudioRecorder = null;
                        }



                        break;
                    //when touch is released "Released", or cancelled
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Only a recorder that was actually started, and so is non-null, is
                        // stopped and timed.
                        if (myAudioRecorder != null) {
                            endTime = System.currentTimeMillis();

                            Log.d("released", "line 61");
                            try{
                                // stop throws a RuntimeException when no valid audio was captured,
                                // as after a very quick tap; it is swallowed so that release still
                                // runs.
                                myAudioRecorder.stop();
                            } catch (java.lang.RuntimeException e){

                            };
                            myAudioRecorder.release();
                            myAudioRecorder = null;
                            Long timeDiff = endTime - startTime;
                            String timedifference = timeDiff.toString();
                            // Durations are in milliseconds: 1500 counts as success and shows the
                            // play button, 400 shows the too-short toast, and exactly 1000 matches
                            // neither branch and shows nothing.
                            if(endTime - startTime > 1000) {
                                Log.d("Time difference", timedifference);
                                Toast.makeText(context, context.getResources().
                                        getString(R.string.recording_success_toast), Toast.LENGTH_SHORT).show();
                                playButton.setVisibility(View.VISIBLE);


                            } else if (endTime - startTime < 1000){
                                Toast.makeText(context, context.getResources().
                                        getString(R.string.recording_fail_too_short_toast), Toast.LENGTH_LONG).show();
                            }


                        }
                        break;

                    default:
                        Log.d("Defaults executed", "line 75");

                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // runs and the click listener set below can fire on release.
                return false;
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click gets its own player, released on a setup error or once playback
                // completes, so repeated clicks play through separate players.
                MediaPlayer m = new MediaPlayer();
                try {
                    m.setDataSource(outputFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    m.release();
                    return;
                }
                try {
                    m.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    m.release();
                    return;
                }
                m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                m.start();
                Toast.makeText(context, context.getResources().
                        getString(R.string.recording_play_toast), Toast.LENGTH_SHORT).show();

            }
        });

        recordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, context.getResources()
                        .getString(R.string.recording_press_and_hold_toast), Toast.LENGTH_LONG).show();

            }
        });

    }
}
