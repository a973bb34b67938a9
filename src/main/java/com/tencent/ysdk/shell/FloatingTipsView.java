/*
 * Builds a timed promotional tip overlay from TipsData and reports its show, clicks and close to
 * TipsReporter. The constructor picks a left or right layout from the anchor x, starts a
 * one-second Timer countdown, wires up the buttons and applies mode-specific layout. The countdown
 * ending, the back button, and a click on the button or an icon all go through hideTips. hideTips
 * stops the timer and hands closing to TipsListener.onHide with a close flag and an animation
 * duration. The touch listeners only dim pressed views.
 */
package com.tencent.ysdk.shell;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingTipsView extends RelativeLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * Seconds left; replaced by the TipsData value in the constructor and decremented on the Timer
     * thread.
     */
    private int countdown = 5;

    private TipsListener listener;
    private TipsData tipsData;
    private TextView contentText;
    private ImageButton backButton;
    private ImageView backButtonImage;
    private ImageView floatingIcon;
    private ImageView couponMinImage;
    private Button obtainButton;
    private TextView countdownText;
    private Timer countdownTimer = null;

    public FloatingTipsView(Context context, int x, TipsData tipsData, TipsListener tipsListener) {
        super(context);

        listener = tipsListener;
        this.tipsData = tipsData;

        MainThreadExecutor.getInstance();

        String layoutName = "com_tencent_ysdk_floating_tips_view";
        // Anchors in the right half of the screen get the mirrored layout. For example, on a 1080
        // px wide screen x = 600 exceeds 540 and picks the right-hand variant.
        if (x > ScreenUtils.getScreenWidth(context) * 0.5) {
            layoutName = "com_tencent_ysdk_floating_tips_view_right";
        }

        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(layoutName), this);

        YsdkLog.debug("FloatingTipsView", "screenWidth:" + ScreenUtils.getScreenWidth(context) + ", x:" + x);


        countdownText = findViewById(ResourceUtils.getId("down_count_text"));
        countdown = tipsData.getCountdownSeconds();
        countdownText.setText(countdown + "s");
        countdownTimer = new Timer();
        // First tick after 1 s, then one each second. Starting from 5, the count reaches 0 on the
        // fifth tick, about 5 s after creation, and the tip closes with isClose true. A start
        // value of 1 or less closes it on the first tick.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The text change is posted to the main thread while the decrement stays on the
                // timer thread, so the shown number is whatever the counter holds when the post
                // runs.
                MainThreadExecutor.getInstance().post(new Runnable() {
                    public void run() {
                        if(!FloatingTipsView.this.tipsData.isCountdownHidden()) {
                            countdownText.setText(countdown + "s");
                        }
                    }
                });
                countdown--;
                if (countdown <= 0) {
                    hideTips(true, 0.35f);
                }
            }
        }, 1000, 1000);

        this.couponMinImage = findViewById(ResourceUtils.getId("coupon_min_img_view"));
        couponMinImage.setOnTouchListener(this);
        couponMinImage.setOnClickListener(this);

        this.floatingIcon = findViewById(ResourceUtils.getId("floating_icon"));
        floatingIcon.setOnClickListener(this);

        this.obtainButton = findViewById(ResourceUtils.getId("obtain_btn"));
        obtainButton.setText(tipsData.getButtonText());
        obtainButton.setOnTouchListener(this);
        obtainButton.setOnClickListener(this);

        this.backButton = findViewById(ResourceUtils.getId("floating_back_btn"));
        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(this);

        this.backButtonImage = findViewById(ResourceUtils.getId("floating_back_btn_image"));

        loadIcon();

        if (x > ScreenUtils.getScreenWidth(context) * 0.5) {
            // Mirrors the back arrow to suit the right-hand layout chosen above.
            backButtonImage.setRotation(180f);
        }
        this.contentText = findViewById(ResourceUtils.getId("content_text"));
        highlightContent();

        updateLayoutForMode(tipsData.getMode(), x);
        TipsReporter.reportShow(tipsData);
        TipsReporter.reportButtonExposure(tipsData, tipsData.getButtonText());
    }

    private void updateTipCount() {
        if(TextUtils.isEmpty(tipsData.getCouponId())) {
            return;
        }
        // A negative count is stored as 0 when written back through setCount.
        int tipCount = CouponCountCache.getInstance().getCount(tipsData.getCouponId());
        // 防止返回错误的负数
        tipCount = Math.max(tipCount, 0);
        CouponCountCache.getInstance().setCount(tipCount);
    }

    void updateLayoutForMode(int mode, int x) {
        final Context context = getContext();
        ViewGroup.MarginLayoutParams backbtnParams = (ViewGroup.MarginLayoutParams) this.backButton.getLayoutParams();
        ViewGroup.MarginLayoutParams contentTxtParams = (ViewGroup.MarginLayoutParams) this.contentText.getLayoutParams();
        ViewGroup.MarginLayoutParams obtainbtnParams = (ViewGroup.MarginLayoutParams) this.obtainButton.getLayoutParams();
        // Mode 2 shows only the small coupon image, in place of the button and floating icon, and
        // sets the text margins for the anchor's side of the screen. Every other mode shows the
        // floating icon instead.
        if (mode == 2) {
            obtainButton.setVisibility(View.GONE);
            floatingIcon.setVisibility(View.GONE);
            couponMinImage.setVisibility(View.VISIBLE);

            if (x > ScreenUtils.getScreenWidth(context) * 0.5) {
                //VIEW居左
                contentTxtParams.leftMargin = ScreenUtils.dpToPx(getContext(), 12f);
                contentTxtParams.rightMargin = ScreenUtils.dpToPx(getContext(), 40f);
                contentTxtParams.leftMargin = ScreenUtils.dpToPx(getContext(), 0f);
            } else {
                //VIEW居右
                backbtnParams.leftMargin = ScreenUtils.dpToPx(getContext(), 0f);
                contentTxtParams.rightMargin = ScreenUtils.dpToPx(getContext(), 12f);
                contentTxtParams.leftMargin = ScreenUtils.dpToPx(getContext(), 40f);
                contentTxtParams.rightMargin = ScreenUtils.dpToPx(getContext(), 0f);
            }
        } else {
            floatingIcon.setVisibility(View.VISIBLE);
            couponMinImage.setVisibility(View.GONE);
        }

        // With the countdown hidden, the close button and countdown text are removed and a 12 dp
        // margin goes on the text or button. The timer keeps running and still closes the tip.
        if(tipsData.isCountdownHidden()) { //不展示倒计时和关闭按钮
            backButton.setVisibility(View.GONE);
            backButtonImage.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            if (mode == 2) {
                if (x > ScreenUtils.getScreenWidth(context) * 0.5) {
                    //VIEW居左
                    contentTxtParams.leftMargin = ScreenUtils.dpToPx(getContext(), 12f);
                } else {
                    //VIEW居右
                    contentTxtParams.rightMargin = ScreenUtils.dpToPx(getContext(), 12f);
                }
            } else {
                int marginValue = ScreenUtils.dpToPx(getContext(), 12f);
                if (x > ScreenUtils.getScreenWidth(context) * 0.5) {
                    //VIEW居左
                    obtainbtnParams.leftMargin = marginValue;
                } else {
                    //VIEW居右
                    obtainbtnParams.rightMargin = marginValue;
                }
            }
        }else {
            backButton.setVisibility(View.VISIBLE);
            backButtonImage.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.VISIBLE);
        }

        // Reassigns the mutated params so the changed margins take effect.
        this.contentText.setLayoutParams(contentTxtParams);
        this.backButton.setLayoutParams(backbtnParams);
        this.obtainButton.setLayoutParams(obtainbtnParams);
    }

    void hideTips(boolean isClose, float duration) {
        // Synchronized because both the timer thread and click handlers call this. The timer is
        // cancelled and nulled once, but the listener is notified on every call, on whichever
        // thread made it.
        synchronized (this) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            if (listener != null) {
                listener.onHide(isClose, duration);
            }
        }
    }

    void highlightContent() {
        String txt = tipsData.getContent();
        String txtHi = tipsData.getHighlightText();
        contentText.setText(txt);
        // Only the first occurrence is coloured, and the plain content stays if the highlight text
        // is absent. Example: content "Get 10 coins" with highlight "10" gives pos 4 and end 6.
        int pos = txt.indexOf(txtHi);
        if (pos < 0) {
            return;
        }
        int end = pos + txtHi.length();
        SpannableStringBuilder sp = new SpannableStringBuilder(txt);
        // Default colour, kept when the configured colour is empty or fails to parse.
        int color = Color.parseColor("#FFDD20");
        try {
            if (!TextUtils.isEmpty(tipsData.getHighlightColor())) {
                color = Color.parseColor(tipsData.getHighlightColor());
            }
        } catch (Exception e) {
            YsdkLog.error("FloatingTipsView", "parseColor error:" + e);
        }
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        sp.setSpan(span, pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(sp);
    }

    void loadIcon() {
        if (this.tipsData == null || this.tipsData.getIcon() == null) {
            return;
        }

        Runnable action;
        ImageView target;

        // Mode 1 puts the bitmap on the floating icon; any other mode puts it on the coupon image.
        if (this.tipsData.getMode() == 1) {
            target = this.floatingIcon;
            action = new Runnable() {
                @Override
                public void run() {
                    floatingIcon.setImageBitmap(tipsData.getIcon());
                }
            };
        } else {
            target = this.couponMinImage;
            action = new Runnable() {
                @Override
                public void run() {
                    couponMinImage.setImageBitmap(tipsData.getIcon());
                }
            };
        }

        // Posted to the view's message queue, so the bitmap is set on the UI thread after the
        // constructor returns.
        target.post(action);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(obtainButton) || v.equals(this.couponMinImage) || v.equals(this.floatingIcon)) {
            // The button hides at once (duration 0) and the icons with a 0.35 animation. Both pass
            // isClose false, unlike the countdown and the back button.
            float duration = v.equals(obtainButton) ? 0f : 0.35f;
            hideTips(false, duration);
            // Runs 20 ms later on the main thread, after hideTips has already notified the
            // listener.
            MainThreadExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTipCount();
                }
            }, 20);
            if (v.equals(obtainButton)) {
                TipsReporter.reportButtonClick(this.tipsData, tipsData.getButtonText());
            }

            if (v.equals(this.couponMinImage) || v.equals(this.floatingIcon)) {
                TipsReporter.reportIconClick(this.tipsData);
            }
        } else if (v.equals(backButton)) {
            // The back button counts as a close, like the countdown ending.
            hideTips(true, 0.35f);
            TipsReporter.reportClose(this.tipsData);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        return false;
    }
}
