/*
 * Import reply that holds one of two shapes. When sync is true, syncResult gives the counts and a
 * failure text per bad row. Otherwise asyncResult gives the record id to poll for progress.
 */
package com.el.coordinator.boot.fsm.model.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @Description: 导入结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportResultRespVO {

    private Boolean sync;

    private SyncResult syncResult;

    private AsyncResult asyncResult;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SyncResult {

        private Integer total;

        private Integer numSuccess;

        private List<String> failRecords;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AsyncResult {

        private Long importId;
    }
}
