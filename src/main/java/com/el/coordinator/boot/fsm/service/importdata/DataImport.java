package com.el.coordinator.boot.fsm.service.importdata;

import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;

import java.util.List;

/**
 * @Description: 数据导入服务，由宿主应用按模板编码提供
 */
public interface DataImport<T> {

    String getTmplCode();

    /**
     * startRow: the sheet row of the first item in dataList.
     */
    ImportResultRespVO.SyncResult execute(List<T> dataList, int startRow);
}
