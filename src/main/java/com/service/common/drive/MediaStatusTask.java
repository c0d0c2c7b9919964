/*
 * Runs on the UI thread for each download progress callback and updates the owner's progress
 * dialog from the downloader state. While the download is in progress it posts a
 * ProgressUpdateTask. On completion it sets the bar to 100 and replaces the message with a summary
 * of the restored file, and any other state leaves the dialog unchanged.
 */
package com.service.common.drive;

import lib.common.util.StringUtils;

import com.google.api.client.googleapis.media.MediaHttpDownloader;

import com.service.common.ResIdsC;
import com.service.common.file.FileExportUtils;

class MediaStatusTask implements Runnable {
    final DownloadProgressListener listener;
    final MediaHttpDownloader downloader;

    MediaStatusTask(DownloadProgressListener listener, MediaHttpDownloader downloader) {
        this.listener = listener;
        this.downloader = downloader;
    }

    @Override
    public void run() {
        switch (downloader.getDownloadState()) {
            case MEDIA_IN_PROGRESS:
                listener.owner.activity.runOnUiThread(new ProgressUpdateTask(this));
                break;
            case MEDIA_COMPLETE:
                final StringBuilder builder = new StringBuilder(listener.owner.context.getString(ResIdsC.drive_backup_restored_Set1));
                builder.append(listener.owner.context.getString(ResIdsC.drive_backup_restored_id_Set1));

                // The description line is left out when it equals BACKUP_LABEL; uploads in
                // DriveBackup set the description to the device brand and model.
                if (!StringUtils.areEqual(listener.file.getDescription(), DriveBackup.BACKUP_LABEL))
                    builder.append("\n   • ").append(listener.file.getDescription());

                builder.append("\n   • ").append(listener.owner.formatDate(listener.file.getModifiedTime(), false))
                        .append("\n   • ").append(FileExportUtils.formatFileSize(listener.file.getSize(), true));

                listener.owner.progressDialog.setProgress(100);
                listener.owner.progressDialog.setMessage(builder.toString());
                break;
            default:
                break;
        }
    }
}
