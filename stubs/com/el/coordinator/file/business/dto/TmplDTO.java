package com.el.coordinator.file.business.dto;

import lombok.Data;

import java.util.List;

/**
 * Stand-in for the file server's DTO, which cannot be had: a data template. attributes holds the
 * title rows and, at fieldTypeRow (1-based), the row of field names; -1 means no limit.
 */
@Data
public class TmplDTO {

    private String code;

    private Boolean enabled;

    private Boolean export;

    private List<List<String>> attributes;

    private Integer headRow;

    private Integer fieldTypeRow;

    private Integer dataLimitPer;

    private Integer asyncThreshold;

    private Integer concurrentLimit;
}
