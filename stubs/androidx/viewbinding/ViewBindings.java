// 替身：androidx.viewbinding:viewbinding 的 ViewBindings，只在 Google 的 Maven 仓库发布，这里的仓库取不到。
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** 视图绑定的查找工具。 */
public final class ViewBindings {
    private ViewBindings() {
    }

    /** 在 rootView 的子视图中按 id 查找，根视图自身不算；找不到返回 null。 */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
