package com.dorronor.waimai.model;

/**
 * One chat message; also the row of WechatMsgAdapter.
 */
public class MessageBean {
    public String msg_id;
    public String order_id;
    /** member, shop or staff */
    public String from_type;
    /** text, image or voice */
    public String msg_type;
    /** the text, or the URL of the image or voice file */
    public String content;
    public String voice_length;
    public String dateline;
    public String dateline_label;
    public String shop_title;
    public String shop_logo;
    public String content_format;
}
