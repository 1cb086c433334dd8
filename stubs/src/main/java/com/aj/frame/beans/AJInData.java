/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.beans;

import com.aj.frame.api.Ids;
import com.aj.frame.idstring.IdString;

/**
 * 处理器的输入数据
 */
public class AJInData extends AJData {
	private static final long serialVersionUID = 1L;
	private String sourceProcessorId;
	private String targetProcessorId;

	public AJInData(String targetProcessorId, Object... datas) {
		this.targetProcessorId = targetProcessorId;
		putData(datas);
	}

	public AJInData(String sourceProcessorId, String targetProcessorId, Object... datas) {
		this.sourceProcessorId = sourceProcessorId;
		this.targetProcessorId = targetProcessorId;
		putData(datas);
	}

	public String getSourceProcessorId() {
		return sourceProcessorId;
	}

	public String getTargetProcessorId() {
		return targetProcessorId;
	}

	public void setTargetProcessorId(String targetProcessorId) {
		this.targetProcessorId = targetProcessorId;
	}

	/** 以相同的会话数据创建新的输入数据 */
	public AJInData createAJInData(String sourceProcessorId, String targetProcessorId, Object... datas) {
		AJInData indata = new AJInData(sourceProcessorId, targetProcessorId, datas);
		indata.getSessionData().setGid(getSessionData().getGid());
		indata.getSessionData().setCi(getSessionData().getCi());
		return indata;
	}

	public AJOutData createAJOutData() {
		return createAJOutData(Ids.Ajf.Errors.成功);
	}

	public AJOutData createAJOutData(Object... datas) {
		return createAJOutData(Ids.Ajf.Errors.成功, datas);
	}

	public AJOutData createAJOutData(IdString idString, Object... datas) {
		AJOutData outdata = new AJOutData(idString.getId(), idString.getString());
		outdata.getSessionData().setGid(getSessionData().getGid());
		outdata.getSessionData().setCi(getSessionData().getCi());
		outdata.putData(datas);
		return outdata;
	}

	/** 以code为编码、message的文字为消息创建输出数据 */
	public AJOutData createAJOutData(IdString code, IdString message) {
		AJOutData outdata = createAJOutData(code);
		outdata.setMessage(message.getString());
		return outdata;
	}
}
