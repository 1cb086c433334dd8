/*
 * Abstract base shared by the user-model beans; declares only a serialVersionUID.
 */
package com.aj.frame.um;

import com.aj.frame.beans.AJFrameBean;

/**
 * 用户存储模型中的bean（领域对象）的父类
 */
public abstract class UsmBeanAbstract implements AJFrameBean {

	private static final long serialVersionUID = 1279727069748301273L;
	

}
