/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.beans;

/**
 * 分页与排序信息，页号从1开始；查询后写回总数。
 */
public class PagingInfo implements AJFrameBean {
	private static final long serialVersionUID = 1L;

	public enum OrderType {
		ASC, DESC
	}

	private Integer pageNo = 1;
	private Integer pageSize;
	private Integer totalSize;
	private Integer totalPageNumber;
	private String[] orderPropertyNames;
	private OrderType orderType = OrderType.ASC;

	public PagingInfo() {
	}

	public PagingInfo(int pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	public void setPageNo(Integer pageNo) {
		this.pageNo = pageNo;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(Integer totalSize) {
		this.totalSize = totalSize;
	}

	public Integer getTotalPageNumber() {
		return totalPageNumber;
	}

	public void setTotalPageNumber(Integer totalPageNumber) {
		this.totalPageNumber = totalPageNumber;
	}

	public String[] getOrderPropertyNames() {
		return orderPropertyNames;
	}

	public void setOrderPropertyNames(String[] orderPropertyNames) {
		this.orderPropertyNames = orderPropertyNames;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
	}

	@Override
	public String[] importantFieldValues() {
		return new String[] { pageNo + "", pageSize + "", totalSize + "" };
	}
}
