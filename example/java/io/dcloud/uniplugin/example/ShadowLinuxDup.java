package io.dcloud.uniplugin.example;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;

/**
 * Robolectric leaves Os.dup unimplemented (it answers null), so a descriptor cannot be read by
 * code that duplicates it first, as ExifInterface does. This answers the descriptor itself.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxDup extends ShadowLinux {
    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) {
        return fd;
    }
}
