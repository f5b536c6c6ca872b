package com.dorronor.waimai.model;

import java.io.Serializable;

/**
 * The ordering party handed to the shop page in its intent.
 */
public class OrderingPersonBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
