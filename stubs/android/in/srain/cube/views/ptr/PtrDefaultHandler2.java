// Stand-in for the pull-to-refresh library, which can't be had here (the available build has no
// load-more). Written from this SDK's calls: the callback PtrFrameLayout calls when a pull starts.
package in.srain.cube.views.ptr;

import android.view.View;

public abstract class PtrDefaultHandler2 {

    public abstract void onRefreshBegin(PtrFrameLayout frame);

    public abstract void onLoadMoreBegin(PtrFrameLayout frame);

    /** A pull down may start only while the content is at its top. */
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return content == null || !content.canScrollVertically(-1);
    }

    /** A pull up may start only while the content is at its end. */
    public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
        return content == null || !content.canScrollVertically(1);
    }
}
