package com.el.coordinator.file.business.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the file server's DTO, which cannot be had: the outcome of an import or export.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportResultDTO {

    private Boolean success;

    private Long numSuc;

    private String failMsg;

    private String fileCode;
}
