package com.tencent.ysdk.shell.libware.ui.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.tencent.ysdk.shell.DialogManager;
import com.tencent.ysdk.shell.PhoneStatementDialog;
import com.tencent.ysdk.shell.framework.AppContextHolder;

/**
 * 点击后弹出带有该文字的对话框，绘制时去掉下划线和颜色
 */
public class LinkClickableSpan extends ClickableSpan {

    private String text;

    public LinkClickableSpan(String text) {
        this.text = text;
    }

    /**
     * Opens a dialog showing this span's own text over the current Activity.
     */
    @Override
    public void onClick(View widget) {
    	DialogManager.show(new PhoneStatementDialog(AppContextHolder.getInstance().getActivity(), text));
    }

    /**
     * Underline off and no background; the text keeps its own colour, so the span's own styling
     * draws nothing.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        ds.bgColor = 0x00000000;
    }
}
