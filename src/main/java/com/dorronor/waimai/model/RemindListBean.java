package com.dorronor.waimai.model;

import java.util.List;

/**
 * Reply of client/waimai/remind/items.
 */
public class RemindListBean {
    public String error;
    public String message;
    public DataBean data;

    public static class DataBean {
        public List<RemindBean> items;

        public static class RemindBean {
            public String remind_id;
            /** "1" on, "0" off */
            public String status;
            public String remind_time;
            /** day indexes "0" (Sunday) to "6" */
            public List<String> remind_week;
        }
    }
}
