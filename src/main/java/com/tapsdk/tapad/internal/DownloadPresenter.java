/*
 * Downloads the promoted app's APK on one background thread and keeps state, progress, pause flag
 * and current ad in volatile fields. Callbacks raised on the download thread are posted to the
 * main looper. Callers drive it with perform(Action): StartDownloadAction and InstallAction both
 * call startDownload, ResumeDownloadAction toggles pause, and OpenInstalledAction starts the
 * installer. A package-added receiver registered in the constructor marks the app installed when
 * the package matches the current ad, and release unregisters it.
 */
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 下载并安装广告推广的 App：在后台线程下载 APK，回调在主线程
 */
public class DownloadPresenter {

    private static final int TIMEOUT_MS = 10000;

    /**
     * STARTED covers both running and paused downloads; the paused flag tells them apart.
     */
    public enum DownloadState {
        DEFAULT, STARTED, ERROR, COMPLETE
    }

    public interface DownloadStateCallback {
        void onInstallStateCheck();

        void onProgressUpdate(int progress);

        void onPause();

        void onDownloadStart();

        void onDownloadComplete();

        void onDownloadError();
    }

    /**
     * Command run by perform. The nested action classes can call the presenter's private methods
     * because they are member classes.
     */
    public interface Action {
        void run(DownloadPresenter presenter);
    }

    /**
     * 从头下载 APK
     */
    public static class StartDownloadAction implements Action {
        private final AdInfo info;

        public StartDownloadAction(AdInfo info) {
            this.info = info;
        }

        @Override
        public void run(DownloadPresenter presenter) {
            presenter.startDownload(info);
        }
    }

    /**
     * 安装：先下载 APK，下载完成后打开安装
     */
    public static class InstallAction extends StartDownloadAction {
        public InstallAction(AdInfo info) {
            super(info);
        }
    }

    /**
     * 下载中点击：暂停正在进行的下载，或继续已暂停的下载
     */
    public static class ResumeDownloadAction implements Action {
        @Override
        public void run(DownloadPresenter presenter) {
            presenter.pauseOrResume();
        }
    }

    /**
     * 打开下载好的 APK 进行安装
     */
    public static class OpenInstalledAction implements Action {
        private final AdInfo info;

        public OpenInstalledAction(AdInfo info) {
            this.info = info;
        }

        @Override
        public void run(DownloadPresenter presenter) {
            File file = ApkFileLocator.getApkFile(presenter.context, info);
            // Android 7 起不能把 file:// 链接交给安装器，改由 ApkFileProvider 给出 content:// 链接
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? ApkFileProvider.getUri(presenter.context, file) : Uri.fromFile(file),
                            ApkFileLocator.APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // presenter.context is the application context, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start an activity from it. The read-grant flag lets the installer open the content
            // URI.
            presenter.context.startActivity(intent);
        }
    }

    private final Context context;
    private final DownloadStateCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 单个后台线程，空闲一秒即退出：用完丢弃的 presenter 不会留下线程
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Written on the download thread and read from callers' threads by the getters and
     * pauseOrResume, hence volatile.
     */
    private volatile DownloadState state = DownloadState.DEFAULT;
    private volatile int progress;
    private volatile boolean paused;
    private volatile boolean installed;
    /**
     * Ad of the latest startDownload. The install receiver compares its package name, so installs
     * are ignored while it is null before the first download.
     */
    private volatile AdInfo info;
    private final BroadcastReceiver receiver;

    public DownloadPresenter(Context context, DownloadStateCallback callback) {
        // The application context is kept, so the presenter holds no Activity, and the receiver is
        // registered on it.
        this.context = context.getApplicationContext();
        this.callback = callback;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AdInfo current = info;
                Uri data = intent.getData();
                // An ACTION_PACKAGE_ADDED intent carries a package: URI whose scheme-specific part
                // is the package name, e.g. package:com.example.game gives com.example.game.
                if (current != null && data != null && current.appInfo.packageName.equals(data.getSchemeSpecificPart())) {
                    installed = true;
                    // Runs on the main thread, since registerReceiver was given no handler.
                    DownloadPresenter.this.callback.onInstallStateCheck();
                }
            }
        };
        this.context.registerReceiver(receiver, filter);
    }

    public DownloadState getDownloadState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * Runs the action on the caller's thread, so startDownload calls onDownloadStart directly
     * there before the background task is queued.
     */
    public void perform(Action action) {
        action.run(this);
    }

    /**
     * 广告销毁时调用：不再监听 App 的安装
     */
    public void release() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is no longer
        // registered, so this is called once per presenter.
        context.unregisterReceiver(receiver);
    }

    /**
     * Sets STARTED and resets progress and pause before queuing; resume=false makes download()
     * truncate any old .part file.
     */
    private void startDownload(AdInfo info) {
        this.info = info;
        state = DownloadState.STARTED;
        progress = 0;
        paused = false;
        callback.onDownloadStart();
        submitDownload(info, false);
    }

    /**
     * Does nothing unless the state is STARTED. Pausing only sets the flag; the running task sees
     * it after its next buffer write and returns. Resuming queues a new task with resume=true, and
     * the single-thread executor runs it after the paused task ends.
     */
    private void pauseOrResume() {
        if (state != DownloadState.STARTED || info == null) {
            return;
        }
        if (paused) {
            paused = false;
            submitDownload(info, true);
        } else {
            paused = true;
        }
    }

    private void submitDownload(final AdInfo info, final boolean resume) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(info, resume);
            }
        });
    }

    /**
     * Streams the response into <apk>.part, then renames it to the final file. On resume, the
     * existing .part length becomes the Range start. A 200 reply means the whole file is coming,
     * so done resets to 0 and the file is rewritten; a 206 reply is appended. Any other status, or
     * any IOException, sets ERROR and posts onDownloadError.
     */
    private void download(AdInfo info, boolean resume) {
        File file = ApkFileLocator.getApkFile(context, info);
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // If the directory cannot be made, the FileOutputStream below throws
            // FileNotFoundException, an IOException, and the download ends in ERROR.
            file.getParentFile().mkdirs();
            long done = resume ? part.length() : 0;
            connection = (HttpURLConnection) new URL(info.appInfo.downloadUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            long length = connection.getContentLengthLong();
            // Counts bytes already on disk plus this body, e.g. 40000 resumed + 60000 sent =
            // 100000. It is -1 when no length is given, which suppresses progress updates until
            // the final 100.
            long total = length > 0 ? done + length : -1;
            // The stream appends only when resuming with a 206 reply; otherwise the .part file is
            // truncated.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part, done > 0)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Posts only when the integer percent changes, e.g. at 50000 of 100000 bytes
                    // it posts 50 once, not once for every 8 KB buffer.
                    if (total > 0 && done * 100 / total != progress) {
                        progress = (int) (done * 100 / total);
                        postProgress(progress);
                    }
                    // Checked after each write, so the bytes read so far are already in .part and
                    // a later resume starts from part.length(). Returning skips the rename and
                    // leaves the state at STARTED.
                    if (paused) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPause();
                            }
                        });
                        return;
                    }
                }
            }
            // Removes any earlier copy of the APK before the .part file takes its name; a failed
            // rename ends in ERROR.
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException("cannot move " + part);
            }
            // Gives a final 100 when the length was unknown or the last posted percent was lower.
            if (progress != 100) {
                progress = 100;
                postProgress(100);
            }
            state = DownloadState.COMPLETE;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onDownloadComplete();
                }
            });
        } catch (IOException e) {
            // The partial .part file stays on disk. ERROR makes pauseOrResume ignore clicks until
            // a new startDownload.
            state = DownloadState.ERROR;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onDownloadError();
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The value is captured as a final parameter, so the posted runnable reports the percent at
     * posting time, not the field's later value.
     */
    private void postProgress(final int value) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onProgressUpdate(value);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
