package com.dorronor.waimai.model;

/**
 * Reply of client/waimai/msg/getmsgdetail: the people of an order's chat.
 */
public class ContactPersonsInfoBean {
    public String error;
    public String message;
    public DataBean data;

    public static class DataBean {
        public ItemsBean items;

        public static class ItemsBean {
            public String kefu_mobile;
            public StaffBean staff;
            public ShopBean shop;
            public MemberBean member;

            public static class StaffBean {
                public String staff_id;
                public String name;
                public String face;
            }

            public static class ShopBean {
                public String shop_id;
                public String title;
                public String logo;
            }

            public static class MemberBean {
                public String uid;
                public String nickname;
                public String face;
            }
        }
    }
}
