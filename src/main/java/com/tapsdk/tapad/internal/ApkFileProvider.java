/*
 * Content provider that does work only in openFile and getType. openFile resolves the URI's last
 * path segment inside the app's tapad_apk directory and opens that file read-only. getUri builds
 * the matching content URI: the authority is the package name plus ".tapad.apkprovider" and the
 * path is the file name, so the installer reaches the same file ApkFileLocator names. Query and
 * insert return null, and delete and update return 0.
 */
package com.tapsdk.tapad.internal;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把下载好的 APK 交给安装器：Android 7 起 file:// 链接不能离开本应用，安装器凭授予的读取权限经 content:// 链接读取。
 * 在 AndroidManifest.xml 中声明，不导出
 */
public class ApkFileProvider extends ContentProvider {

    static Uri getUri(Context context, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".tapad.apkprovider")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getFilesDir(), ApkFileLocator.APK_DIR);
        // Only the last path segment is used, so a URI made by getUri for
        // tapad_apk/com.example.game.apk maps back to that file. A missing file surfaces as
        // FileNotFoundException from ParcelFileDescriptor.open.
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return ApkFileLocator.APK_MIME_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
