/*
 * Holds the data for one bottom-menu entry. Built-in entries come from the resource constructor,
 * and others are filled through setters. Both local resources and bitmaps are kept, each with a
 * plain and an Unsel form.
 */
package app.menu;

import android.graphics.Bitmap;

/**
 * 底部菜单项: 名称, 代码, 页面地址, 标志 (位1: 使用网络图标), 本地图标或网络图标
 */
public class FooterMenu {
    private String name;
    private String code;
    private String url;
    /**
     * Starts equal to name in the resource constructor and changes only through setTitle.
     */
    private String title;
    /**
     * The class only stores what setFlag gives and never reads these bits itself.
     */
    private int flag;
    private String iconUrl;
    private String iconUnselUrl;
    private int iconRes;
    private int iconUnselRes;
    /**
     * Bitmaps are held as given; the class never loads or recycles them.
     */
    private Bitmap iconBitmap;
    private Bitmap iconUnselBitmap;

    /**
     * Leaves every field null or 0 for the setters to fill.
     */
    public FooterMenu() {
    }

    /**
     * 内置菜单 (本地图标)
     */
    public FooterMenu(String name, String code, String url, int iconUnselRes, int iconRes) {
        this.name = name;
        this.title = name;
        this.code = code;
        this.url = url;
        this.iconUnselRes = iconUnselRes;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUnselUrl() {
        return iconUnselUrl;
    }

    public void setIconUnselUrl(String iconUnselUrl) {
        this.iconUnselUrl = iconUnselUrl;
    }

    /** 选中时的本地图标 */
    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    /** 未选中时的本地图标 */
    public int getIconUnselRes() {
        return iconUnselRes;
    }

    public void setIconUnselRes(int iconUnselRes) {
        this.iconUnselRes = iconUnselRes;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public Bitmap getIconUnselBitmap() {
        return iconUnselBitmap;
    }

    public void setIconUnselBitmap(Bitmap iconUnselBitmap) {
        this.iconUnselBitmap = iconUnselBitmap;
    }
}
