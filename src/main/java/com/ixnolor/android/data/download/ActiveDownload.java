/*
 * Runs one unit's download as a state machine held in an AtomicInteger: the first subscription
 * moves it from new to running, and cancel, pause, failure or completion each leave running
 * through compareAndSet, so only the first of them takes effect and decides how the stream ends.
 * The HTTP request runs on OkHttp's callback threads, resumes with a Range header from the partial
 * file's length, and a lost connection brings a new request up to three times. A finished package
 * is unzipped and the folder replaces the file, so a completed unit's path is a directory.
 */
package com.ixnolor.android.data.download;

import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.util.FileUtils;
import com.ixnolor.android.util.download.DownloadCancelledException;
import com.ixnolor.android.util.download.HttpDownloadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Emitter;
import rx.Observable;
import rx.observables.ConnectableObservable;

/**
 * Downloads one unit's content package from the unit's URL into the unit's file, going on from the
 * bytes already there, then unpacks it into a folder at the same path; a unit without downloadable
 * content completes at once. It starts when getObservable() is subscribed; getProgressObservable()
 * shows the same progress to others.
 */
public class ActiveDownload {

    // State codes (getState().getCode()); ContentDownloader drops 0, 20, 60, 61, 70 and 71.
    private static final int STATE_NEW = 0;
    private static final int STATE_RUNNING = 10;
    private static final int STATE_CANCELLED = 20;
    private static final int STATE_COMPLETE = 60;
    private static final int STATE_PAUSED = 61;
    // Failed, to be tried again from the start: the server refused the range of the partial file.
    private static final int STATE_FAILED = 70;
    // Failed for good: any other HTTP error, no usable URL, a package that does not unpack, or no
    // connection after the retries.
    private static final int STATE_FAILED_FATAL = 71;

    // Progress codes (ActiveDownloadProgress.getState()).
    private static final int PROGRESS_STARTED = 10;
    private static final int PROGRESS_CONNECTED = 40;
    private static final int PROGRESS_RECEIVING = 50;
    private static final int PROGRESS_COMPLETE = 60;
    private static final int PROGRESS_PAUSED = 61;
    public static final int PROGRESS_CANCELLED = 80;

    // A lost connection is taken up again from the bytes written, this many times.
    private static final int MAX_RETRIES = 3;

    /**
     * One client shared by every download; each request is enqueued on it and answered on its
     * dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Integer unitId;
    private final Integer courseId;
    private final String url;
    private final Boolean downloadable;
    private final String filePath;
    private final AtomicInteger state = new AtomicInteger(STATE_NEW);
    private final ConnectableObservable<ActiveDownloadProgress> progressObservable;
    /**
     * Written from OkHttp callback threads during retries and read by getState on others, hence
     * volatile.
     */
    private volatile int retryCount;
    private volatile boolean active;
    private volatile boolean paused;
    private volatile boolean sizeSent;
    /**
     * Null until the response arrives, and when the server gives no content length; percent then
     * stays 0.
     */
    private volatile Long fileSize;
    private volatile Call call;
    private volatile ActiveDownloadProgress currentProgress = new ActiveDownloadProgress(STATE_NEW, 0, null);

    public ActiveDownload(UnitDownloadStatus status, String filePath) {
        this.unitId = status.getUnitId();
        this.courseId = status.getCourseId();
        this.url = status.getUrl();
        this.downloadable = status.isDownloadable();
        this.filePath = filePath;
        // replay(1) keeps the latest progress for late subscribers and BUFFER holds events a slow
        // subscriber has not taken yet; start runs only once the connectable is connected.
        this.progressObservable = Observable.create(this::start, Emitter.BackpressureMode.BUFFER).replay(1);
    }

    public Observable<ActiveDownloadProgress> getObservable() {
        // autoConnect connects on the first subscription, which is what starts the request;
        // getProgressObservable alone starts nothing.
        return progressObservable.autoConnect();
    }

    public ConnectableObservable<ActiveDownloadProgress> getProgressObservable() {
        return progressObservable;
    }

    public ActiveDownloadProgress getCurrentProgress() {
        return currentProgress;
    }

    public State getState() {
        return new State(state.get(), retryCount);
    }

    public Integer getUnitId() {
        return unitId;
    }

    public Integer getCourseId() {
        return courseId;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public boolean isSizeSent() {
        return sizeSent;
    }

    public void setSizeSent(boolean sizeSent) {
        this.sizeSent = sizeSent;
    }

    // An active download is one the user waits for: it goes on while downloads are paused.
    public void setActive(boolean active) {
        this.active = active;
    }

    // A running download that is not active stops, keeping its file to go on from later.
    public void setPaused(boolean paused) {
        this.paused = paused;
        // Only the pause itself is checked here; a download made inactive later while paused is
        // stopped by the check in the read loop.
        if (paused && !active) stop(STATE_PAUSED);
    }

    public void cancel() {
        // A download not yet started is marked cancelled directly, so its start later ends at once
        // with the cancelled error; otherwise only a running one is stopped.
        if (!state.compareAndSet(STATE_NEW, STATE_CANCELLED)) stop(STATE_CANCELLED);
    }

    private void stop(int code) {
        // A download that already completed, failed or stopped keeps its code.
        if (!state.compareAndSet(STATE_RUNNING, code)) return;
        Call current = call;
        // Cancelling the call makes OkHttp fail the request or the body read with an IOException,
        // which reaches finishStopped through onConnectionLost.
        if (current != null) current.cancel();
    }

    private void start(Emitter<ActiveDownloadProgress> emitter) {
        // If cancel came first, the state is already past new and the subscriber gets the
        // cancelled error at once.
        if (!state.compareAndSet(STATE_NEW, STATE_RUNNING)) {
            finishStopped(emitter);
            return;
        }
        emit(emitter, PROGRESS_STARTED, 0, null);
        // A unit without downloadable content has no package: there is nothing to fetch.
        if (!Boolean.TRUE.equals(downloadable)) {
            state.set(STATE_COMPLETE);
            emit(emitter, PROGRESS_COMPLETE, 100, null);
            emitter.onCompleted();
            return;
        }
        File file = new File(filePath);
        // A refresh replaces the content unpacked before.
        if (file.isDirectory()) FileUtils.deleteRecursively(file);
        file.getParentFile().mkdirs();
        request(emitter);
    }

    private void request(Emitter<ActiveDownloadProgress> emitter) {
        File file = new File(filePath);
        // A partial file from an earlier pause or lost connection sets where the request resumes:
        // 4000 bytes on disk send "Range: bytes=4000-".
        long existing = file.isFile() ? file.length() : 0;
        // HttpUrl.parse gives null for text that is not an http or https URL, which fails for good
        // rather than being retried.
        HttpUrl address = url == null ? null : HttpUrl.parse(url);
        if (address == null) {
            fail(emitter, new IOException("No download URL: " + url), STATE_FAILED_FATAL);
            return;
        }
        Request.Builder request = new Request.Builder().url(address);
        if (existing > 0) request.header("Range", "bytes=" + existing + "-");
        call = client.newCall(request.build());
        // stop may have run after the running check but before call was assigned, cancelling
        // nothing; cancelling here makes the enqueued call fail straight away and end through
        // finishStopped.
        if (state.get() != STATE_RUNNING) call.cancel();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                onConnectionLost(emitter, error);
            }

            @Override
            public void onResponse(Call call, Response response) {
                receive(emitter, response, existing);
            }
        });
    }

    private void receive(Emitter<ActiveDownloadProgress> emitter, Response response, long existing) {
        File file = new File(filePath);
        try {
            if (!response.isSuccessful()) {
                fail(emitter, new HttpDownloadException(response),
                        response.code() == 416 ? STATE_FAILED : STATE_FAILED_FATAL);
                return;
            }
            save(emitter, response, file, existing);
        } catch (IOException e) {
            onConnectionLost(emitter, e);
            return;
        } finally {
            // Closing in finally frees the connection on every path, including the returns above,
            // before unpacking starts.
            response.close();
        }

        // save returns early when stopped, so a paused or cancelled download ends here with its
        // partial file left for a later Range request.
        if (finishStopped(emitter)) return;
        try {
            unpack(file);
        } catch (IOException e) {
            fail(emitter, e, STATE_FAILED_FATAL);
            return;
        }
        // A cancel that arrives during unpacking still wins here over completion.
        if (!state.compareAndSet(STATE_RUNNING, STATE_COMPLETE)) {
            finishStopped(emitter);
            return;
        }
        emit(emitter, PROGRESS_COMPLETE, 100, null);
        emitter.onCompleted();
    }

    // A 206 answer goes on after the bytes on disk; a 200 answer holds the whole package.
    private void save(Emitter<ActiveDownloadProgress> emitter, Response response, File file, long existing) throws IOException {
        boolean append = response.code() == 206;
        // A 200 restarts at zero and overwrites the file, since append is false.
        long done = append ? existing : 0;
        long length = response.body().contentLength();
        // Example: 4000 bytes on disk and a 206 with 6000 bytes to come give fileSize 10000 and a
        // first percent of 40; a length of -1 means unknown and leaves fileSize null.
        fileSize = length < 0 ? null : done + length;
        emit(emitter, PROGRESS_CONNECTED, percent(done), response.request().url().toString());

        try (InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked on every buffer, so a pause or a cleared active flag stops the download
                // within one 8 KB read.
                if (paused && !active) stop(STATE_PAUSED);
                // Returning leaves the bytes written so far in the file; receive then sees the
                // stop code.
                if (state.get() != STATE_RUNNING) return;
                out.write(buffer, 0, read);
                done += read;
                int percent = percent(done);
                // Only a changed whole percent is emitted, so a large file yields at most about a
                // hundred receiving events, not one per buffer.
                if (percent != currentProgress.getPercent()) emit(emitter, PROGRESS_RECEIVING, percent, null);
            }
        }
    }

    private int percent(long done) {
        Long size = fileSize;
        // Multiplying in long before dividing keeps precision: 2500 of 10000 bytes gives 25; an
        // unknown or zero size gives 0.
        return size == null || size == 0 ? 0 : (int) (done * 100 / size);
    }

    // The package's entries go to a folder beside it, which then takes the package's place.
    private void unpack(File file) throws IOException {
        File folder = new File(filePath + ".unpacking");
        FileUtils.deleteRecursively(folder);
        // The trailing separator keeps a sibling such as "x.unpacking2" from passing the prefix
        // check below.
        String root = folder.getCanonicalPath() + File.separator;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                // An entry name like "../a" resolves outside the folder and aborts the unpack as a
                // fatal failure.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new ZipException("Entry outside the unit folder: " + entry.getName());
                }
                entries++;
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        // A file that yields no entries, such as one that is not a zip, counts as a failed
        // package.
        if (entries == 0) throw new ZipException("Not a zip package: " + file);
        // The package file must go before the folder can take its path; afterwards filePath names
        // a folder.
        if (!file.delete() || !folder.renameTo(file)) {
            throw new IOException("Could not put the unpacked package at " + file);
        }
    }

    private void onConnectionLost(Emitter<ActiveDownloadProgress> emitter, IOException error) {
        if (finishStopped(emitter)) return;
        // With MAX_RETRIES at 3 a download makes at most four requests, and each retry resumes
        // from the bytes then on disk.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            request(emitter);
            return;
        }
        fail(emitter, error, STATE_FAILED_FATAL);
    }

    private void fail(Emitter<ActiveDownloadProgress> emitter, Throwable error, int code) {
        // If a stop won the race, its pause or cancel is reported instead of the error.
        if (state.compareAndSet(STATE_RUNNING, code)) {
            emitter.onError(error);
        } else {
            finishStopped(emitter);
        }
    }

    // A cancelled download ends with an error, a paused one completes.
    private boolean finishStopped(Emitter<ActiveDownloadProgress> emitter) {
        // A true result means the emitter has been terminated and the caller must stop; false
        // leaves the download running.
        int code = state.get();
        if (code == STATE_CANCELLED) {
            emit(emitter, PROGRESS_CANCELLED, currentProgress.getPercent(), null);
            emitter.onError(new DownloadCancelledException());
            return true;
        }
        if (code == STATE_PAUSED) {
            emit(emitter, PROGRESS_PAUSED, currentProgress.getPercent(), null);
            emitter.onCompleted();
            return true;
        }
        return false;
    }

    private void emit(Emitter<ActiveDownloadProgress> emitter, int progressState, int percent, String url) {
        // currentProgress is set before onNext, so getCurrentProgress and the next percent
        // comparison see the value just sent.
        currentProgress = new ActiveDownloadProgress(progressState, percent, url);
        emitter.onNext(currentProgress);
    }

    public static class State {

        private final int code;
        private final Integer retryCount;

        State(int code, Integer retryCount) {
            this.code = code;
            this.retryCount = retryCount;
        }

        public int getCode() {
            return code;
        }

        public Integer getRetryCount() {
            return retryCount;
        }
    }

    public static class ActiveDownloadProgress {

        private final int state;
        private final int percent;
        private final String url;

        ActiveDownloadProgress(int state, int percent, String url) {
            this.state = state;
            this.percent = percent;
            this.url = url;
        }

        public int getState() {
            return state;
        }

        public Integer getProgress() {
            return percent;
        }

        public int getPercent() {
            return percent;
        }

        // The address the package came from; only the connected progress (40) carries it.
        public String getUrl() {
            return url;
        }
    }
}
