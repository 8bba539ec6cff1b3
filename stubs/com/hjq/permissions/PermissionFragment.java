// Stand-in for the XXPermissions library's fragment (not served by any registry): a plain
// fragment; requestPermissions is Android's own.
package com.hjq.permissions;

import android.app.Fragment;

public final class PermissionFragment extends Fragment {
}
