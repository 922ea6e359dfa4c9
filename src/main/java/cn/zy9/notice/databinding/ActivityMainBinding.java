/*
 * Wraps the activity_main layout so callers get typed references to its root FrameLayout and its
 * WebView. inflate builds the view tree, attaches it to the parent if asked, and passes the root
 * to bind. bind casts the root and looks up the WebView, and is the only caller of the private
 * constructor.
 */
package cn.zy9.notice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.zy9.notice.R;

public final class ActivityMainBinding implements ViewBinding {

    private final FrameLayout rootView;

    public final FrameLayout rootLayout;

    public final WebView webView;

    private ActivityMainBinding(FrameLayout rootView, FrameLayout rootLayout, WebView webView) {
        this.rootView = rootView;
        this.rootLayout = rootLayout;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attachment is left to the addView call below, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // The root itself is the FrameLayout, so rootView and rootLayout become the same object.
        FrameLayout rootLayout = (FrameLayout) rootView;

        int id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        // A layout without the webView id fails here, and the message carries the resource name
        // looked up from that id.
        if (webView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        return new ActivityMainBinding(rootLayout, rootLayout, webView);
    }
}
