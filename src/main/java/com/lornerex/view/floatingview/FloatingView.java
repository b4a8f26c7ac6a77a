/*
 * Shows a draggable round button in its own system overlay window and moves that window by
 * changing the shared mParams through WindowManager. While a finger is down, dispatchTouchEvent
 * records raw positions and FloatingAnimationHandler moves the window toward them about every 17
 * ms. A LongPressHandler timer can turn a press into a drag. On release, moveToEdge picks a
 * resting spot inside mPositionLimitRect and moveTo animates there, after which the button fades
 * to its idle alpha. Opening swaps the button window for a full-screen tinted window with a
 * settings button. setFloatingMenu must be called before any touch or tap reaches code that asks
 * isOpen or isAnimating.
 */
package com.lornerex.view.floatingview;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.assistivetouch.quicktouch.R;
import com.lornerex.activity.MainActivity;
import com.lornerex.circularfloatingactionmenu.library.FloatingActionMenu;
import com.lornerex.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Registers itself as a pre-draw listener in the constructor, so the first draw after measuring
 * places the window once, then the listener unregisters.
 */
public class FloatingView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
  /**
   * States read by FloatingAnimationHandler: NORMAL follows the finger, INTERSECTING pulls the
   * view's center to a target point, FINISHING matches neither branch there, so the frame loop
   * stops rescheduling.
   */
  static final int STATE_NORMAL = 0;
  static final int STATE_INTERSECTING = 1;
  static final int STATE_FINISHING = 2;

  /**
   * Sentinel pair: setMoveDirection treats any init coordinate other than Integer.MIN_VALUE as a
   * request for exact-position mode.
   */
  final static int DEFAULT_X = Integer.MIN_VALUE;
  final static int DEFAULT_Y = Integer.MIN_VALUE;

  /**
   * The int cast truncates, so a system timeout of 500 ms gives a 750 ms delay.
   */
  private static final int LONG_PRESS_TIMEOUT = (int) (ViewConfiguration.getLongPressTimeout() * 1.5f);

  /**
   * Idle alpha the button fades to one second after applyAlpha; updateDisplay replaces it.
   */
  private float mAlpha = .4f;

  /** transformation parameters */
  public static final float SCALE_NORMAL = 1.0f;
  private static final float SCALE_PRESSED = 0.92f;
  private float mShape;
  private Context mContext;

  /** request from client */
  private int mMoveDirection;
  private int mInitX;
  private int mInitY;
  /**
   * Extra pixels the left and right position limits may extend past the screen; updateViewLayout
   * sets it to 0 before it builds those limits.
   */
  private int mOverMargin;
  /**
   * Stays false until onPreDraw has placed the window; until then dispatchTouchEvent swallows
   * every event.
   */
  private boolean mIsDraggable;

  /** view params and system environments */
  private final WindowManager mWindowManager;
  private final WindowManager.LayoutParams mParams;
  private final DisplayMetrics mMetrics;
  /**
   * Bounds for dragging: one view width past each side, two view heights above the top and one
   * below the bottom. mPositionLimitRect bounds resting positions after a snap.
   */
  private final Rect mMoveLimitRect;
  private final Rect mPositionLimitRect;
  private final FloatingAnimationHandler mAnimationHandler;
  private final LongPressHandler mLongPressHandler;
  private final TimeInterpolator mMoveEdgeInterpolator;
  private final int mStatusBarHeight;
  /**
   * Read from a framework bool resource by name; false when that resource is not found.
   */
  private boolean isHasSoftNavigationBar;
  /**
   * Set by moveToEdge: 3 (bottom) and 4 (top) make moveTo animate Y; any other value, including
   * the initial 0, animates X.
   */
  private int moveOrientation;

  /** processing parameters */
  private float mScreenTouchX;
  private float mScreenTouchY;
  /**
   * Finger offset inside the view at ACTION_DOWN; getXByTouch subtracts it so the finger stays on
   * the same spot of the button.
   */
  private float mLocalTouchX;
  private float mLocalTouchY;
  /**
   * Raw finger position and window position captured at ACTION_DOWN; getYByTouch adds the finger's
   * travel to initialY.
   */
  private float initialTouchX;
  private float initialTouchY;
  int initialX;
  int initialY;
  /**
   * Down time of the current gesture; MOVE and UP events with a different down time are ignored.
   */
  private long mTouchDownTime;

  /**
   * When true at ACTION_UP, the click is suppressed. hidenIconToNotification sets it; ACTION_DOWN,
   * accepted moves and ACTION_UP clear it.
   */
  private boolean mIsLongPressed;
  /**
   * Set once movement passes the threshold, or by LongPressHandler. At ACTION_UP it selects a snap
   * to the edge instead of a click; moveTo resets it.
   */
  private boolean mIsMoveAccept;
  private FloatingActionMenu mFloatingActionMenu;
  private ValueAnimator mMoveEdgeAnimator;

  private View.OnTouchListener mOnTouchListener;
  private OnLongPressListener onLongPressListener;
  private OnScanCompleteListener onScanCompleteListener;
  private OnScanCompleteListener onRoteAnimEndListener;
  /**
   * Full-screen window shown instead of the button while the menu is open, with the settings
   * button at its bottom-right.
   */
  WindowManager.LayoutParams blurBackgroundParams;
  FrameLayout.LayoutParams imageSettingParams;
  /**
   * The no-argument Handler binds to the looper of the thread that builds the view, so the fade
   * runs on that thread.
   */
  private Handler alphaHandler;
  private Runnable alphaRunnable;
  FrameLayout blurBackground;
  ImageView imageSetting;

  public interface OnLongPressListener {
    void onLongPress(FloatingView v);
  }

  /**
   * Sizes the window as a square from the chathead_size dimension. Utils.isAndroid26() chooses
   * between TYPE_SYSTEM_ERROR and TYPE_APPLICATION_OVERLAY.
   */
  public FloatingView(Context context) {
    super(context);
    mContext = context;
    mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    mParams = new WindowManager.LayoutParams();
    mMetrics = new DisplayMetrics();
    // A snapshot only; updateViewLayout refreshes it before recomputing the limits.
    mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
    int size = (int) getResources().getDimension(R.dimen.chathead_size);
    mParams.width = size;
    mParams.height = size;
    if (!Utils.isAndroid26()) {
      mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    } else {
      mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }
    // NOT_FOCUSABLE keeps key focus away from this window, NOT_TOUCH_MODAL lets touches outside it
    // reach windows behind, and LAYOUT_NO_LIMITS lets the window sit partly off screen, which
    // mMoveLimitRect allows while dragging.
    mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    mParams.format = PixelFormat.TRANSLUCENT;
    // TOP|LEFT gravity makes mParams.x and mParams.y offsets from the screen's top-left corner,
    // the frame every limit rect uses.
    mParams.gravity = Gravity.TOP | Gravity.LEFT;
    mAnimationHandler = new FloatingAnimationHandler(this);
    mLongPressHandler = new LongPressHandler(this);
    mMoveEdgeInterpolator = new LinearInterpolator();
    mMoveDirection = DEFAULT_MOVE_DIRECTION;
    mMoveLimitRect = new Rect();
    mPositionLimitRect = new Rect();
    final Resources res = context.getResources();

    // Looked up by framework resource name; 0 when the platform has no such dimension.
    int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
    if (statusBarHeightId > 0) {
      mStatusBarHeight = res.getDimensionPixelSize(statusBarHeightId);
    } else {
      mStatusBarHeight = 0;
    }
    int hasNavBarId = res.getIdentifier("config_showNavigationBar", "bool", "android");
    isHasSoftNavigationBar =
        hasNavBarId > 0 ? res.getBoolean(hasNavBarId) : false;

    alphaHandler = new Handler();
    // Fades to mAlpha over 500 ms. It reads mAlpha when it runs, so the latest value from
    // updateDisplay applies.
    alphaRunnable = new Runnable() {
      @Override public void run() {
        try {
          animate().alpha(mAlpha).setDuration(500).start();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    // Schedules the first fade one second after construction.
    applyAlpha();

    getViewTreeObserver().addOnPreDrawListener(this);
    setScale(SCALE_NORMAL);

    // The TYPE_PHONE given here is replaced just below. The window is not focusable but stays
    // touchable, so taps reach its click listener.
    blurBackgroundParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN,
        PixelFormat.TRANSLUCENT);

    if (!Utils.isAndroid26()) {
      blurBackgroundParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    } else {
      blurBackgroundParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    // The settings icon matches the button size and sits bottom-right with a quarter-size margin
    // and padding. A 60 px size gives 15 px margins and padding, leaving a 30 px icon area.
    imageSettingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      blurBackgroundParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    }

    blurBackground = new FrameLayout(mContext);
    blurBackground.setBackgroundColor(mContext.getResources().getColor(R.color.blur_background));
    imageSetting = new ImageView(mContext);
    imageSetting.setImageResource(R.drawable.ic_settings_white_36dp);
    imageSetting.setBackgroundResource(R.drawable.sub_icon_menu_bg_normal);
    imageSettingParams.width = size;
    imageSettingParams.height = size;
    imageSettingParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    imageSettingParams.rightMargin = size / 4;
    imageSettingParams.bottomMargin = size / 4;
    imageSetting.setPadding(size / 4, size / 4, size / 4, size / 4);
    blurBackground.addView(imageSetting, imageSettingParams);

    // Ignored while the menu animates. isOpen() is true here while open, so the call re-adds the
    // button window and removes this background before the menu closes.
    blurBackground.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        if (!isAnimating()) {
          moveToCenterAndShowPopup(isOpen());
          mFloatingActionMenu.close(true, true);
        }
      }
    });

    // Same close path as the background tap, then starts MainActivity. FLAG_ACTIVITY_NEW_TASK is
    // required when the context is not an Activity, such as a service.
    imageSetting.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (!isAnimating()) {
          moveToCenterAndShowPopup(isOpen());
          mFloatingActionMenu.close(true, true);
          Intent intent = new Intent(mContext, MainActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          mContext.startActivity(intent);
        }
      }
    });
  }

  /**
   * A size change or a configuration change such as rotation recomputes both limit rects and
   * re-pins the window, without keeping Y.
   */
  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateViewLayout(false);
  }

  @Override protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateViewLayout(false);
  }

  /**
   * Runs once, since the listener removes itself first. In exact-position mode moveTo clamps the
   * requested spot into mPositionLimitRect without animation. Otherwise the window starts at the
   * right limit, centered vertically: screen height 1920 and view height 150 give y = 960 - 75 =
   * 885. Returning true lets this frame draw.
   */
  @Override public boolean onPreDraw() {
    getViewTreeObserver().removeOnPreDrawListener(this);
    if (mMoveDirection == MOVE_DIRECTION_EXACT_POSITION) {
      mParams.x = mInitX;
      mParams.y = mInitY;
      moveTo(mInitX, mInitY, mInitX, mInitY, false);
    } else {
      mParams.x = mPositionLimitRect.right;
      mParams.y = mMetrics.heightPixels / 2 - getMeasuredHeight() / 2;
    }
    mIsDraggable = true;
    mWindowManager.updateViewLayout(FloatingView.this, mParams);
    return true;
  }

  /**
   * Keeps the old limit size, refreshes display metrics and rebuilds both rects. mParams.x then
   * snaps or rescales by mode, and Y is always rescaled proportionally and clamped. Any running
   * edge animation is cancelled first so it cannot overwrite the new position.
   */
  public void updateViewLayout(boolean keepY) {
    Log.e("TEST", "updateViewLayout");
    cancelAnimation();
    mOverMargin = 0;
    int lastScreenHeight = mMetrics.heightPixels;
    int lastScreenWidth = mMetrics.widthPixels;
    int lastMarginRight = mPositionLimitRect.width();
    int lastMarginBottom = mPositionLimitRect.height();

    mWindowManager.getDefaultDisplay().getMetrics(mMetrics);

    final int layoutWidth = getMeasuredWidth();
    final int layoutHeight = getMeasuredHeight();
    final int screenWidth = mMetrics.widthPixels;
    final int screenHeight = mMetrics.heightPixels;
    // 移動領域からはみ出ないための補正に利用する
    mMoveLimitRect.set(-layoutWidth, -layoutHeight * 2, screenWidth + layoutWidth, screenHeight + layoutHeight);
    if (keepY) {
      mPositionLimitRect.set(-mOverMargin, 0, screenWidth - layoutWidth + mOverMargin, screenHeight - layoutHeight);
    } else {
      // In portrait with a soft navigation bar the status bar height is not subtracted.
      if (isHasSoftNavigationBar
          && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        // ソフトナビゲーションバー表示時の移動領域に利用する
        mPositionLimitRect.set(-mOverMargin, 0, screenWidth - layoutWidth + mOverMargin, screenHeight - layoutHeight);
      } else {
        // ナビゲーションバーがない時または横向き時の移動領域に利用する
        mPositionLimitRect.set(-mOverMargin, 0, screenWidth - layoutWidth + mOverMargin,
            screenHeight - mStatusBarHeight - layoutHeight);
      }
    }
    // A fixed left or right direction pins to that limit; the exact-position mode falls through to
    // proportional rescaling.
    if (mMoveDirection == DEFAULT_MOVE_DIRECTION) {
      // Default mode pins to whichever side the current x is nearer, using the midpoint of the x
      // range where the view fits fully on screen.
      if (mParams.x > (screenWidth - layoutWidth) / 2) {
        mParams.x = mPositionLimitRect.right;
      } else {
        mParams.x = mPositionLimitRect.left;
      }
    } else if (mMoveDirection == MOVE_DIRECTION_LEFT) {
      mParams.x = mPositionLimitRect.left;
    } else if (mMoveDirection == MOVE_DIRECTION_RIGHT) {
      mParams.x = mPositionLimitRect.right;
    } else {
      // Rescales x by the new to old limit width and rounds with +0.5. An old width of 1020, a new
      // width of 1770 and x 510 give 510 * 1770 / 1020 + 0.5 = 885.5, so 885.
      mParams.x = Math.min(Math.max(mPositionLimitRect.left,
          (int) ((float) (mParams.x * mPositionLimitRect.width()) / lastMarginRight + 0.5f)),
          mPositionLimitRect.right);
    }
    // Same rescale for Y. When the old rect is empty, the float division by zero yields Infinity
    // or NaN; the int cast turns these into Integer.MAX_VALUE or 0, and the clamp pins to the
    // bottom or the top.
    mParams.y = Math.min(Math.max(mPositionLimitRect.top,
        (int) ((float) (mParams.y * mPositionLimitRect.height()) / lastMarginBottom + 0.5f)),
        mPositionLimitRect.bottom);
    // Stops any running fade and jumps straight to the idle alpha.
    animate().cancel();
    setAlpha(mAlpha);
    // Errors are discarded; WindowManager throws when the view is not attached, as while the blur
    // background replaces it.
    try {
      mWindowManager.updateViewLayout(FloatingView.this, mParams);
    } catch (Exception e) {
    }
  }

  /**
   * Removing update listeners stops a running edge animator from pushing layout updates for a view
   * no longer in a window.
   */
  @Override protected void onDetachedFromWindow() {
    if (mMoveEdgeAnimator != null) {
      mMoveEdgeAnimator.removeAllUpdateListeners();
    }
    super.onDetachedFromWindow();
  }

  /**
   * Every path returns true, so children never receive touches directly; a tap reaches them only
   * through the performClick loop below.
   */
  @Override public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
    if (getVisibility() != VISIBLE) {
      return true;
    }
    if (!mIsDraggable) {
      return true;
    }
    mScreenTouchX = ev.getRawX();
    mScreenTouchY = ev.getRawY();
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // Cancelling the edge animation keeps it from fighting the drag, and clearAlpha makes the
        // button fully visible. The pending in-touch message is removed before a new TYPE_FIRST
        // one is sent, so only one frame loop runs.
        cancelAnimation();
        clearAlpha();
        initialTouchX = mScreenTouchX;
        initialTouchY = mScreenTouchY;
        mLocalTouchX = ev.getX();
        mLocalTouchY = ev.getY();
        initialX = mParams.x;
        initialY = mParams.y;
        mIsMoveAccept = false;
        mIsLongPressed = false;

        if (!isOpen()) {
          setScale(SCALE_PRESSED);
        }
        mAnimationHandler.updateTouchPosition(getXByTouch(), getYByTouch());
        mAnimationHandler.removeMessages(FloatingAnimationHandler.ANIMATION_IN_TOUCH);
        mAnimationHandler.sendAnimationMessage(FloatingAnimationHandler.ANIMATION_IN_TOUCH);
        mLongPressHandler.removeMessages(LongPressHandler.LONG_PRESSED);
        mLongPressHandler
            .sendEmptyMessageDelayed(LongPressHandler.LONG_PRESSED, LONG_PRESS_TIMEOUT);
        mTouchDownTime = ev.getDownTime();
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // Once a drag is accepted, a pending long press is cancelled.
        if (mIsMoveAccept) {
          mIsLongPressed = false;
          mLongPressHandler.removeMessages(LongPressHandler.LONG_PRESSED);
        }
        if (mTouchDownTime != ev.getDownTime()) {
          return true;
        }
        // 8 dp in pixels; at density 3 that is 24 px. Movement below it on both axes does not
        // start a drag, and nothing moves while the menu is open.
        float threshold = MOVE_THRESHOLD_DP * mMetrics.density;
        // ignore small movements until dragging has started
        if (
            isOpen()
            || (
              !mIsMoveAccept &&
              Math.abs(mScreenTouchX - initialTouchX) < threshold &&
              Math.abs(mScreenTouchY - initialTouchY) < threshold
          )
        ) {
          return true;
        }
        mIsMoveAccept = true;
        // Only stores the target; the handler's frame loop reads it on its next tick.
        mAnimationHandler.updateTouchPosition(getXByTouch(), getYByTouch());
        break;
      }
      case MotionEvent.ACTION_CANCEL:
      // CANCEL takes the same path as UP, so a cancelled gesture without a drag also performs the
      // click.
      case MotionEvent.ACTION_UP: {
        // Copied before clearing because the click decision below needs the value from this
        // gesture.
        boolean isLongPressed = mIsLongPressed;
        mIsLongPressed = false;
        mLongPressHandler.removeMessages(LongPressHandler.LONG_PRESSED);
        if (mTouchDownTime != ev.getDownTime()) {
          return true;
        }
        mAnimationHandler.removeMessages(FloatingAnimationHandler.ANIMATION_IN_TOUCH);
        if (!isAnimating()) {
          setScale(SCALE_NORMAL);
        }
        if (mIsMoveAccept) {
          moveToEdge(true);
        } else if (!isLongPressed && !isAnimating()) {
          performClick();
          // The click goes to this view and to each child, since children never saw the touch
          // themselves.
          for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            getChildAt(i).performClick();
          }
        }
        break;
      }
      default:
        break;
    }
    // Reached only when no early return fired, so events dropped by the threshold or down-time
    // checks never reach this listener.
    if (mOnTouchListener != null) {
      mOnTouchListener.onTouch(FloatingView.this, ev);
    }
    return true;
  }

  /**
   * Hiding restores scale, snaps without animation if a drag is in progress, and stops both
   * handlers so no frame or long-press message runs while hidden.
   */
  @Override public void setVisibility(int visibility) {
    if (visibility != VISIBLE) {
      cancelLongPress();
      setScale(SCALE_NORMAL);
      if (mIsMoveAccept) {
        moveToEdge(false);
      }
      mAnimationHandler.removeMessages(FloatingAnimationHandler.ANIMATION_IN_TOUCH);
      mLongPressHandler.removeMessages(LongPressHandler.LONG_PRESSED);
    }
    super.setVisibility(visibility);
  }

  /**
   * Stores the listener instead of handing it to View, so only dispatchTouchEvent calls it, after
   * its own handling.
   */
  @Override public void setOnTouchListener(View.OnTouchListener l) {
    mOnTouchListener = l;
  }

  /**
   * Works from the finger-derived position, not mParams. In default mode a view within one height
   * of the bottom limit snaps down, one above y = height snaps up, and anything else goes to the
   * nearer side. With a bottom limit of 1700 and height 150, y 1600 snaps to the bottom and y 100
   * to the top. Top and bottom snaps keep x, which moveTo then clamps. Exact-position mode only
   * clamps.
   */
  private void moveToEdge(boolean withAnimation) {
    final int currentX = getXByTouch();
    final int currentY = getYByTouch();
    int newX = currentX;
    int newY = currentY;
    Log.d("TEST",
        "t: " + mPositionLimitRect.top + " b: " + mPositionLimitRect.bottom);
    if (mMoveDirection == DEFAULT_MOVE_DIRECTION) {
      if (currentY > mPositionLimitRect.bottom - mParams.height) {
        newY = mPositionLimitRect.bottom;
        moveOrientation = 3;
      } else if (currentY < mParams.height) {
        newY = mPositionLimitRect.top;
        moveOrientation = 4;
      } else {
        int halfX = (mMetrics.widthPixels - getWidth()) / 2;
        if (currentX > halfX) {
          newX = mPositionLimitRect.right;
          moveOrientation = 2;
        } else {
          newX = mPositionLimitRect.left;
          moveOrientation = 2;
        }
      }
    } else {
      if (mMoveDirection == MOVE_DIRECTION_LEFT) {
        newX = mPositionLimitRect.left;
      }
      if (mMoveDirection == MOVE_DIRECTION_RIGHT) {
        newX = mPositionLimitRect.right;
      }
    }

    moveTo(currentX, currentY, newX, newY, withAnimation);
  }

  /**
   * When opening, shrinks the button and replaces its window with the blur background; when
   * closing, re-adds the button and removes the background, then schedules the fade. Failures such
   * as removing a window that is already gone are printed and skipped.
   */
  public void moveToCenterAndShowPopup(boolean isClosing) {
    Log.e("TEST", "moveToCenterAndShowPopup "+isClosing);
    if (!isClosing) {
      setScale(SCALE_PRESSED);
      try {
        mWindowManager.removeView(this);
        mWindowManager.addView(blurBackground, blurBackgroundParams);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      setScale(SCALE_NORMAL);

      try {
        mWindowManager.addView(this, mParams);
        mWindowManager.removeView(blurBackground);
      } catch (Exception e) {
        e.printStackTrace();
      }
      applyAlpha();
    }
  }

  /**
   * Clamps the target into mPositionLimitRect. With animation, one axis jumps to its target and
   * the other animates over 100 ms linearly, chosen by moveOrientation. The end listener is added
   * after start() and still fires, because the animation finishes on a later frame.
   */
  private void moveTo(int currentX, int currentY, int newX, int newY, boolean animation) {
    newX = Math.min(Math.max(mPositionLimitRect.left, newX), mPositionLimitRect.right);
    newY = Math.min(Math.max(mPositionLimitRect.top, newY), mPositionLimitRect.bottom);
    if (animation) {
      if (moveOrientation == 3 || moveOrientation == 4) {
        mParams.x = newX;
        mMoveEdgeAnimator = ValueAnimator.ofInt(currentY, newY);
        mMoveEdgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
            mParams.y = (Integer) valueAnimator.getAnimatedValue();
            mWindowManager.updateViewLayout(FloatingView.this, mParams);
          }
        });
      } else {
        mParams.y = newY;
        mMoveEdgeAnimator = ValueAnimator.ofInt(currentX, newX);
        mMoveEdgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
            mParams.x = (Integer) valueAnimator.getAnimatedValue();
            mWindowManager.updateViewLayout(FloatingView.this, mParams);
          }
        });
      }
      mMoveEdgeAnimator.setDuration(MOVE_TO_EDGE_DURATION);
      mMoveEdgeAnimator.setInterpolator(mMoveEdgeInterpolator);
      mMoveEdgeAnimator.start();
      mMoveEdgeAnimator.addListener(new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animator) {

        }

        // Schedules the fade only while the menu is closed.
        @Override public void onAnimationEnd(Animator animator) {
          if (!isOpen()) {
            Log.d("TEST", "Hide 2");
            applyAlpha();
          }
        }

        @Override public void onAnimationCancel(Animator animator) {

        }

        @Override public void onAnimationRepeat(Animator animator) {

        }
      });
    } else {
      // Skips the window update when clamping leaves the position unchanged.
      if (mParams.x != newX || mParams.y != newY) {
        mParams.x = newX;
        mParams.y = newY;
        mWindowManager.updateViewLayout(FloatingView.this, mParams);
      }
    }
    // Resets drag state for the next gesture. With these zeroed, getXByTouch and getYByTouch
    // return the raw finger coordinates until the next ACTION_DOWN.
    mLocalTouchX = 0;
    mLocalTouchY = 0;
    initialTouchX = 0;
    initialTouchY = 0;
    initialX = 0;
    initialY = 0;
    mIsMoveAccept = false;
  }

  /**
   * Only a started animator is cancelled and dropped, so a later onDetachedFromWindow skips it.
   */
  private void cancelAnimation() {
    if (mMoveEdgeAnimator != null && mMoveEdgeAnimator.isStarted()) {
      mMoveEdgeAnimator.cancel();
      mMoveEdgeAnimator = null;
    }
  }

  /**
   * On KitKat and lower each child is scaled; on later versions the view itself is scaled.
   */
  public void setScale(final float scale) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
        getChildAt(i).setScaleX(scale);
        getChildAt(i).setScaleY(scale);
      }
    } else {
      setScaleX(scale);
      setScaleY(scale);
    }
  }

  void setDraggable(boolean b) {
    mIsDraggable = b;
  }

  void setShape(float minRadius) {
    mShape = minRadius;
  }

  float getShape() {
    return mShape;
  }

  void setOverMargin(int overMargin) {
    mOverMargin = overMargin;
  }

  /**
   * Any init coordinate forces exact-position mode and ignores the argument, so setInitCoords must
   * come first for that to apply.
   */
  void setMoveDirection(int moveDirection) {
    if (mInitX != DEFAULT_X || mInitY != DEFAULT_Y) {
      mMoveDirection = MOVE_DIRECTION_EXACT_POSITION;
    } else {
      mMoveDirection = moveDirection;
    }
  }

  void setInitCoords(int x, int y) {
    mInitX = x;
    mInitY = y;
  }

  /**
   * Uses the finger-derived position, so the rect follows the finger even while the window lags
   * behind in its easing.
   */
  void getWindowDrawingRect(Rect outRect) {
    int leftX = getXByTouch();
    int topY = getYByTouch();
    outRect.set(leftX, topY, leftX + getWidth(), topY + getHeight());
  }

  WindowManager.LayoutParams getWindowLayoutParams() {
    return mParams;
  }

  /**
   * Raw X minus the grab offset: a raw 500 with a local 40 gives window x 460.
   */
  private int getXByTouch() {
    return (int) (mScreenTouchX - mLocalTouchX);
  }

  /**
   * Start window Y plus finger travel: initialY 300 with the finger moving from 800 to 900 gives
   * 400.
   */
  private int getYByTouch() {
    return (int) (initialY + (mScreenTouchY - initialTouchY));
  }

  /**
   * Changing state makes the handler restart its easing from the window's current position toward
   * the finger.
   */
  void setNormal() {
    mAnimationHandler.setState(FloatingView.STATE_NORMAL);
    mAnimationHandler.updateTouchPosition(getXByTouch(), getYByTouch());
  }

  /**
   * The handler then eases the view so its center lands on (cx, cy), without clamping to the move
   * limits.
   */
  void setIntersecting(int cx, int cy) {
    mAnimationHandler.setState(FloatingView.STATE_INTERSECTING);
    mAnimationHandler.updateTargetPosition(cx, cy);
  }

  /**
   * Stops the frame loop, which reschedules only in the other two states, and hides the view.
   */
  void setFinishing() {
    mAnimationHandler.setState(FloatingView.STATE_FINISHING);
    setVisibility(View.GONE);
  }

  int getState() {
    return mAnimationHandler.getState();
  }

  /**
   * Debounced: each call drops the pending fade and restarts the one-second delay.
   */
  public void applyAlpha() {
    alphaHandler.removeCallbacks(alphaRunnable);
    alphaHandler.postDelayed(alphaRunnable, 1000);
  }

  /**
   * Cancels both the scheduled and the running fade and shows the button at ALPHA_DEFAULT.
   */
  public void clearAlpha() {
    Log.d("TEST", "Clear alpha");
    alphaHandler.removeCallbacks(alphaRunnable);
    animate().cancel();
    setAlpha(ALPHA_DEFAULT);
  }

  public void setFloatingMenu(FloatingActionMenu floatingActionMenu) {
    mFloatingActionMenu = floatingActionMenu;
  }

  /**
   * Both delegate to the menu and need setFloatingMenu to have been called.
   */
  public boolean isAnimating() {
    return mFloatingActionMenu.isAnimating();
  }

  public boolean isOpen() {
    return mFloatingActionMenu.isOpen();
  }

  public void setOnScanCompleteListener(OnScanCompleteListener onScanCompleteListener) {
    this.onScanCompleteListener = onScanCompleteListener;
  }

  /**
   * Re-adds the button window, recomputes its position, shows it fully, then fades after one
   * second.
   */
  public void close() {
    moveToCenterAndShowPopup(true);
    updateViewLayout(false);
    setAlpha(ALPHA_DEFAULT);
    applyAlpha();
  }

  /**
   * Each removal has its own try so a failure on one window does not skip the other.
   * updateViewLayout afterwards still refreshes the limits and position, and its window update
   * error is discarded.
   */
  public void close_to_requestPermission() {
    setScale(SCALE_PRESSED);
    Log.e("TEST", "close_to_requestPermission");
    try {
      mWindowManager.removeView(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      mWindowManager.removeView(blurBackground);
    } catch (Exception e) {
      e.printStackTrace();
    }
    updateViewLayout(false);
  }

  public void open() {
    moveToCenterAndShowPopup(false);
  }

  /**
   * size is a percentage of chathead_size: 150 with a 60 px dimension gives 90 px. The new alpha
   * applies at once and becomes the idle alpha.
   */
  public void updateDisplay(int size, float alpha) {
    Log.d("TEST", "Alpha = " + alpha);
    mAlpha = alpha;

    setAlpha(mAlpha);

    mParams.width = (int) ((size / 100f) * getResources().getDimension(R.dimen.chathead_size));
    mParams.height = mParams.width;
    try {
      mWindowManager.updateViewLayout(this, mParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setSettingButtonBackground(Drawable settingButtonBackground) {
    imageSetting.setBackground(settingButtonBackground);
  }

  public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
    this.onLongPressListener = onLongPressListener;
  }

  /**
   * With the menu closed, marks the press long so a pending UP does not click, removes the window
   * and stops the touch frame loop. Only IllegalArgumentException, thrown for a view not attached,
   * is caught.
   */
  public void hidenIconToNotification() {
    applyAlpha();
    if (!isOpen()) {
      mIsLongPressed = true;
      try {
        mWindowManager.removeView(this);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      if (mAnimationHandler != null) {
        mAnimationHandler.removeMessages(FloatingAnimationHandler.ANIMATION_IN_TOUCH);
      }
    }
  }

  /**
   * A self-rescheduling frame loop on the view's thread that writes mParams. The WeakReference
   * keeps queued messages from holding the view alive; once it is collected, the loop removes its
   * messages and stops.
   */
  static class FloatingAnimationHandler extends Handler {
    /**
     * Easing progress reaches 1 after 300 ms; each later frame sits at the target. The 17 ms
     * refresh gives about 60 frames per second.
     */
    private static final long CAPTURE_DURATION_MILLIS = 300;
    private static final long ANIMATION_REFRESH_TIME_MILLIS = 17;

    private static final int ANIMATION_NONE = 0;
    private static final int ANIMATION_IN_TOUCH = 1;

    /**
     * TYPE_FIRST makes handleMessage capture a new start position; TYPE_UPDATE continues the
     * current easing.
     */
    private static final int TYPE_FIRST = 1;
    private static final int TYPE_UPDATE = 2;

    private final WeakReference<FloatingView> mFloatingView;

    private boolean mIsChangeState;

    private int mStartedCode;
    private long mStartTime;

    private float mStartX;
    private float mStartY;
    private float mTouchPositionX;
    private float mTouchPositionY;
    private float mTargetPositionX;
    private float mTargetPositionY;
    private int mState;

    FloatingAnimationHandler(FloatingView floatingView) {
      mFloatingView = new WeakReference<>(floatingView);
      mStartedCode = ANIMATION_NONE;
      mState = STATE_NORMAL;
    }

    @Override public void handleMessage(Message msg) {
      final FloatingView floatingView = mFloatingView.get();
      if (floatingView == null) {
        removeMessages(ANIMATION_IN_TOUCH);
        return;
      }

      final int code = msg.what;
      final int type = msg.arg1;
      final WindowManager.LayoutParams params = floatingView.mParams;
      final WindowManager windowManager = floatingView.mWindowManager;

      // A state change restarts timing from now. A TYPE_FIRST alone sets mStartTime to 0, so
      // offsetTime clamps to 1 and the rate is exactly 1, and the window jumps straight to the
      // finger on the first frame.
      if (mIsChangeState || type == TYPE_FIRST) {
        mStartTime = mIsChangeState ? SystemClock.uptimeMillis() : 0;
        mStartX = params.x;
        mStartY = params.y;
        mStartedCode = code;
        mIsChangeState = false;
      }

      float offsetTime =
          Math.min((SystemClock.uptimeMillis() - mStartTime) / (float) CAPTURE_DURATION_MILLIS,
              1f);

      // Eases from the captured start toward the finger, clamped to mMoveLimitRect. The loop keeps
      // running until ACTION_UP, hiding or detachment removes its messages, or the state changes
      // to FINISHING.
      if (mState == STATE_NORMAL) {
        float rate = calcAnimationPosition(offsetTime);

        Rect rect = floatingView.mMoveLimitRect;

        float endX = Math.min(Math.max(rect.left, (int) mTouchPositionX), rect.right);
        float endY = Math.min(Math.max(rect.top, (int) mTouchPositionY), rect.bottom);

        params.x = (int) (mStartX + (endX - mStartX) * rate);
        params.y = (int) (mStartY + (endY - mStartY) * rate);

        try {
          windowManager.updateViewLayout(floatingView, params);
        } catch (Exception e) {
          e.printStackTrace();
        }

        sendMessageAtTime(newMessage(code, TYPE_UPDATE),
            SystemClock.uptimeMillis() + ANIMATION_REFRESH_TIME_MILLIS);
      } else if (mState == STATE_INTERSECTING) {
        float rate = calcAnimationPosition(offsetTime);

        // Subtracts half the view size so the view's center, not its corner, lands on the target.
        float endX = mTargetPositionX - floatingView.getWidth() / 2;
        float endY = mTargetPositionY - floatingView.getHeight() / 2;

        params.x = (int) (mStartX + (endX - mStartX) * rate);
        params.y = (int) (mStartY + (endY - mStartY) * rate);

        try {
          windowManager.updateViewLayout(floatingView, params);
        } catch (Exception e) {
          e.printStackTrace();
        }

        sendMessageAtTime(newMessage(code, TYPE_UPDATE),
            SystemClock.uptimeMillis() + ANIMATION_REFRESH_TIME_MILLIS);
      }
    }

    /**
     * Easing curve that overshoots, then settles: t = 0 gives 0, it peaks near 1.1 around t =
     * 0.39, the branches meet at t = 0.4 at about 1.098, and t = 1 gives 4(0.076)² - 4(0.076)² + 1
     * = 1.
     */
    private static float calcAnimationPosition(float offsetTime) {
      float rate;
      if (offsetTime <= 0.4) {
        rate = (float) (0.55 + 0.55 * Math.sin((8.0564 * (offsetTime) - (Math.PI / 2))));
      } else {
        rate = (float) (4.0 * Math.pow(0.417 * offsetTime - 0.341, 2.0)
            - 4.0 * Math.pow(0.417 - 0.341, 2.0) + 1.0);
      }
      return rate;
    }

    void sendAnimationMessageDelayed(int code, long delayMillis) {
      sendMessageAtTime(newMessage(code, TYPE_FIRST),
          SystemClock.uptimeMillis() + delayMillis);
    }

    void sendAnimationMessage(int code) {
      sendMessage(newMessage(code, TYPE_FIRST));
    }

    /**
     * Message.obtain reuses pooled messages; what carries the animation code and arg1 the type.
     */
    private static Message newMessage(int code, int type) {
      Message msg = Message.obtain();
      msg.what = code;
      msg.arg1 = type;
      return msg;
    }

    void updateTouchPosition(float x, float y) {
      mTouchPositionX = x;
      mTouchPositionY = y;
    }

    void updateTargetPosition(float x, float y) {
      mTargetPositionX = x;
      mTargetPositionY = y;
    }

    /**
     * Only a real change raises the flag, so repeated calls with the same state do not restart the
     * easing.
     */
    void setState(int state) {
      if (mState != state) {
        mIsChangeState = true;
      }
      mState = state;
    }

    int getState() {
      return mState;
    }
  }

  /**
   * When the delayed message fires, it marks the move accepted so the release snaps to an edge
   * instead of clicking, then calls the listener, which must be set by then.
   */
  static class LongPressHandler extends Handler {
    private static final int LONG_PRESSED = 0;

    private WeakReference<FloatingView> mFloatingView;

    LongPressHandler(FloatingView floatingView) {
      mFloatingView = new WeakReference<>(floatingView);
    }

    @Override public void handleMessage(Message msg) {
      final FloatingView floatingView = mFloatingView.get();
      if (floatingView == null) {
        removeMessages(LONG_PRESSED);
        return;
      }
      floatingView.mIsMoveAccept = true;
      floatingView.onLongPressListener.onLongPress(floatingView);
    }
  }

  /**
   * DEFAULT snaps to the nearest edge, LEFT and RIGHT pin to that side, EXACT_POSITION keeps the
   * requested spot within the limits.
   */
  private static final int DEFAULT_MOVE_DIRECTION = 0;
  private static final int MOVE_DIRECTION_LEFT = 1;
  private static final int MOVE_DIRECTION_RIGHT = 2;
  private static final int MOVE_DIRECTION_EXACT_POSITION = 3;

  private static final float MOVE_THRESHOLD_DP = 8f;
  private static final float MOVE_TO_EDGE_OVERSHOOT_TENSION = 1f;
  private static final long MOVE_TO_EDGE_DURATION = 100;
  /**
   * Alpha while touched and right after close, before the fade to mAlpha.
   */
  public static final float ALPHA_DEFAULT = 0.9f;
}
