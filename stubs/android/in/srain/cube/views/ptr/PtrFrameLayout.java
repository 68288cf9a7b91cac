// Stand-in for the pull-to-refresh library, which can't be had here (the available build has no
// load-more). Written from this SDK's calls: a layout holding one content child, with a header
// above it and a footer below it. Dragging the content down by at least 60dp while it is at its
// top, then releasing, starts a refresh; dragging it up by at least 60dp at its end starts a load
// more. The header or footer stays shown until refreshComplete(). No animations: every move and
// the reset are immediate.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class PtrFrameLayout extends ViewGroup {

    public enum Mode {
        NONE, REFRESH, LOAD_MORE, BOTH
    }

    static final int THRESHOLD_DP = 60;

    private static final int IDLE = 0;
    private static final int DRAG_DOWN = 1;
    private static final int DRAG_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    private final List<PtrUIHandler> uiHandlers = new ArrayList<PtrUIHandler>();
    private final int touchSlop;
    private final int threshold;
    private PtrDefaultHandler2 ptrHandler;
    private Mode mode = Mode.REFRESH;
    private View header;
    private View footer;
    private View content;
    private int state = IDLE;
    private int offset;
    private float downY;

    /**
     * Here attrs only reaches ViewGroup. The library's PtrFrameLayout also reads its own XML
     * attributes, such as the header, content, resistance and refresh ratio, and this stub ignores
     * them all.
     */
    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The release threshold is a fixed size in this stub. The library derives it from the
        // header's height times a ratio, which is 1.2 by default.
        threshold = dp(context, THRESHOLD_DP);
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setPtrHandler(PtrDefaultHandler2 handler) {
        this.ptrHandler = handler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
        }
    }

    public void setHeaderView(View view) {
        header = replaceChild(header, view);
    }

    public void setFooterView(View view) {
        footer = replaceChild(footer, view);
    }

    /** Ends a refresh or a load more: the content goes back in place and the header/footer hide. */
    public void refreshComplete() {
        reset();
    }

    private View replaceChild(View old, View view) {
        if (old != null) {
            removeView(old);
        }
        if (view != null) {
            getContent();
            view.setVisibility(INVISIBLE);
            addView(view, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    private View getContent() {
        // The content is the first child that is neither the header nor the footer. The library
        // can instead name the content through its XML attributes.
        if (content == null || content.getParent() != this) {
            content = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != header && child != footer) {
                    content = child;
                    break;
                }
            }
        }
        return content;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled() || state == REFRESHING || state == LOADING) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (state != IDLE) {
                    reset();
                }
                downY = ev.getY();
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (state == IDLE) {
                    if (dy > touchSlop && canRefresh()) {
                        state = DRAG_DOWN;
                    } else if (dy < -touchSlop && canLoadMore()) {
                        state = DRAG_UP;
                    } else {
                        return super.dispatchTouchEvent(ev);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                // The offset follows the finger one to one. The library divides the drag distance
                // by a resistance, which is 1.7 by default.
                moveTo(state == DRAG_DOWN ? Math.max(0, (int) dy) : Math.min(0, (int) dy));
                boolean over = Math.abs(offset) >= threshold;
                for (PtrUIHandler handler : uiHandlers) {
                    handler.onUIPositionChange(this, offset, over);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == IDLE) {
                    return super.dispatchTouchEvent(ev);
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(offset) >= threshold) {
                    begin(state == DRAG_UP);
                } else {
                    reset();
                }
                return true;
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    private boolean canRefresh() {
        return ptrHandler != null && (mode == Mode.REFRESH || mode == Mode.BOTH)
                && ptrHandler.checkCanDoRefresh(this, getContent(), header);
    }

    private boolean canLoadMore() {
        return ptrHandler != null && (mode == Mode.LOAD_MORE || mode == Mode.BOTH)
                && ptrHandler.checkCanDoLoadMore(this, getContent(), footer);
    }

    private void begin(boolean loadMore) {
        state = loadMore ? LOADING : REFRESHING;
        View shown = loadMore ? footer : header;
        int hold = shown != null && shown.getMeasuredHeight() > 0 ? shown.getMeasuredHeight() : threshold;
        moveTo(loadMore ? -hold : hold);
        for (PtrUIHandler handler : uiHandlers) {
            handler.onUIRefreshBegin(this, loadMore);
        }
        if (loadMore) {
            ptrHandler.onLoadMoreBegin(this);
        } else {
            ptrHandler.onRefreshBegin(this);
        }
    }

    private void reset() {
        state = IDLE;
        moveTo(0);
        for (PtrUIHandler handler : uiHandlers) {
            handler.onUIReset(this);
        }
    }

    private void moveTo(int newOffset) {
        int delta = newOffset - offset;
        offset = newOffset;
        View[] views = {header, getContent(), footer};
        for (View view : views) {
            if (view != null) {
                view.offsetTopAndBottom(delta);
            }
        }
        if (header != null) {
            header.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        if (footer != null) {
            footer.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        View c = getContent();
        if (c != null) {
            measureChildWithMargins(c, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            width += c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            height += c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (header != null) {
            measureChildWithMargins(header, widthMeasureSpec, 0, unspecified, 0);
        }
        if (footer != null) {
            measureChildWithMargins(footer, widthMeasureSpec, 0, unspecified, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop() + offset;
        int contentBottom = top;
        View c = getContent();
        if (c != null) {
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int ct = top + lp.topMargin;
            c.layout(left + lp.leftMargin, ct, left + lp.leftMargin + c.getMeasuredWidth(),
                    ct + c.getMeasuredHeight());
            contentBottom = ct + c.getMeasuredHeight() + lp.bottomMargin;
        }
        if (header != null) {
            header.layout(left, top - header.getMeasuredHeight(), left + header.getMeasuredWidth(), top);
        }
        if (footer != null) {
            footer.layout(left, contentBottom, left + footer.getMeasuredWidth(),
                    contentBottom + footer.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
