// Stand-in for the pull-to-refresh library, which can't be had here (the available build has no
// load-more). Written from this SDK's calls: a plain header showing the refresh state as text.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class PtrClassicDefaultHeader extends TextView implements PtrUIHandler {

    public PtrClassicDefaultHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setMinHeight(PtrFrameLayout.dp(context, PtrFrameLayout.THRESHOLD_DP));
        setText("下拉刷新");
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        setText("下拉刷新");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, int offset, boolean overThreshold) {
        if (offset > 0) {
            setText(overThreshold ? "释放刷新" : "下拉刷新");
        }
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame, boolean loadMore) {
        if (!loadMore) {
            setText("正在刷新...");
        }
    }
}
