package com.service.common.drive;

import b.b.b.a.b.e.b_2;

import com.google.api.services.drive.model.File;

/**
 * Download progress callback. It posts to owner.activity, so owner must have been built with an
 * Activity.
 */
class DownloadProgressListener implements b_2 {
    final File file;
    final DriveBackup owner;

    DownloadProgressListener(final DriveBackup context, final File file) {
        this.owner = context;
        this.file = file;
    }

    @Override
    public void a(final b.b.b.a.b.e.a_2 downloader) {
        owner.activity.runOnUiThread(new MediaStatusTask(this, downloader));
    }
}
