/*
 * Adds nothing to TyBaseFragment except the fixed pageIndex set at construction.
 */
package cn.evtavik.frame;

/**
 * 底部菜单第2个容器页，pageIndex 1
 */
public class SecondFragment extends TyBaseFragment {

    public SecondFragment() {
        pageIndex = 1;
    }
}
