package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.view.web.ViewContext;

import java.util.Properties;

/**
 * Helpers of the product's view controllers.
 */
public class PMPControllerUtil {
    /** The columns of the view whose values are masked when shown: none of the views masks any. */
    public static Properties getCustomRedactConfiguration(ViewContext vc) {
        return new Properties();
    }
}
