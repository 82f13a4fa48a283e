package com.briririo.remote.constant;

/**
 * 产品型号
 */
public class Product {

	/**智能红外控制器*/
	public static final String SMART_IR_CONTROLLER = "";
}
