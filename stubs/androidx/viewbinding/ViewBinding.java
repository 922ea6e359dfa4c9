// 替身：androidx.viewbinding:viewbinding 的 ViewBinding，只在 Google 的 Maven 仓库发布，这里的仓库取不到。
package androidx.viewbinding;

import android.view.View;

/** 视图绑定：给出布局的根视图。 */
public interface ViewBinding {
    View getRoot();
}
