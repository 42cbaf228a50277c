package com.el.coordinator.file.business.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the file server's DTO, which cannot be had: the progress of an import or export.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportRateDTO {

    private Boolean finish;

    private Long total;

    private Long count;

    private String tmplCode;
}
