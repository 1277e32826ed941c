/*
 * Lets a fragment choose the toolbar's navigation icon, which updateNavigationIcon reads.
 */
package com.ralrorel.mobile.ui

interface IndicatorHolder {
    enum class IndicatorStyle {
        UNDEFINE, ARROW, CROSS, NONE
    }

    val indicatorStyle: IndicatorStyle?
}
