/*
 * Writes queued sensor packets to files while GeroAccelerometerService.running is true, using
 * external app storage when it is mounted and internal storage otherwise. The loop rewrites a
 * header every 15 minutes and rolls to a new file, named by start seconds, every hour. It stores a
 * step summary each minute and writes one packet per pass from dataQueue, waiting on that queue's
 * monitor when it is empty. On exit it adds the remaining time, sets STOPPED unless paused and
 * releases the wake lock. It then either deletes all files and stops the service, or starts an
 * upload.
 */
package com.alrevik.motionsdk.service;

import android.os.Environment;
import android.util.Pair;

import com.alrevik.motionsdk.storage.StepsDbManager;
import com.alrevik.motionsdk.utils.StepUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class RecordingThread extends Thread {
    final GeroAccelerometerService service;

    RecordingThread(GeroAccelerometerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.hzStartTime = System.currentTimeMillis();
        // Minutes since the epoch: a start at 150,000 ms gives minute 2, which keys the first
        // summary row.
        service.currentMinute = ((int) (service.hzStartTime / 60000L));
        // lastSummaryTime is kept apart from hzStartTime, which is reset on each hourly file
        // change, so the minute summaries run on their own clock.
        service.lastSummaryTime = System.currentTimeMillis();
        long startSeconds = service.hzStartTime / 1000L;
        String storageState = Environment.getExternalStorageState();
        File storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            storageDir = service.getExternalFilesDir(null);
        }
        if (storageDir == null) {
            storageDir = service.getFilesDir();
        }
        String path = storageDir.getPath() + "/" + startSeconds + ".bin";
        File recordingFile = new File(path);
        FileOutputStream stream = null;
        service.stopIfRecordingLimitReached();
        try {
            try {
                // A SecurityException is swallowed and recording continues without the wake lock;
                // the release in finally does the same.
                service.wakeLock.acquire();
            } catch (SecurityException ignored) {
            }
            // Append mode: if a file with this name already exists, new data goes after its
            // contents.
            stream = new FileOutputStream(recordingFile, true);
            service.state = GeroAccelerometerService.STATE_SERVICE_STARTED;
            service.notifyStateChanged(GeroAccelerometerService.STATE_SERVICE_STARTED);
            service.writeFileHeader(stream);
            while (service.running) {
                if (System.currentTimeMillis()
                        - service.lastWriteTime >= 900000L) {
                    service.writeFileHeader(stream);
                }
                // Start a new file every hour
                if (System.currentTimeMillis() - service.hzStartTime >= 3600000L) {
                    service.hzStartTime = System.currentTimeMillis();
                    startSeconds = service.hzStartTime / 1000L;
                    path = storageDir.getPath() + "/" + startSeconds + ".bin";
                    File nextFile = new File(path);
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                    stream = new FileOutputStream(nextFile, true);
                    service.writeFileHeader(stream);
                    // The new file already exists when the upload starts, and FileUploadTask skips
                    // the last file in sorted order.
                    service.startUpload();
                    service.stopIfRecordingLimitReached();
                }
                // Store the step summary once per minute
                long elapsed = System.currentTimeMillis() - service.lastSummaryTime;
                if (elapsed >= 60000L) {
                    // Whole seconds only: 61,500 ms adds 61 s, and the extra 500 ms is not carried
                    // over, since lastSummaryTime is reset below.
                    long elapsedSeconds = elapsed / 1000L;
                    PrefsStore.addRecordedTime(service.getApplicationContext(), elapsedSeconds);
                    Pair<Integer, Integer> minuteStats = service.stepDetector.takeStepsAndEvents(service.getApplicationContext());
                    int calories = StepUtils.getCaloriesPerMinute(minuteStats.first, service.male, service.weightKg, service.heightCm);
                    int distance = StepUtils.getDistanceMeters(minuteStats.first, service.male, service.heightCm);
                    StepsDbManager.addStep(service.getApplicationContext(), service.currentMinute, minuteStats.first, calories, distance, minuteStats.second);
                    service.currentMinute += 1;
                    service.lastSummaryTime = System.currentTimeMillis();
                }
                synchronized (service.dataQueue) {
                    // The wait has no timeout, so the minute and hourly checks run only after the
                    // queue is notified. A stop that came while the thread was busy outside this
                    // lock is seen here, so its notify is not waited for again.
                    if (service.dataQueue.isEmpty() && service.running) {
                        try {
                            service.recording = true;
                            service.dataQueue.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // running is checked again after waking, so the notify from a stop writes
                    // nothing, and packets still queued are not written.
                    if (service.running) {
                        if (!service.dataQueue.isEmpty()) {
                            stream.write((byte[]) service.dataQueue.removeFirst());
                        }
                    }
                }
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            // The time since the last summary is still added to the recorded total, but no step
            // row is stored for it.
            long elapsedSeconds = (System.currentTimeMillis() - service.lastSummaryTime) / 1000L;
            PrefsStore.addRecordedTime(service.getApplicationContext(), elapsedSeconds);
            // A paused state is left as it is, so getState still reports why capture ended.
            if ((service.state != GeroAccelerometerService.STATE_SERVICE_PAUSED_LOW_BATTERY)
                    && (service.state != GeroAccelerometerService.STATE_SERVICE_PAUSED_NOT_WALKING)) {
                service.state = GeroAccelerometerService.STATE_SERVICE_STOPPED;
                service.notifyStateChanged(GeroAccelerometerService.STATE_SERVICE_STOPPED);
            }
            try {
                service.wakeLock.release();
            } catch (SecurityException ignored) {
            }
            service.recording = false;
            service.lastSummaryTime = 0L;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (service.sleepPending) {
                service.clearRecordingData();
                // Every file in the directory is deleted, not only .bin files.
                File[] files = new File(storageDir.getPath()).listFiles();
                int count = files == null ? 0 : files.length;
                for (int j = 0; j < count; j++) {
                    files[j].delete();
                }
                service.stopSelf();
            } else {
                service.startUpload();
            }
        }
        service.onRecordingThreadEnded();
    }
}
