/*
 * Plays asset sounds, the default ringtone and vibration patterns through static methods that
 * share one reentrant lock, so only one of the play, stop and vibrate calls touches the shared
 * MediaPlayer or Ringtone at a time. playFile copies an asset to a temp file, stops any current
 * player, then feeds the file descriptor to a new MediaPlayer and deletes the copy once playback
 * starts. playFile, playRing, Vibrate and Vibrate2 skip their work while a call is active unless
 * told to ignore the call state, asking CheckPhoneStateIdle. stopPlay, stopLooping and stopRing
 * act on whatever the last play call left in the shared fields.
 */
package com.torvaro.satelital355.driver;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

public final class Player {
    /**
     * Guards mediaPlayer and ringtone for the play, stop and vibrate methods; it has to be
     * reentrant because playFile calls stopPlay while already holding it.
     */
    static private ReentrantLock mpMutex = new ReentrantLock();
    
    /**
     * Set by playFile and cleared to null by stopPlay or by playFile's error path, so a non-null
     * value is the last player playFile set up and has not released.
     */
    static MediaPlayer mediaPlayer;
    /**
     * Last ringtone started by playRing; stopRing or the next playRing stops it and drops the
     * reference.
     */
    static Ringtone ringtone;

    /**
     * Copies the stream into a new temp file in the app-private "TorvaRo" dir and returns it, or
     * null on any failure. It does not close the stream.
     */
    public static File takeInputStream(Context ctx, InputStream in, String filename) throws IOException {
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "takeInputStream(): " + filename);

            // getDir creates the directory when absent, and createTempFile adds a unique suffix,
            // so repeated copies of one asset name do not collide; a name shorter than three
            // characters makes createTempFile throw, which ends in null.
            File dir = ctx.getDir("TorvaRo", Context.MODE_PRIVATE);

            File retFile = File.createTempFile(filename, ".dat", dir);
            FileOutputStream fw = new FileOutputStream(retFile);
            int size = 0;
            byte[] b = new byte[16 * 1024];// BUFFER
            // read returns -1 only at end of stream, and each pass writes just the size bytes
            // read, so a short last chunk, say 3000 of the 16384-byte buffer, is copied exactly.
            while ((size = in.read(b)) != -1) {
                fw.write(b, 0, size);
            }
            fw.close();
            return retFile;

        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "takeInputStream() Exception: " + e.getMessage());

        }
        return null;
    }

    /**
     * Plays an asset once or looping. It returns without sound while a call is active (unless
     * ignoreCallState) or while the dispatched service has state 1 or higher, and every exit path
     * unlocks mpMutex.
     */
    public static synchronized void playFile(Context app, String filename, boolean loop, boolean ignoreCallState) {
        File tmpFile = null;
        FileInputStream fdi = null;
        try {
            mpMutex.lock();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): " + filename);

            if (!ignoreCallState && !CheckPhoneStateIdle()) {
                mpMutex.unlock();
                return;
            }

            // Do not play while a dispatched service is in progress
            if (EnvironmentDataClass.currentServiceDispatched != null) {
                if (EnvironmentDataClass.currentServiceDispatched.state >= 1) {
                    mpMutex.unlock();
                    return;
                }
            }


            try {
                AssetManager assetManager = app.getAssets();
                InputStream assetStream = assetManager.open(filename);
                // If the asset cannot be opened or copied, tmpFile stays null and the check below
                // returns early.
                tmpFile = Player.takeInputStream(app, assetStream, filename);
                assetStream.close();

            } catch (IOException e) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "takeInputStream(): exception" + e.getMessage());
            }

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 1 ...");
            if (tmpFile == null) {
                mpMutex.unlock();
                return;
            }

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 2 ...");
            fdi = new FileInputStream(tmpFile);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 3 ...");
            // Stopping first leaves the field null, so the next block always builds a fresh
            // player; stopPlay locks mpMutex again, which the reentrant lock allows.
            if (Player.mediaPlayer != null) {
                Player.stopPlay();
            }

            // ReUse CLASS:
            if (Player.mediaPlayer == null) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 3a ...");
                Player.mediaPlayer = new MediaPlayer();
            }

            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 4 ...");
            Player.mediaPlayer.setDataSource(fdi.getFD());
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 5 ...");
            // The player holds the source from setDataSource on, so the stream is closed here
            // rather than after playback.
            fdi.close();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 6 ...");
            Player.mediaPlayer.setLooping(loop);
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 7 ...");
            // prepare runs synchronously; if it fails, start is never reached and the catch blocks
            // below reset the player.
            Player.mediaPlayer.prepare();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 8 ...");
            Player.mediaPlayer.start();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 9 ...");
            tmpFile.delete();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): Stage 10 ...");
            // The success path unlocks and returns here, so the cleanup block below runs only
            // after an exception.
            mpMutex.unlock();
            return;
        } catch (IllegalArgumentException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile() IllegalArgumentException: " + e.getMessage());

        } catch (IllegalStateException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile() IllegalStateException: " + e.getMessage());

        } catch (IOException e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile() IOException: " + e.getMessage());

        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile() Exception: " + e.getMessage());

        }

        // Reached only after an exception above. It releases the copy and its stream, and drops the
        // player so a bad state does not carry over.
        try {
            if (fdi != null)
                fdi.close();
            if (tmpFile != null)
                tmpFile.delete();
            // RestartCLASS
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile() restarting MediaPlayer object ");
            if (Player.mediaPlayer != null) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): restarting MediaPlayer object Stage 1 ...");
                Player.mediaPlayer.stop();
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): restarting MediaPlayer object Stage 2 ...");
                Player.mediaPlayer.release();
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): restarting MediaPlayer object Stage 3 ...");
                Player.mediaPlayer = null;
            }
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile(): restarting MediaPlayer object Stage 4 ...");
        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playFile() Exception: " + e.getMessage());
        }

        mpMutex.unlock();
    }

    /**
     * Starts the default ringtone, replacing any one still held. With a positive duration it
     * blocks the caller for that many milliseconds while holding mpMutex, e.g. 3000 makes other
     * player calls wait three seconds, then stops the ring; with 0 or less it returns at once and
     * the ring goes on until stopRing.
     */
    public static void playRing(Context app, int durationInMiliseconds, boolean ignoreCallState) {
        try {
            mpMutex.lock();
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playRing()... ");

            if (!ignoreCallState && !CheckPhoneStateIdle()) {
                mpMutex.unlock();
                return;
            }

            Uri myUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
            ringtone = RingtoneManager.getRingtone(app.getApplicationContext(), myUri);
            // getRingtone can return null, in which case play throws and the exception is only
            // logged.
            ringtone.play();
            if (durationInMiliseconds > 0) {
                Thread.sleep(durationInMiliseconds);
                ringtone.stop();
            }

        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "playRing() Exception: " + e.getMessage());
        }
        mpMutex.unlock();
    }

    /**
     * Stops and releases the player, then sets the field to null even when it was already null. If
     * stop throws, release and the reset are skipped and the field keeps its old player.
     */
    public static void stopPlay() {
        mpMutex.lock();
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopPlay()... ");
            if (Player.mediaPlayer != null) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopPlay()... Stage: Stop");
                Player.mediaPlayer.stop();
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopPlay()... Stage: Release");
                Player.mediaPlayer.release();
            }
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopPlay()... Stage: finish");
            Player.mediaPlayer = null;

        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopPlay() Exception: " + e.getMessage());
        }
        mpMutex.unlock();
    }

    /**
     * Lets a looping sound finish its current pass instead of cutting it off; the player stays
     * held until stopPlay.
     */
    public static void stopLooping() {
        mpMutex.lock();
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopLooping()... ");
            if (Player.mediaPlayer != null) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopLooping()... Stage: Stop");
                Player.mediaPlayer.setLooping(false);
            }
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopLooping()... Stage: finish");

        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopLooping() Exception: " + e.getMessage());
        }
        mpMutex.unlock();
    }

    /**
     * Stops the held ringtone and drops it; a later playRing would also do this before starting a
     * new one.
     */
    public static void stopRing() {
        mpMutex.lock();
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopRing()... ");
            if (Player.ringtone != null) {
                EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopRing()... Stage: Stop");
                Player.ringtone.stop();
            }
            Player.ringtone = null;
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopRing()... Stage: finish");

        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "stopRing() Exception: " + e.getMessage());
        }
        mpMutex.unlock();
    }

    /**
     * Vibrates once with a fixed pattern.
     */
    public static void Vibrate(Context app, boolean ignoreCallState) {

        mpMutex.lock();
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Vibrate() ...");

            if (!ignoreCallState && !CheckPhoneStateIdle()) {
                mpMutex.unlock();
                return;
            }

            // Vibrate once with the pattern (no repeat)
            Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

            // Entries alternate wait and vibrate times in milliseconds: wait 100, vibrate 200,
            // wait 100, vibrate 500.
            long[] pattern = {100, 200, 100, 500};
            v.vibrate(pattern, -1);

        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Vibrate() Exception: " + e.getMessage());
        }

        mpMutex.unlock();

    }

    /**
     * Vibrates twice for duration ms with a gap of twice that; duration 300 gives the pattern 0,
     * 300, 600, 300, that is buzz 300, pause 600, buzz 300. API 26 and up use VibrationEffect,
     * older versions the array call.
     */
    public static void Vibrate2(Context app, boolean ignoreCallState, long duration) {

        mpMutex.lock();
        try {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Vibrate() ...");

            if (!ignoreCallState && !CheckPhoneStateIdle()) {
                mpMutex.unlock();
                return;
            }

            Vibrator v =(Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0, duration, 2*duration, duration};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }

        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "Vibrate() Exception: " + e.getMessage());
        }

        mpMutex.unlock();

    }

    /**
     * Returns false only when the call state is anything but idle, such as ringing or off-hook.
     * Any exception, e.g. a null service context or a SecurityException from getCallState, is
     * logged and counts as idle, so sound and vibration still go ahead.
     */
    public static boolean CheckPhoneStateIdle() {

        try {
            TelephonyManager tManager = (TelephonyManager) TorvaRoBkgService.context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = tManager.getCallState();

            if (state != TelephonyManager.CALL_STATE_IDLE)
                return false;
        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "CheckPhoneState() Exception: " + e.getMessage());
        }
        return true;
    }

}
