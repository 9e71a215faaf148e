package com.evvidor.boxe2;

/**
 * Attribute index constants paired with the resource id arrays below; each index constant is a
 * position in its array.
 */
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
  public static final int[] PtrClassicHeader = new int[] { 2130837513 };
  public static final int[] PtrFrameLayout;

  static
  {
    // The array order must match the PtrFrameLayout_ index constants above, 0 through 7.
    int[] arrayOfInt = new int[8];
    arrayOfInt[0] = 2130837505;//ptr_content;
    arrayOfInt[1] = 2130837506;//ptr_duration_to_close;
    arrayOfInt[2] = 2130837507;//ptr_duration_to_close_header;
    arrayOfInt[3] = 2130837508;//ptr_header;
    arrayOfInt[4] = 2130837509;//ptr_keep_header_when_refresh;
    arrayOfInt[5] = 2130837510;//ptr_pull_to_fresh;
    arrayOfInt[6] = 2130837511;//ptr_ratio_of_header_height_to_refresh;
    arrayOfInt[7] = 2130837512;//ptr_resistance;
    PtrFrameLayout = arrayOfInt;
  }

  public static final int RoundImageView_borderRadius = 0;
  public static final int RoundImageView_type = 1;
  public static final int[] RoundImageView;

  static
  {
    // Positions match RoundImageView_borderRadius (0) and RoundImageView_type (1).
    int[] arrayOfInt = new int[2];
    arrayOfInt[0] = 2130837504;
    arrayOfInt[1] = 2130837514;
    RoundImageView = arrayOfInt;
  }
}
