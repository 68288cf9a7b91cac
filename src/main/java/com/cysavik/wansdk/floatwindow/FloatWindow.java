/*
 * Keeps one floating view above the app through WindowManager. The Builder collects the view,
 * size, position, move mode and listeners, and build() creates the single shared instance only
 * when none exists. The constructor adds the view at once if drawing overlays is allowed.
 * Otherwise it opens FloatPermissionActivity and adds the view on success, but only if this
 * instance is still current. A touch listener drags the window and, in slide mode, animates it to
 * the nearer side edge. Activity lifecycle callbacks hide the window when every activity has
 * stopped and show it again when one starts.
 */
package com.cysavik.wansdk.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;

/**
 * 全局悬浮窗：通过 WindowManager 把一个 View 加在应用之上。
 * The single floating window. It is built with {@link #with(Context)}, reached with
 * {@link #get()} and removed with {@link #destroy()}.
 */
public class FloatWindow {

    /**
     * 移动方式：拖动后松手滑到最近的左右边缘
     */
    private static final int MOVE_TYPE_SLIDE = 3;

    /**
     * Length of the slide to the edge, in milliseconds.
     */
    private static final long SLIDE_DURATION = 300;

    /**
     * The only instance. It is read by get(), destroy(), Builder.build() and the permission
     * callback, and it is null before build and after destroy.
     */
    private static FloatWindow sFloatWindow;

    private final Context mContext;
    private final View mView;
    private final int mMoveType;
    private final ViewStateListener mViewStateListener;
    private final PermissionListener mPermissionListener;
    private final WindowManager mWindowManager;
    /**
     * Changed in place: updatePosition writes x and y into it and hands the same object to
     * updateViewLayout, and slideToEdge reads the current x from it.
     */
    private final WindowManager.LayoutParams mLayoutParams;
    /**
     * How far, in pixels on either axis, a finger must move from its down point before the touch
     * counts as a drag rather than a tap.
     */
    private final int mTouchSlop;

    /**
     * 是否已加到 WindowManager（没有权限时要等权限申请成功）
     */
    private boolean mAdded;
    /**
     * 是否允许展示，为 false 时 show() 不起作用
     */
    private boolean mCanShow = true;
    /**
     * 当前是否展示
     */
    private boolean mShow = true;
    /**
     * 返回桌面时浮窗被隐藏，回到应用时要重新展示
     */
    private boolean mShowOnReturn;
    /**
     * The most recent slide animation. It is kept so a new touch-down or dismiss can cancel it.
     */
    private ValueAnimator mAnimator;

    /**
     * 创建浮窗
     *
     * @param context 建议传 Application Context，浮窗在所有界面之上
     */
    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * @return 已创建的浮窗，未创建或已销毁时为 null
     */
    public static FloatWindow get() {
        return sFloatWindow;
    }

    /**
     * 销毁浮窗，之后 get() 返回 null
     */
    public static void destroy() {
        // dismiss runs before the reference is cleared. Afterwards, a pending permission callback
        // sees sFloatWindow differ from its own instance and does not add the view.
        if (sFloatWindow != null) {
            sFloatWindow.dismiss();
            sFloatWindow = null;
        }
    }

    private FloatWindow(Builder builder) {
        mContext = builder.context;
        mView = builder.view;
        mMoveType = builder.moveType;
        mViewStateListener = builder.viewStateListener;
        mPermissionListener = builder.permissionListener;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();

        mLayoutParams = new WindowManager.LayoutParams();
        // Android O (API 26) and later require TYPE_APPLICATION_OVERLAY for overlays; earlier
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mLayoutParams.format = PixelFormat.RGBA_8888;
        // NO_LIMITS lets a negative x put part of the button past the screen edge.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Left and top gravity make x and y offsets from the screen's top-left corner, which the
        // drag arithmetic and the slide targets rely on.
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.width = builder.width;
        mLayoutParams.height = builder.height;
        mLayoutParams.x = builder.x;
        mLayoutParams.y = builder.y;

        // The touch listener consumes every event, so the view's own click listener runs only
        // through the performClick call made for a tap. Lifecycle callbacks are registered on the
        // Application, so they cover all of the app's activities.
        mView.setOnTouchListener(mOnTouchListener);
        ((Application) mContext.getApplicationContext())
                .registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

        // Without permission the view is not added and mAdded stays false, so dismiss knows not to
        // remove it.
        if (hasPermission(mContext)) {
            addView();
        } else {
            // The builder's permission listener hears the outcome either way, even if the window
            // was destroyed while the settings screen was open.
            FloatPermissionActivity.request(mContext, new PermissionListener() {
                @Override
                public void onSuccess() {
                    // The window may have been destroyed while the user was in the settings.
                    if (sFloatWindow == FloatWindow.this) {
                        addView();
                    }
                    if (mPermissionListener != null) {
                        mPermissionListener.onSuccess();
                    }
                }

                @Override
                public void onFail() {
                    if (mPermissionListener != null) {
                        mPermissionListener.onFail();
                    }
                }
            });
        }
    }

    /**
     * 是否有悬浮窗权限（6.0 以下安装时即授予）
     */
    static boolean hasPermission(Context context) {
        // Also called by FloatPermissionActivity to re-check the result when the settings screen
        // returns.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Returns the display width in pixels when screenType equals Screen.width, and the height for
     * any other value.
     */
    private static int getScreenSize(Context context, int screenType) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return screenType == Screen.width ? dm.widthPixels : dm.heightPixels;
    }

    /**
     * 展示浮窗，setCanShow(false) 时不展示
     */
    public void show() {
        // mShow starts true, so show() does nothing until hide() has run. onShow fires only on a
        // real change from hidden to shown.
        if (!mCanShow || mShow) {
            return;
        }
        mShow = true;
        mView.setVisibility(View.VISIBLE);
        if (mViewStateListener != null) {
            mViewStateListener.onShow();
        }
    }

    /**
     * 隐藏浮窗
     */
    public void hide() {
        // An explicit hide, including setCanShow(false), cancels any pending re-show on return to
        // the app. The lifecycle path sets the flag back to true after calling hide().
        mShowOnReturn = false;
        if (!mShow) {
            return;
        }
        mShow = false;
        // The view stays attached to WindowManager; only its visibility changes.
        mView.setVisibility(View.GONE);
        if (mViewStateListener != null) {
            mViewStateListener.onHide();
        }
    }

    /**
     * 设置是否允许展示：true 时展示浮窗，false 时隐藏且 show() 不再起作用
     */
    public void setCanShow(boolean canShow) {
        // Stored before show() is called so that show's guard sees the new value.
        mCanShow = canShow;
        if (canShow) {
            show();
        } else {
            hide();
        }
    }

    private void addView() {
        // Runs at most once per instance: either directly from the constructor or from the
        // one-shot permission callback.
        mWindowManager.addView(mView, mLayoutParams);
        mAdded = true;
    }

    /**
     * The animation is cancelled first so no further position updates reach a removed view. The
     * callbacks are then unregistered, and the view is removed only if it was ever added, for
     * example not while permission is still pending or after it was denied.
     */
    private void dismiss() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        ((Application) mContext.getApplicationContext())
                .unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        if (mAdded) {
            mWindowManager.removeViewImmediate(mView);
            mAdded = false;
        }
        if (mViewStateListener != null) {
            mViewStateListener.onDismiss();
        }
    }

    /**
     * Coordinates are not clamped. With FLAG_LAYOUT_NO_LIMITS the window can sit partly off
     * screen.
     */
    private void updatePosition(int x, int y) {
        mLayoutParams.x = x;
        mLayoutParams.y = y;
        mWindowManager.updateViewLayout(mView, mLayoutParams);
        if (mViewStateListener != null) {
            mViewStateListener.onPositionUpdate(x, y);
        }
    }

    /**
     * 滑到最近的左右边缘
     */
    private void slideToEdge() {
        int screenWidth = getScreenSize(mContext, Screen.width);
        int width = mView.getWidth();
        // Compares the window's centre with the screen's centre using integer division. With
        // screenWidth 1080 and width 120, x 400 gives 460 < 540 and a target of 0. x 500 gives
        // 560, so the target is 1080 - 120 = 960.
        int targetX = mLayoutParams.x + width / 2 < screenWidth / 2 ? 0 : screenWidth - width;
        // Only x is animated; each frame rereads the current y, so the window slides horizontally.
        mAnimator = ValueAnimator.ofInt(mLayoutParams.x, targetX);
        mAnimator.setDuration(SLIDE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt produces Integer values, hence the cast.
                updatePosition((Integer) animation.getAnimatedValue(), mLayoutParams.y);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mViewStateListener != null) {
                    mViewStateListener.onMoveAnimStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mViewStateListener != null) {
                    mViewStateListener.onMoveAnimEnd();
                }
            }
        });
        mAnimator.start();
    }

    /**
     * 拖动移动浮窗；没有超过 touch slop 的按下抬起算点击，交给 View 自己的 OnClickListener
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        // Raw screen coordinates of the finger at ACTION_DOWN. They do not shift as the window
        // moves under the finger, unlike view-relative coordinates.
        private float mDownX;
        private float mDownY;
        // Window position at ACTION_DOWN. Each move is applied to this position rather than added
        // step by step.
        private int mDownParamX;
        private int mDownParamY;
        private boolean mMoved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                // Stops a running slide so the drag starts from where the window actually is.
                case MotionEvent.ACTION_DOWN:
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mDownParamX = mLayoutParams.x;
                    mDownParamY = mLayoutParams.y;
                    mMoved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    float dx = event.getRawX() - mDownX;
                    float dy = event.getRawY() - mDownY;
                    // The total offset from the down point is applied. A window at x 100 with the
                    // finger 35 px to the right goes to x 135. Once mMoved is set, it stays set,
                    // so the window keeps following even if the finger comes back within the slop.
                    if (mMoved || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                        mMoved = true;
                        updatePosition(mDownParamX + (int) dx, mDownParamY + (int) dy);
                    }
                    // On release, a touch that never passed the slop counts as a click. A drag in
                    // slide mode snaps to an edge, and any other move type leaves the window where
                    // it was released.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (!mMoved) {
                            v.performClick();
                        } else if (mMoveType == MOVE_TYPE_SLIDE) {
                            slideToEdge();
                        }
                    }
                    break;
                // A cancelled gesture never produces a click; only a drag in slide mode still
                // snaps to an edge.
                case MotionEvent.ACTION_CANCEL:
                    if (mMoved && mMoveType == MOVE_TYPE_SLIDE) {
                        slideToEdge();
                    }
                    break;
                default:
                    break;
            }
            // Consuming ACTION_DOWN too is what makes the later MOVE and UP events arrive here.
            return true;
        }
    };

    /**
     * 按应用页面的前后台喂给 LifecycleListener
     */
    private final LifecycleListener mLifecycleListener = new LifecycleListener() {
        @Override
        public void onShow() {
            // Shows the window again only if the lifecycle path hid it, not if hide() or
            // setCanShow(false) did.
            if (mShowOnReturn) {
                mShowOnReturn = false;
                show();
            }
        }

        @Override
        public void onHide() {
            // Only a visible window is hidden and marked for return. The flag is set after hide()
            // because hide() clears it.
            if (mShow) {
                hide();
                mShowOnReturn = true;
            }
        }

        @Override
        public void onBackToDesktop() {
            if (mViewStateListener != null) {
                mViewStateListener.onBackToDesktop();
            }
            // The listener is told about going to the home screen before the window is hidden.
            onHide();
        }
    };

    /**
     * 记录应用已 start 的页面：全部 stop 即返回桌面，再有页面 start 即回到应用
     */
    private final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
        // An activity started before the window was built is not in the set; its stop alone
        // still counts as going to the background once the set is empty.
        private final Set<Activity> mStarted = new HashSet<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // An empty set before this add means no activity of the app was started, so the app is
            // coming to the foreground. When one activity opens another, the new one starts before
            // the old one stops, so the set never empties during navigation inside the app.
            boolean returning = mStarted.isEmpty();
            mStarted.add(activity);
            if (returning) {
                mLifecycleListener.onShow();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Removing an activity that is not in the set changes nothing. An empty set afterwards
            // means the whole app has left the foreground.
            mStarted.remove(activity);
            if (mStarted.isEmpty()) {
                mLifecycleListener.onBackToDesktop();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * 浮窗构建器
     */
    public static class Builder {
        private final Context context;
        private View view;
        /**
         * Both sizes default to WRAP_CONTENT, so the window takes the view's own size unless set.
         */
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        /**
         * Positions default to 0, the screen's top-left corner.
         */
        private int x;
        private int y;
        /**
         * Defaults to 0, so without setMoveType(3) the window stays where it is released.
         */
        private int moveType;
        private ViewStateListener viewStateListener;
        private PermissionListener permissionListener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * 悬浮的 View
         */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * 宽，单位 px
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * 高，单位 px
         */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * 左上角 x，单位 px（负数时部分在屏幕外）
         */
        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        /**
         * 左上角 y 为屏幕宽或高的比例
         *
         * @param screenType Screen.width 或 Screen.height
         * @param ratio      比例，如 0.5f 为一半
         */
        public Builder setY(int screenType, float ratio) {
            // The screen size is read when setY is called and the product is truncated: a height
            // of 1920 with ratio 0.5f gives y 960, and 0.33f gives 633.
            this.y = (int) (getScreenSize(context, screenType) * ratio);
            return this;
        }

        /**
         * 移动方式，3：拖动后松手滑到最近的左右边缘；其他值：停在松手处
         */
        public Builder setMoveType(int moveType) {
            this.moveType = moveType;
            return this;
        }

        /**
         * 监听浮窗状态
         */
        public Builder setViewStateListener(ViewStateListener listener) {
            this.viewStateListener = listener;
            return this;
        }

        /**
         * 监听权限申请结果
         */
        public Builder setPermissionListener(PermissionListener listener) {
            this.permissionListener = listener;
            return this;
        }

        /**
         * 创建浮窗并展示，只创建一次；没有悬浮窗权限时先向用户申请
         */
        public void build() {
            // A second build while a window exists is ignored along with its settings. destroy()
            // must run first to rebuild with new ones.
            if (sFloatWindow == null) {
                sFloatWindow = new FloatWindow(this);
            }
        }
    }
}
