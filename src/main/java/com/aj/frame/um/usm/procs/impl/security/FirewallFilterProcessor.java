/*
 * Lets every request and every response through unchanged, because both filter overloads return
 * their argument as is. The check range and the maximum request count are held in fields, but
 * neither filter reads them.
 */
package com.aj.frame.um.usm.procs.impl.security;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.processor.FilterProcessorAbstract;

/**
 * 防火墙过滤处理器<br>
 */
public class FirewallFilterProcessor extends FilterProcessorAbstract {
    public FirewallFilterProcessor() {
        super();
    }

    public FirewallFilterProcessor(boolean async) {
        super(async);
    }

    @Override
    public String explain() {
        return "处理器调用行为攻击防火墙滤镜处理器";
    }

    private String timeRange="10";//检测范围

    private int maxRecords = 100;//最大请求次数

    @Override
    protected AJData filter(AJInData inData, ProcessorCaller caller) {
        //目前不做检测，请求原样通过
        return inData;
    }

    @Override
    protected AJOutData filter(AJOutData outData, ProcessorCaller caller) {
        //不进行操作
        return outData;
    }
}
