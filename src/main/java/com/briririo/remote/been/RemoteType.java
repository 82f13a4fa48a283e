/*
 * String constants naming remote types; each value equals its constant's name, except SOUND_BOX.
 */
package com.briririo.remote.been;

public class RemoteType {
	
    public static final String RF_ONE_KEY = "RF_ONE_KEY"; // 一键开关	
    public static final String RF_TWO_KEY = "RF_TWO_KEY"; // 二键开关
    public static final String RF_THREE_KEY = "RF_THREE_KEY"; // 三键开关	
    public static final String TV = "TV"; // 电视
    public static final String STB = "STB"; // 机顶盒	
    /**
     * The stored value is MUSIC rather than SOUND_BOX, so comparisons against saved data must use
     * MUSIC.
     */
    public static final String SOUND_BOX = "MUSIC"; // 音箱
    public static final String XIAO_MI_BOX = "XIAO_MI_BOX"; // 小米盒子	
    public static final String AIR_CONDITION = "AIR_CONDITION"; // 空调
    public static final String ITV = "ITV";
    public static final String COTSTOM = "COTSTOM"; // 自定义
}
