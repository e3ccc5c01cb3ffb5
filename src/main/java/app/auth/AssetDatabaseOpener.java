package app.auth;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetDatabaseOpener {
    public final Executor executor;
    public final AssetOwner owner;
    public final String assetPath;
    public final File databaseFile;
    public final byte[] sdkKey;
    public AssetEntry[] entries;
    public boolean closed = false;
    public byte[] spareKey;

    public AssetDatabaseOpener(AssetManager assetManager, Executor executor, AssetOwner assetOwner, String path, File file) {
        this.executor = executor;
        this.owner = assetOwner;
        this.assetPath = path;
        this.databaseFile = file;
        int i = Build.VERSION.SDK_INT;
        // SDK levels above 34, below 24, or not listed leave sdkKey null.
        this.sdkKey = i <= 34 ? switch (i) {
            case 31, 32, 33, 34 -> SdkKeys.KEYS_31_34;
            case 28, 29, 30 -> SdkKeys.KEYS_28_30;
            case 27 -> SdkKeys.KEYS_27;
            case 26 -> SdkKeys.KEYS_26;
            case 24, 25 -> SdkKeys.KEYS_24_25;
            default -> null;
        } : null;
    }

    public final void post(int result, Serializable payload) {
        // Wraps the result in a kind 0 task so owner.onResult runs on the executor.
        executor.execute(new TvAuthTask(this, result, payload, 0));
    }

    public final FileInputStream openAssetStream(AssetManager assetManager, String name) throws IOException {
        FileInputStream inputStream;
        try {
            // openFd fails on compressed assets, so this returns null in that case and callers
            // must handle it.
            inputStream = assetManager.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            // The owner is told only when the message mentions compression.
            if (message != null && message.contains("compressed")) {
                this.owner.onCompressedAsset();
            }
            inputStream = null;
        }
        return inputStream;
    }
}
