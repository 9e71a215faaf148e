/*
 * Adds nothing to TyBaseFragment except the fixed pageIndex set at construction.
 */
package cn.evtavik.frame;

/**
 * 底部菜单第3个容器页，pageIndex 2
 */
public class ThirdFragment extends TyBaseFragment {

    public ThirdFragment() {
        pageIndex = 2;
    }
}
