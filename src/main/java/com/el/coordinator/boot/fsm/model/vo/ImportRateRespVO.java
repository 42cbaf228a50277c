/*
 * Progress of one record; rate is percent text such as "66%".
 */
package com.el.coordinator.boot.fsm.model.vo;

import lombok.Data;

/**
 * @Description: 导入导出进度
 */
@Data
public class ImportRateRespVO {

    private String tmplCode;

    private Long total;

    private Long count;

    private Boolean finish;

    private String rate;
}
