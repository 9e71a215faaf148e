/*
 * Adds nothing to TyBaseFragment except the fixed pageIndex set at construction.
 */
package cn.evtavik.frame;

/**
 * 底部菜单第1个（首页）容器页，pageIndex 0
 */
public class HomeFragment extends TyBaseFragment {

    public HomeFragment() {
        pageIndex = 0;
    }
}
