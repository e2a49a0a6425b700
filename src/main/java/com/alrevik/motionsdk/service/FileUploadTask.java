/*
 * Uploads recorded files on a background thread through AsyncTask. It looks in external app
 * storage when that is mounted, and in internal storage otherwise. It sorts the files by path and
 * sends every one but the last, deleting each after its request returns. A need-upload flag in
 * PrefsStore is raised before the loop and lowered only when the loop finishes without an
 * AppException.
 */
package com.alrevik.motionsdk.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.alrevik.common.serverapi.FileUploadRequest;
import com.alrevik.common.utils.AppException;
import com.alrevik.common.utils.AppLog;

import java.io.File;
import java.util.Arrays;

final class FileUploadTask extends AsyncTask<Void, Void, Void> {
    final GeroAccelerometerService service;

    private Void uploadPendingFiles() {
        String storageState = Environment.getExternalStorageState();
        File storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            storageDir = service.getApplicationContext()
                    .getExternalFilesDir(null);
        }
        if (storageDir == null) {
            storageDir = service.getApplicationContext()
                    .getFilesDir();
        }
        File[] files = storageDir.listFiles();
        // null when the directory can't be listed; nothing is uploaded then.
        if (files == null) {
            return null;
        }
        // File sorts by pathname, so names of equal length order numerically: with 100.bin,
        // 200.bin and 300.bin, the first two are uploaded and 300.bin is kept.
        Arrays.sort(files);
        PrefsStore.setNeedUpload(service.getApplicationContext(), true);
        try {
            // All files but the newest one are uploaded and then deleted
            for (int i = 0; i < files.length - 1; i++) {
                AppLog.debug(AppLog.LOG_DOMAIN_NETWORK, "upload file", files[i].getName());
                // The device ID comes from preferences with a null default, so the request gets
                // null if it was never stored.
                FileUploadRequest request =
                        new FileUploadRequest(service.getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).getString("com.alrevik.motionsdk.preferences.PREF_DEVICE_ID", null), files[i], PrefsStore.getToken(service.getApplicationContext()));
                request.call();
                AppLog.debug(AppLog.LOG_DOMAIN_NETWORK, "upload file - DONE");
                // Deleted only after call() returns. An AppException stops the loop and keeps that
                // file and all later ones for the next run.
                files[i].delete();
            }
            // With zero or one file the loop does nothing, so the flag is lowered at once.
            PrefsStore.setNeedUpload(service.getApplicationContext(), false);
        } catch (AppException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        return uploadPendingFiles();
    }

    FileUploadTask(GeroAccelerometerService service) {
        this.service = service;
    }
}
