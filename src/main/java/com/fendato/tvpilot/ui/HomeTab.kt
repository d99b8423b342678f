package com.fendato.tvpilot.ui

/**
 * 首页顶级 Tab 定义。
 */
enum class HomeTab {
    /**
     * Declaration order sets ordinal and entries order, so reordering changes both.
     */
    GUOVIN,
    IVI,
    FM_HD,
    FM_ITV,
    CN,
    GLOBAL,
    FM_V6,
    FAVORITES,   // 我的收藏
    RECENT       // 最近观看
}
