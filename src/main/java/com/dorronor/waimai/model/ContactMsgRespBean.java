package com.dorronor.waimai.model;

import java.util.List;

/**
 * Reply of client/waimai/msg/getmsgitems: a page of messages, newest first.
 */
public class ContactMsgRespBean {
    public String error;
    public String message;
    public DataBean data;

    public static class DataBean {
        public List<MessageBean> items;
    }
}
