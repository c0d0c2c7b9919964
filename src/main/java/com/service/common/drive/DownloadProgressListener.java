/*
 * Relays download progress callbacks from a Drive media downloader to the owning DriveBackup's
 * activity. Each callback posts a MediaStatusTask on the UI thread, which reads the downloader's
 * state and the file's details.
 */
package com.service.common.drive;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

import com.google.api.services.drive.model.File;

class DownloadProgressListener implements MediaHttpDownloaderProgressListener {
    final File file;
    final DriveBackup owner;

    DownloadProgressListener(final DriveBackup context, final File file) {
        this.owner = context;
        this.file = file;
    }

    @Override
    public void progressChanged(final MediaHttpDownloader downloader) {
        owner.activity.runOnUiThread(new MediaStatusTask(this, downloader));
    }
}
