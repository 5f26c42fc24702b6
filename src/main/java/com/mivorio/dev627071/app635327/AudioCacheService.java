/*
 * Keeps an in-memory audio cache map and exposes it through the CacheLoader methods, each
 * forwarding to the map or returning an empty default once the map is gone. Saving, loading and
 * downloading are handed to three helper services started with startService, whose result
 * broadcasts come back to three inner receivers that update the map and rebroadcast under this
 * service's own action names. The fields savingFileName, loadingFileName, loadedFileName and
 * pendingFileName are shared by the public methods and the receivers. switchCache relies on them
 * to save the current file first and load the requested one only after the saver replies.
 * Receivers are registered in onCreate and unregistered in onDestroy, which then asks for a final
 * save of the loaded file.
 */
package com.mivorio.dev627071.app635327;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev627071.app635327.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by delegation to the cache field; because that field is nulled in
 * onDestroy, every delegate checks it and falls back to NONE, false, an empty string or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Replaced by a new object whenever the loader reports LOADED, and set to null in onDestroy;
     * any code holding the old reference works on a map the service no longer uses.
     */
    private CacheLoader cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler mainHandler = new Handler();
    /**
     * Outside listener kept here rather than handed to the map, because the map's own listener is
     * the wrapper that broadcasts first and then calls this one.
     */
    private StatusListener listener;
    private boolean saving;
    /**
     * Name of the save in flight: saveCache uses it to refuse a second save of the same file, and
     * the saver receiver only acts on replies carrying this name.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Name of the load in flight, used the same way by loadCache and the loader receiver.
     */
    private String loadingFileName;
    /**
     * Set only when a LOADED reply matches loadingFileName; switchCache treats empty as nothing
     * loaded, and onDestroy's save is skipped while it stays empty.
     */
    private String loadedFileName = "";
    /**
     * Target of a switch that is waiting for the current file's save to be answered; the saver
     * receiver loads it on SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";

    /**
     * All three receivers in onCreate are registered through this helper so the API-level choice
     * is made in one place.
     */
    static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the flag keeps broadcasts from other apps from reaching the receiver.
        // Older releases have no such overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * The whole map travels to AudioCacheSaver as a parcelable extra, so the field must hold an
     * AudioCacheMap for the cast to succeed. Null or empty names, a null map and a name equal to
     * savingFileName are ignored. For example, two quick saves of "a.dat" start the saver once,
     * until a reply for "a.dat" clears savingFileName.
     */
    private void saveCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev627071.app635327.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev627071.app635327.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message; used for saver and loader errors and
     * for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627071.app635327.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum constant name, so receivers must compare strings, e.g.
     * "READY".
     */
    final void broadcastStatus(String fileName, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627071.app635327.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev627071.app635327.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Unlike the status and error broadcasts, the name goes under the FILENAME key, not FILE.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627071.app635327.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Only starts AudioCacheLoader; loadedFileName and the map change later, when the LOADED reply
     * arrives. Clearing a matching pendingFileName stops a later save reply from starting the same
     * load a second time.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev627071.app635327.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Bound clients receive a ServiceBinder wrapping this instance, which lets them reach
     * switchCache, download and the other public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already creates a map; this check only matters if the field holds
        // null or the shared EMPTY instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        // Each status change in the map is rebroadcast, then passed to the outside listener if one
        // is set. The same wrapper is installed again when a loaded map replaces this one.
        cache.setListener(new StatusListener() {

            @Override
            public final void onStatusChanged(String fileName, CacheState state) {
                broadcastStatus(fileName, state);
                if (null != listener) {
                    listener.onStatusChanged(fileName, state);
                }
            }
        });
        // The null guards keep each receiver from being registered twice.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev627071.app635327.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev627071.app635327.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev627071.app635327.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(this, downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev627071.app635327.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev627071.app635327.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(this, saverReceiver, filter);
                // Clearing the tracked save at registration keeps a stale name from making
                // saveCache skip a new save.
                saving = false;
                savingFileName = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev627071.app635327.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev627071.app635327.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(this, loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are removed first, and the save and load tracking is cleared before saveCache
     * runs, so the duplicate-name guard cannot skip the final save. saveCache must run before the
     * map is nulled, because it does nothing when cache is null. Its reply is never received,
     * since the saver receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener((StatusListener) null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing here, and unknown actions
     * fall through. START_NOT_STICKY means the system does not recreate the service after killing
     * it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev627071.app635327.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev627071.app635327.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                // SAVE_CACHE and LOAD_CACHE share this default file name when the extra is missing
                // or empty.
                fileName = "com.mivorio.dev627071.app635327_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev627071.app635327.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.mivorio.dev627071.app635327_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev627071.app635327.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE or AUTOPLAY extras default to false; the boolean result of
            // download is dropped here, and replies arrive as broadcasts.
            download(intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev627071.app635327.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", false));
        } else if (action.equals("com.mivorio.dev627071.app635327.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for clients that bind again later.
        return true;
    }

    @Override
    public final void setStatus(String filename, CacheState state) {
        if (cache != null) {
            cache.setStatus(filename, state);
        }
    }

    @Override
    public final void setPriority(String filename, int priority) {
        if (cache != null) {
            cache.setPriority(filename, priority);
        }
    }

    @Override
    public final void setStatusWithPriority(String filename, int priority, CacheState state) {
        if (cache != null) {
            cache.setStatusWithPriority(filename, priority, state);
        }
    }

    @Override
    public final void setDownloaded(String filename, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(filename, downloaded);
        }
    }

    @Override
    public final void setPath(String filename, String path) {
        if (cache != null) {
            cache.setPath(filename, path);
        }
    }

    /**
     * Replaces any earlier outside listener; passing null stops forwarding but keeps the
     * broadcasts.
     */
    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final CacheState getStatus(String filename) {
        return (cache != null) ? cache.getStatus(filename) : CacheItem.CacheState.NONE;
    }

    @Override
    public final CacheItem getItem(String filename) {
        return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final String getPath(String filename) {
        return (cache != null) ? cache.getPath(filename) : "";
    }

    @Override
    public final String createPath(String filename) {
        return (cache != null) ? cache.createPath(filename) : "";
    }

    @Override
    public final boolean contains(String filename) {
        return (cache != null) ? cache.contains(filename) : false;
    }

    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final String getFileName(String filename) {
        return (cache != null) ? cache.getFileName(filename) : "";
    }

    @Override
    public final boolean isCached(String filename) {
        return (cache != null) ? cache.isCached(filename) : false;
    }

    /**
     * Three cases. With nothing loaded, the file is loaded directly. With "a.dat" loaded,
     * switchCache("b.dat") stores "b.dat" as pending and saves "a.dat", and the saver reply then
     * loads "b.dat". With "b.dat" already loaded, any pending switch is dropped. An empty name
     * does nothing. If a save of the loaded file is already in flight, saveCache skips, and the
     * pending load starts when that earlier save is answered.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if ((null == loadedFileName) || (loadedFileName.length() == 0)) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the file is already present, marking it READY and broadcasting
     * ALREADY_IN_CACHE with the path and autoplay flag, or when a download was started. Returns
     * false for a null map, an empty URI or unwritable storage. An entry that is cached but whose
     * file is gone, or a call with overwrite set, takes the download path.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay) {
        if (cache != null && (from != null) && (from.length() > 0)) {
            if (!overwrite && cache.isCached(from)) {
                final String fromUri = from;
                final String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(from, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev627071.app635327.extra.TO_PATH", toPath);
                    intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isStorageWritable()) {
                // The status and destination path are stored before the downloader starts, because
                // FileDownloaderReceiver ignores URIs the map does not contain. The result of
                // mkdirs is not checked.
                cache.setStatus(from, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getCachePath());
                dir.mkdirs();
                String to = cache.createPath(from);
                cache.setPath(from, to);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", from);
                downloadIntent.putExtra("com.mivorio.dev627071.app635327.extra.TO_PATH", cache.getPath(from));
                // The downloader is told to accept audio and to reject HTML responses; autoplay is
                // sent along so it can be echoed back in the DOWNLOADED reply.
                downloadIntent.putExtra("com.mivorio.dev627071.app635327.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.mivorio.dev627071.app635327.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev627071.app635327.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;

    }

    /**
     * Only a download in DOWNLOADING state gets a CANCEL intent; QUEUED and all other states are
     * left alone. The outcome comes back as a downloader CANCELLED broadcast, which sets the
     * status to CANCELLED.
     */
    public final void cancelDownload(String from) {
        if ((cache != null) && (from != null) && (from.length() > 0)) {
            CacheState state = cache.getStatus(from);
            if (state == CacheState.QUEUED) {
                // queued downloads are left as they are
            } else if (state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev627071.app635327.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", from);
                startService(intent);
            }
        }
    }

    /**
     * true means the delete was accepted, not that it finished: the file is removed asynchronously
     * and the result arrives as a DELETED or ERROR broadcast. A cached entry with an empty path
     * returns true and changes nothing. When the file is already missing, the entry is marked not
     * downloaded and READY right away, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean success = false;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0) && CacheSettings.isStorageWritable() && (cache.isCached(fromUri))) {
            final String toPath = cache.getPath(fromUri);
            success = true;
            if ((toPath != null) && (toPath.length() > 0)) {
                File file = new File(toPath);
                if (file.exists()) {
                    // Runs when the delete task reports back and uses whatever map the field holds
                    // at that moment. On success the entry is marked not downloaded and READY, and
                    // DELETED is broadcast with both the URI and the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheState.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", fromUri);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.TO_PATH", toPath);
                                sendBroadcast(intent);
                            } else {
                                // The message is the formatted string resource with the path
                                // filled in; FILE carries the URI, not the path.
                                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    // The path is the task's single argument; its outcome reaches the callback
                    // above.
                    task.execute(new String[]{toPath});
                } else {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                }
            }
        }
        return success;
    }

    /**
     * Each of the three outcomes is handled only when its file name matches savingFileName. Each
     * then clears the save tracking and starts any pending load, so a switch goes ahead even if
     * the save was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    // SAVED is rebroadcast under this service's own action, keeping the same file
                    // name.
                    savedIntent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev627071.app635327.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // loadCache already clears a pendingFileName that matches; clearing it
                        // again here also covers loads that loadCache skipped, e.g. because the
                        // same name was still loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev627071.app635327.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev627071.app635327.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED from a matching load swaps in the parcelled map and records the file as loaded.
     * CANCELLED and ERROR only clear the load tracking, so the previous map and loadedFileName
     * stay in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // From here on every delegate call, save and download works on the map that
                    // came with the reply.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev627071.app635327.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map needs the broadcasting wrapper again, or status changes would no
                    // longer be rebroadcast or passed to the outside listener.
                    cache.setListener(new StatusListener() {

                        @Override
                        public final void onStatusChanged(String fileName, CacheState state) {
                            broadcastStatus(fileName, state);
                            if (null != listener) {
                                listener.onStatusChanged(fileName, state);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev627071.app635327.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev627071.app635327.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)){
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev627071.app635327.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)){
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Translates downloader broadcasts into map status changes and rebroadcasts them under this
     * service's actions. Replies for URIs the map does not contain are ignored, so an entry must
     * already exist when the downloader reports, which download() arranges before starting it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev627071.app635327.extra.TO_PATH", toPath);
                    sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev627071.app635327.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.TO_PATH");
                    // The entry is flagged downloaded as well as given the DOWNLOADED status;
                    // deleteCachedFile later clears the flag.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.mivorio.dev627071.app635327.extra.TO_PATH", toPath);
                    // The autoplay flag makes a round trip: download() puts it in the downloader
                    // intent, the downloader reply carries it back, and it defaults to false if
                    // missing.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", false);
                    downloadedIntent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            } else if ("com.mivorio.dev627071.app635327.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    // A cancel only changes the status; the status listener then broadcasts a
                    // STATUS_CHANGE, and no separate CANCELLED broadcast is sent.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev627071.app635327.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded with the URI; otherwise
                    // the generic error with an empty FILE extra is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev627071.app635327.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev627071.app635327.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev627071.app635327.extra.FILE", fromUri);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
