package com.dorronor.waimai.model;

import java.util.List;

/**
 * Reply of the live endpoints: a page of lives and, for a shop's page, the shop.
 */
public class LiveListDataBean {
    public String error;
    public String message;
    public DataBean data;

    public static class DataBean {
        public List<ItemsBean> items;
        public ShopBean shop;

        public static class ItemsBean {
            public String live_id;
            public String title;
            public String cover;
            /** 0 living, 1 not started, 2 replay */
            public String status;
            public String shop_id;
            public String shop_title;
            public String shop_logo;
            public String is_subscribe;
            public String start_time_label;
        }

        public static class ShopBean {
            public String shop_id;
            public String logo;
            public String title;
            public String sub_count;
            public String is_subscribe;
        }
    }
}
