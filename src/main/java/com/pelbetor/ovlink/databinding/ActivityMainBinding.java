/*
 * Wraps the main layout and keeps typed references to its four required child views. The inflate
 * overloads load the layout, optionally attach it to a parent, and pass the root to bind. bind
 * looks up each child in a fixed order and throws on the first one that is missing, so a returned
 * instance always has every field set.
 */
package com.pelbetor.ovlink.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelbetor.ovlink.AspectRatioSurfaceView;
import com.pelbetor.ovlink.OsdView;
import com.pelbetor.ovlink.R;

public final class ActivityMainBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final OsdView osd;
    public final TextView settingsBtn;
    public final TextView stats;
    public final AspectRatioSurfaceView surface;

    private ActivityMainBinding(FrameLayout rootView, OsdView osd, TextView settingsBtn, TextView stats, AspectRatioSurfaceView surface) {
        this.rootView = rootView;
        this.osd = osd;
        this.settingsBtn = settingsBtn;
        this.stats = stats;
        this.surface = surface;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false even when attaching is requested, so the call returns
        // the layout root rather than the parent, which is what bind needs.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // viewId is reassigned before each lookup so that, on failure, it still holds the ID of
        // the first view that was not found.
        int viewId = R.id.osd;
        OsdView osd = (OsdView) ViewBindings.findChildViewById(rootView, viewId);
        if (osd != null) {
            viewId = R.id.settingsBtn;
            TextView settingsBtn = (TextView) ViewBindings.findChildViewById(rootView, viewId);
            if (settingsBtn != null) {
                viewId = R.id.stats;
                TextView stats = (TextView) ViewBindings.findChildViewById(rootView, viewId);
                if (stats != null) {
                    viewId = R.id.surface;
                    AspectRatioSurfaceView surface = (AspectRatioSurfaceView) ViewBindings.findChildViewById(rootView, viewId);
                    if (surface != null) {
                        // The cast assumes the layout root is a FrameLayout; any other root type
                        // throws ClassCastException.
                        return new ActivityMainBinding((FrameLayout) rootView, osd, settingsBtn, stats, surface);
                    }
                }
            }
        }
        // Reached only when a lookup returned null, and the message names that view's resource.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
    }
}
