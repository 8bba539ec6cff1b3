// Stand-in for the AliPlayer SDK's display view (a renderer, not served by any registry). It holds
// one TextureView filling it and reports through its OnViewStatusListener. Each time that child is
// attached it is given a new SurfaceTexture, as the renderer would, since no surface comes to a
// TextureView without hardware drawing; the surface goes when the child is detached.
package com.aliyun.player.videoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

public class AliDisplayView extends FrameLayout {
    public enum DisplayViewType {
        TextureView
    }

    public interface OnViewStatusListener {
        void onViewCreated(DisplayViewType type);

        void onSurfaceCreated();

        void onSurfaceSizeChanged();

        void onSurfaceDestroy();
    }

    private OnViewStatusListener mListener;
    private TextureView mTextureView;
    private boolean mViewCreatedReported;
    private boolean mSurfaceReuse;

    public AliDisplayView(Context context) {
        super(context);
    }

    public void setPreferDisplayView(DisplayViewType type) {
        if (mTextureView != null) {
            return;
        }
        mTextureView = new TextureView(getContext());
        mTextureView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!mViewCreatedReported && mListener != null) {
                    mViewCreatedReported = true;
                    mListener.onViewCreated(type);
                }
                mTextureView.setSurfaceTexture(new SurfaceTexture(false));
                if (mListener != null) {
                    mListener.onSurfaceCreated();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (mListener != null) {
                    mListener.onSurfaceDestroy();
                }
            }
        });
        mTextureView.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) -> {
            boolean hadSize = oldRight > oldLeft && oldBottom > oldTop;
            boolean resized = right - left != oldRight - oldLeft
                    || bottom - top != oldBottom - oldTop;
            if (hadSize && resized && mListener != null) {
                mListener.onSurfaceSizeChanged();
            }
        });
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public void setSurfaceReuse(boolean surfaceReuse) {
        mSurfaceReuse = surfaceReuse;
    }

    public void setOnViewStatusListener(OnViewStatusListener listener) {
        mListener = listener;
    }
}
