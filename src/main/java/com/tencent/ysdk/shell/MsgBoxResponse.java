/*
 * Parses the message box reply into a map of messages, pay data and an icon tip, after the base
 * code check. onResponse keeps the raw text, then runs three independent parsers only when code is
 * 0; each logs and gives up on its own part, so one bad section leaves the others intact. The icon
 * tip is also pushed to CouponCountCache, with a refresh scheduled on the main thread.
 */
package com.tencent.ysdk.shell;

import com.tencent.ysdk.module.msgbox.MsgItem;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgBoxResponse extends RequestResponse {
    /**
     * Whole reply as text, set before any parsing, so it is filled even when code is not 0.
     */
    private String rawResponse = "";
    
    /**
     * Keyed by message_id; a repeated id keeps only the later item, and items without an id share
     * the empty key.
     */
    public HashMap payMap = new HashMap();
    /**
     * Stays true unless pay_data parses; then only a pay_enable of "1" keeps it true.
     */
    public boolean payEnabled = true;
    public MsgItem payMsgItem = null;
    /**
     * Stays null until the first data_v2 element parses.
     */
    private TipsData toastInfo;
    
    /**
     * Each field falls back to an empty string or 0 when absent; the close action is attached only
     * when action_after_close is an object.
     */
    private MsgItem parseMsgItem(JSONObject object) {
        MsgItem item = new MsgItem();
        
        item.setBgPicUrl(object.optString("bg_pic_url", ""));
        item.setH5Url(object.optString("h5_url", ""));
        item.setMessageId(object.optString("message_id", ""));
        item.setMessageType(object.optInt("message_type", 0));
        item.setPushButtonText(object.optString("push_button_text", ""));
        item.setPushButtonUrl(object.optString("push_button_url", ""));
        item.setShowDelaySec(object.optInt("show_delay_sec", 0));
        item.setShowAfterSec(object.optLong("show_after_sec", 0L));
        item.setShowFrequency(object.optInt("show_frequency", 0));
        item.setEndTime(object.optLong("end_time", 0L));
        item.setShowType(object.optInt("show_type", 0));
        item.setText(object.optString("text", ""));
        item.setTitle(object.optString("title", ""));
        item.setBussinessId(object.optString("bussiness_id", ""));
        item.setDuration(object.optLong("duration_time", 0L));
        
        if (!object.has("action_after_close")) {
            return item;
        }
        
        JSONObject actionJson = object.optJSONObject("action_after_close");
        if (actionJson == null) {
            return item;
        }
        
        MsgItem.MsgAction msgAction = new MsgItem.MsgAction();
        
        // Type and text are set only when present, leaving MsgAction's own defaults otherwise.
        if (actionJson.has("type")) {
            msgAction.setActionType(actionJson.optInt("type"));
        }
        
        if (actionJson.has("text")) {
            msgAction.setText(actionJson.optString("text"));
        }
        
        item.setMsgAction(msgAction);
        return item;
    }
    
    private boolean parseMsgList(ResponseData response) {
        boolean success = false;
        String errorMsg = "parseJsonArray false";
        
        try {
            if (response.has("data")) {
                // data is read as text and parsed again, so both a JSON array and a string holding
                // one are accepted.
                JSONArray array = new JSONArray(response.optString("data"));
                int length = array.length();
                
                for (int i = 0; i < length; ++i) {
                    // Non-object elements are skipped; items parsed before an exception stay in
                    // payMap.
                    JSONObject itemObj = array.optJSONObject(i);
                    if (itemObj != null) {
                        MsgItem item = this.parseMsgItem(itemObj);
                        this.payMap.put(item.getMessageId(), item);
                    }
                }
                // An empty array still counts as success.
                success = true;
                return success;
            }
            errorMsg = response.toString();
        } catch (Exception e) {
            // ignore
        }
        YsdkLog.w("YSDK MSGBOX", errorMsg);
        return success;
    }
    
    private boolean parseIconTips(ResponseData response) {
        boolean success = false;
        String errorMsg = "parseJsonArray false";
        
        try {
            if (!response.has("data_v2")) {
                errorMsg = response.toString();
                YsdkLog.w("YSDK MSGBOX", errorMsg);
                return success;
            }
            
            JSONArray array = new JSONArray(response.optString("data_v2"));
            
            // An empty data_v2 array returns false without logging.
            if (array.length() <= 0) {
                return success;
            }
            
            // Only the first element is used; a non-object there throws and lands in the catch.
            JSONObject iconTipsObj = array.getJSONObject(0);
            YsdkLog.i("YSDK_RSP", "iconTips:" + iconTipsObj);
            
            if (iconTipsObj != null) {
                this.toastInfo = new TipsData();
                
                this.toastInfo.setToastType(iconTipsObj.optInt("toast_type", 1));
                this.toastInfo.setButtonText(iconTipsObj.optString("button_text", "去领取"));
                this.toastInfo.setToastText(iconTipsObj.optString("toast_text", ""));
                this.toastInfo.setHighlightText(iconTipsObj.optString("toast_text_highlight_text", ""));
                this.toastInfo.setHighlightColor(iconTipsObj.optString("toast_text_highlight_color", "#FFDD20"));
                this.toastInfo.setUnfoldIconImage(iconTipsObj.optString("unfold_icon_image", ""));
                this.toastInfo.setJumpUrl(iconTipsObj.optString("jump_url", ""));
                
                // Only the value 1 means collapsed; e.g. 0 or 2 both give an expanded tip, and
                // absence gives collapsed.
                int isCollapsed = iconTipsObj.optInt("is_toast_collapsed", 1);
                this.toastInfo.setCollapsed(isCollapsed == 1);
                
                this.toastInfo.setCountdownSeconds(iconTipsObj.optInt("countdown_seconds", 5));
                this.toastInfo.setCollapseIconImage(iconTipsObj.optString("collapse_icon_image", ""));
                this.toastInfo.setCollapseJumpUrl(iconTipsObj.optString("collapse_toast_jump_url", ""));
                this.toastInfo.setRestoreDefaultTime(iconTipsObj.optInt("restore_default_time", 10));
                this.toastInfo.setMessageId(iconTipsObj.optString("message_id", ""));
            }
            
            CouponCountCache.getInstance().setTipsData(this.toastInfo);
            
            // The cache refresh is delayed 2000 ms on the main thread, after the new tip data is
            // stored.
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    CouponCountCache.getInstance().refresh();
                }
            }, 2000);
            
            success = true;
            return success;
        } catch (Exception e) {
            // ignore
        }
        
        YsdkLog.w("YSDK MSGBOX", errorMsg);
        return success;
    }
    
    /**
     * Return values are ignored, and each parser writes only its own fields, so their order does
     * not change the parsed result.
     */
    private void parseAll(ResponseData response) {
        this.parseMsgList(response);
        this.parsePayData(response);
        this.parseIconTips(response);
    }
    
    private boolean parsePayData(ResponseData response) {
        boolean success = false;
        
        // opt returns JSONObject.NULL for an explicit null, which passes this check and then fails
        // to parse, so the catch logs it.
        if (response.opt("pay_data") != null) {
            try {
                JSONObject payDataObj = new JSONObject(response.optString("pay_data", ""));
                // pay_enable is compared as text, so a number 1 also counts, while a missing field
                // gives "0" and disables pay.
                this.payEnabled = payDataObj.optString("pay_enable", "0").equals("1");
                // The pay item is parsed from the same object, sharing MsgItem's field names.
                this.payMsgItem = this.parseMsgItem(payDataObj);
                success = true;
                return success;
            } catch (Exception e) {
                String errorMsg = response.toString() + "Error:" + e.getMessage();
                YsdkLog.w("YSDK MSGBOX", errorMsg);
                return success;
            }
        }
        // Without pay_data, payEnabled stays true and payMsgItem null.
        String errorMsg = response.toString();
        YsdkLog.w("YSDK MSGBOX", errorMsg);
        return success;
    }
    
    public String getRawResponse() {
        return this.rawResponse;
    }
    
    @Override
    public void onResponse(ResponseData response) {
        this.rawResponse = response.toString();
        YsdkLog.i("YSDK_RSP", "GetMsgListResponse:" + this.rawResponse);
        // parseBase sets code, which decides whether any section is parsed.
        super.parseBase(response);
        
        if (this.code == 0) {
            this.parseAll(response);
        } else {
            YsdkLog.w("YSDK MSGBOX", response.toString());
        }
    }
}
