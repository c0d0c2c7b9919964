package com.service.common.drive;

/**
 * Sets the dialog to getProgress() times 100, truncated, so 0.457 shows 45 of 100.
 */
class ProgressUpdateTask implements Runnable {
    final MediaStatusTask task;

    ProgressUpdateTask(MediaStatusTask s) {
        this.task = s;
    }

    @Override
    public void run() {
        task.listener.owner.progressDialog.setProgress((int) (task.downloader.getProgress() * 100.0));
    }
}
