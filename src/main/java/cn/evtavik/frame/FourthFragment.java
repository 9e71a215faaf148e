/*
 * Adds nothing to TyBaseFragment except the fixed pageIndex set at construction.
 */
package cn.evtavik.frame;

/**
 * 底部菜单第4个容器页，pageIndex 3
 */
public class FourthFragment extends TyBaseFragment {

    public FourthFragment() {
        pageIndex = 3;
    }
}
