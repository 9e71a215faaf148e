/*
 * Holds the styleable attribute arrays for the pull-to-refresh header, the pull-to-refresh frame
 * and the round image view, each paired with index constants. Each index constant is the position
 * of its attribute in the matching array; for example, PtrFrameLayout_ptr_header = 3 selects
 * R.attr.ptr_header. Reordering an array therefore requires renumbering its constants.
 */
package com.evvidor.boxe2;

public final class Styleable {
  public static final int PtrClassicHeader_ptr_rotate_ani_time = 0;
  public static final int PtrFrameLayout_ptr_content = 0;
  public static final int PtrFrameLayout_ptr_duration_to_close = 1;
  public static final int PtrFrameLayout_ptr_duration_to_close_header = 2;
  public static final int PtrFrameLayout_ptr_header = 3;
  public static final int PtrFrameLayout_ptr_keep_header_when_refresh = 4;
  public static final int PtrFrameLayout_ptr_pull_to_fresh = 5;
  public static final int PtrFrameLayout_ptr_ratio_of_header_height_to_refresh = 6;
  public static final int PtrFrameLayout_ptr_resistance = 7;
  /**
   * Arrays like these are passed to obtainStyledAttributes, and the returned TypedArray is read
   * with the index constants.
   */
  public static final int[] PtrClassicHeader = new int[] { R.attr.ptr_rotate_ani_time };
  public static final int[] PtrFrameLayout = new int[] {
    R.attr.ptr_content,
    R.attr.ptr_duration_to_close,
    R.attr.ptr_duration_to_close_header,
    R.attr.ptr_header,
    R.attr.ptr_keep_header_when_refresh,
    R.attr.ptr_pull_to_fresh,
    R.attr.ptr_ratio_of_header_height_to_refresh,
    R.attr.ptr_resistance
  };

  public static final int RoundImageView_borderRadius = 0;
  public static final int RoundImageView_type = 1;
  public static final int[] RoundImageView = new int[] { R.attr.borderRadius, R.attr.type };
}
