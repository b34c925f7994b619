/*
 * Records microphone audio while a button is held and plays the latest take back from a second
 * button. Activate wires three listeners: a press on the record button creates and starts a
 * MediaRecorder writing to outputFile, and a release or cancel stops and releases it and judges
 * the length from startTime and endTime. A tap on the play button reads the same file. The
 * myAudioRecorder field is the only state carried from press to release, and a null value there
 * means no recording is running.
 */
package co.drasalix.snapask.tutorJava.model;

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

/**
 * This class implements voice recording functionality
 * purpose : Record voice and preview the recorded voice
 */


public class TutorVoiceRecordingModel
{

  int count = 0;
  String outputFile;
  ImageButton recordingButton;
  /**
   * Non-null only between a successful start on press and the matching release; the release branch
   * checks it before stopping.
   */
  MediaRecorder myAudioRecorder;
  MediaPlayer mediaPlayer;
  Context context;
  ImageButton playButton;
  /**
   * Set on each press and on each release that finds a running recorder; their difference decides
   * whether the take is kept.
   */
  Long startTime;
  Long endTime;

  /**
   * outputFile is the one path every recording writes to and every playback reads from, so
   * playback always uses whatever was last written there.
   */
  public TutorVoiceRecordingModel(ImageButton button, Context context, String outputFile, ImageButton playButton)
  {
    this.outputFile = outputFile;
    recordingButton = button;
    this.context = context;
    this.playButton = playButton;
  }



  /**
   * Must be called after construction; until then neither button reacts. Calling it again replaces
   * the listeners set here.
   */
  public void Activate()
  {
    recordingButton.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        Log.d("Pressed", "line 41");
        switch (event.getAction())
        {
          case MotionEvent.ACTION_DOWN:
            startTime = System.currentTimeMillis();
            // A fresh recorder is built for each press because the last one was released on the
            // previous release; source, format, encoder and file must all be set, in this order,
            // before prepare.
            myAudioRecorder = new MediaRecorder();
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myAudioRecorder.setOutputFile(outputFile);
            // A recorder that fails to prepare or start is released and nulled at once, so the
            // release of the press finds nothing to stop.
            try
            {
              Log.d("pressed and held", "line 43");
              myAudioRecorder.prepare();
              myAudioRecorder.start();
            }
            catch (IllegalStateException e)
            {
              e.printStackTrace();
              myAudioRecorder.release();
              myAudioRecorder = null;
            }
            catch (IOException e)
            {
              e.printStackTrace();
              myAudioRecorder.release();
              myAudioRecorder = null;
            }
            // pressed
            break;
          // Lifting the finger and the system cancelling the gesture end a take the same way.
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            if (myAudioRecorder != null)
            {
              endTime = System.currentTimeMillis();
              Log.d("released", "line 61");
              // stop throws a RuntimeException when no valid audio was captured, as with a very
              // short hold; it is ignored so the recorder is still released below.
              try
              {
                myAudioRecorder.stop();
              }
              catch (RuntimeException stopException)
              {
              }

              myAudioRecorder.release();
              myAudioRecorder = null;

              Long timeDiff = endTime - startTime;
              String string = timeDiff.toString();
              // Example: a press at 10,000 ms and a release at 12,500 ms give 2,500 ms, over
              // 1,000, so the success toast shows and the play button appears; a 600 ms hold gets
              // the too-short toast. A hold of exactly 1,000 ms matches neither branch and shows
              // nothing.
              if (endTime - startTime > 1000)
              {
                Log.d("Time difference", string);
                Toast.makeText(context, context.getResources().getString(R.string.recording_success_toast), Toast.LENGTH_SHORT).show();
                playButton.setVisibility(View.VISIBLE);
              }
              else if (endTime - startTime < 1000)
              {
                Toast.makeText(context, context.getResources().getString(R.string.recording_fail_too_short_toast), Toast.LENGTH_LONG).show();
              }
            }
            break;
          default:
            Log.d("Defaults executed", "line 75");
            break;
        }
        // Returning false leaves the event to the button's own handling, which is what lets the
        // click listener set below still run.
        return false;
      }

    });

    playButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Each tap builds its own player on outputFile, released when it has played; the
        // mediaPlayer field is not used here.
        MediaPlayer newMediaPlayer = new MediaPlayer();
        newMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
          @Override
          public void onCompletion(MediaPlayer mp)
          {
            mp.release();
          }
        });
        try
        {
          newMediaPlayer.setDataSource(outputFile);
        } catch (IOException e)
        {
          e.printStackTrace();
        }

        try
        {
          // prepare is synchronous, so the player is ready to start on the next line.
          newMediaPlayer.prepare();
        } catch (IOException e)
        {
          e.printStackTrace();
        }

        newMediaPlayer.start();
        Toast.makeText(context, context.getResources().getString(R.string.recording_play_toast), Toast.LENGTH_SHORT).show();
      }
    });

    // A tap on the record button only shows a hint that recording needs press and hold.
    recordingButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Toast.makeText(context, context.getResources().getString(R.string.recording_press_and_hold_toast), Toast.LENGTH_LONG).show();
      }
    });

  }


}
