/*
 * Adds nothing to TyBaseFragment except the fixed pageIndex set at construction.
 */
package cn.evtavik.frame;

/**
 * 底部菜单第5个容器页，pageIndex 4
 */
public class FifthFragment extends TyBaseFragment {

    public FifthFragment() {
        pageIndex = 4;
    }
}
