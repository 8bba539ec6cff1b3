/*
 * Static pass-throughs that build Android framework objects (a SurfaceTexture, an ExifInterface
 * from a file descriptor, a MediaCodec.CryptoInfo.Pattern and a PlaybackParams), write color and
 * config fields on BitmapFactory.Options, and forward calls to a PermissionFragment and a
 * DCEditText. No state is kept, so each method stands alone and callers may use them in any order.
 */
package com.alipay.sdk.m.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.PlaybackParams;
import android.view.ActionMode;

import com.hjq.permissions.PermissionFragment;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Android 框架 API 的静态转调。
 */
public final class ExternalApiModelHelper {

    // ── SurfaceTexture 构造 ──

    public static SurfaceTexture newSurfaceTexture(boolean singleBufferMode) {
        return new SurfaceTexture(singleBufferMode);
    }

    // ── ExifInterface 构造 ──

    public static ExifInterface newExifInterface(FileDescriptor fd) throws IOException {
        // Reading the Exif data from the descriptor happens in the constructor, so an IOException
        // from that read reaches the caller unchanged.
        return new ExifInterface(fd);
    }

    // ── MediaCodec.CryptoInfo.Pattern 构造 ──

    public static MediaCodec.CryptoInfo.Pattern newPattern(int blocksToEncrypt, int blocksToSkip) {
        // The argument order is encrypt count, then skip count; swapping them inverts which blocks
        // of the pattern are encrypted.
        return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
    }

    // ── PlaybackParams 构造 ──

    public static PlaybackParams newPlaybackParams() {
        return new PlaybackParams();
    }

    // ── noop ──

    public static void noop() {
    }

    // ── BitmapFactory.Options 字段 ──

    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config outConfig) {
        // The options object is used as given, so a null options argument throws
        // NullPointerException here, as it does in the other field setters.
        options.outConfig = outConfig;
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        // Sets the color space the decoder is asked to decode into; it is applied by whichever
        // BitmapFactory decode call later receives these options.
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    // ── PermissionFragment.requestPermissions ──

    public static void requestPermissions(PermissionFragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    // ── DCEditText.setCustomInsertionActionModeCallback ──

    public static void setCustomInsertionActionModeCallback(DCEditText editText,
                                                            ActionMode.Callback callback) {
        editText.setCustomInsertionActionModeCallback(callback);
    }

    // ── BitmapFactory.Options 字段 ──

    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace outColorSpace) {
        options.outColorSpace = outColorSpace;
    }
}
