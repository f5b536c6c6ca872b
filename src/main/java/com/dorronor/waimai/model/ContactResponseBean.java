package com.dorronor.waimai.model;

import java.util.List;

/**
 * Plain reply of the chat endpoints; data.items holds the quick phrases of client/waimai/phrase/items.
 */
public class ContactResponseBean {
    public String error;
    public String message;
    public DataBean data;

    public static class DataBean {
        public List<ItemsBean> items;

        public static class ItemsBean {
            public String phrase_id;
            public String content;
        }
    }
}
