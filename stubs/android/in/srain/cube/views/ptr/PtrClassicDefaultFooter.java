// Stand-in for the pull-to-refresh library, which can't be had here (the available build has no
// load-more). Written from this SDK's calls: a plain footer showing the load-more state as text.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class PtrClassicDefaultFooter extends TextView implements PtrUIHandler {

    public PtrClassicDefaultFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setMinHeight(PtrFrameLayout.dp(context, PtrFrameLayout.THRESHOLD_DP));
        setText("上拉加载");
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        setText("上拉加载");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, int offset, boolean overThreshold) {
        if (offset < 0) {
            setText(overThreshold ? "释放加载" : "上拉加载");
        }
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame, boolean loadMore) {
        if (loadMore) {
            setText("正在加载...");
        }
    }
}
