/*
 * Contract behind the /fsm/data endpoints. Imports and exports are keyed by template code, and
 * each one leaves a record whose id drives getRate and downloadExportFile. Every method except the
 * template download answers with an ApiResult, so the tests read failures as a msg text rather
 * than an HTTP error.
 */
package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.core.common.api.ApiResult;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 数据通道服务：模板下载、导入、导出及进度查询
 */
public interface DataChannelService {

    ResponseEntity<InputStreamResource> downloadByCode(String code);

    ApiResult<ImportResultRespVO> importData(String code, MultipartFile dataFile);

    ApiResult<ExportResultRespVO> exportData(String code, Map<String, Object> queryParam);

    ApiResult<String> downloadExportFile(Long id, HttpServletResponse response);

    ApiResult<ImportRateRespVO> getRate(Long id);
}
