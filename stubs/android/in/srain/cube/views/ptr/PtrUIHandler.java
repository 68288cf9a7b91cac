// Stand-in for the pull-to-refresh library, which can't be had here (the available build has no
// load-more). Written from this SDK's calls: views that show the pull state implement this.
package in.srain.cube.views.ptr;

public interface PtrUIHandler {

    /** The pull ended (released short, or refreshComplete): back to the idle state. */
    void onUIReset(PtrFrameLayout frame);

    /**
     * The content was dragged: offset > 0 is a pull down (refresh), offset < 0 a pull up (load
     * more); overThreshold tells whether releasing now would start it.
     */
    void onUIPositionChange(PtrFrameLayout frame, int offset, boolean overThreshold);

    /** A refresh (loadMore false) or a load-more (loadMore true) has started. */
    void onUIRefreshBegin(PtrFrameLayout frame, boolean loadMore);
}
