/*
 * Host-side export for one template code. execute returns one page of matching rows plus the total
 * count; the example export counts pages from 1.
 */
package com.el.coordinator.boot.fsm.service.exportdata;

import com.el.coordinator.core.common.jpa.vo.PagingVO;

import java.io.Serializable;

/**
 * @Description: 数据导出服务，由宿主应用按模板编码提供
 */
public interface DataExport<P extends Serializable, R extends Serializable> {

    String getTmplCode();

    PagingVO<R> execute(P queryParam, int page, int size);
}
