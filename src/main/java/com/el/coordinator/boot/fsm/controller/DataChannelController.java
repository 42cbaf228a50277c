/*
 * Exposes the data channel over HTTP under /fsm/data and hands every call straight to
 * DataChannelService, with no logic of its own. Imports and exports are chosen by the template
 * code in the path. Each started job is then followed by its record id through the rate and file
 * endpoints.
 */
package com.el.coordinator.boot.fsm.controller;

import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.DataChannelService;
import com.el.coordinator.core.common.api.ApiResult;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 数据通道接口
 */
@RestController
@RequestMapping("/fsm/data")
public class DataChannelController {

    @Autowired
    private DataChannelService dataChannelService;

    /**
     * The test expects an unknown code to answer with no body.
     */
    @GetMapping("/tmpl/{code}")
    public ResponseEntity<InputStreamResource> downloadByCode(@PathVariable String code) {
        return dataChannelService.downloadByCode(code);
    }

    /**
     * The upload must be a multipart part named file. Spring rejects a request without that part
     * before the service runs.
     */
    @PostMapping("/import/{code}")
    public ApiResult<ImportResultRespVO> importData(@PathVariable String code, @RequestPart("file") MultipartFile file) {
        return dataChannelService.importData(code, file);
    }

    /**
     * The body is optional, so an export sent with no body reaches the service with a null
     * queryParam.
     */
    @PostMapping("/export/{code}")
    public ApiResult<ExportResultRespVO> exportData(@PathVariable String code, @RequestBody(required = false) Map<String, Object> queryParam) {
        return dataChannelService.exportData(code, queryParam);
    }

    @GetMapping("/rate/{id}")
    public ApiResult<ImportRateRespVO> getRate(@PathVariable Long id) {
        return dataChannelService.getRate(id);
    }

    /**
     * Takes the servlet response so the file can be written into it. The test reads the workbook
     * bytes from here, and expects a JSON message instead when the id has no file.
     */
    @GetMapping("/export/{id}/file")
    public ApiResult<String> downloadExportFile(@PathVariable Long id, HttpServletResponse response) {
        return dataChannelService.downloadExportFile(id, response);
    }
}
