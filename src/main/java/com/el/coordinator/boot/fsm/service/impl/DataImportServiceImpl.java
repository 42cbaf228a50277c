/*
 * Runs template-driven Excel imports and exports and tracks each run in a record that holds its
 * row count, its progress and its result. Each run is checked against its template first, which
 * may also claim a slot in a per-template concurrency limiter, and the record is saved before any
 * work starts. Imports parse the whole uploaded file. Exports pull data in pages of 500 into a
 * temporary file copied from the template. Runs at or under the template's async threshold finish
 * within the request; larger ones run on a background future that stores progress for getRate.
 * Every path ends in afterImport, which releases the limiter and writes the record's outcome in
 * the background.
 */
package com.el.coordinator.boot.fsm.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.el.coordinator.boot.fsm.convert.TmplImportConvert;
import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.DataChannelService;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.FileUserService;
import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.boot.fsm.support.DataExportServiceFactory;
import com.el.coordinator.boot.fsm.support.DataImportServiceFactory;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.boot.fsm.util.excel.ExcelImportUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 实现类
 */
@Slf4j
@Service
public class DataImportServiceImpl implements DataChannelService {

    @Autowired
    private FsmTmplSupport fsmTmplSupport;

    @Autowired
    private DataImportServiceFactory dataImportServiceFactory;

    @Autowired
    private DataExportServiceFactory dataExportServiceFactory;

    @Autowired(required = false)
    private FileUserService fileUserService;

    @Autowired
    private FileService fileService;

    /**
     * Used both as the page size for export queries and as the marker for the last page: a page
     * with fewer records ends the export.
     */
    private final static int PAGE_SIZE = 500;

    /**
     * On startup, records left unfinished are closed in the background as failed with a fixed
     * message, since their futures are gone. The success count is taken from the cached progress
     * when an entry exists; otherwise numSuc is not set. Errors are only logged, so startup is not
     * blocked or failed.
     */
    @PostConstruct
    private void init() {
        CompletableFuture.runAsync(() -> {
            List<Long> importIds = fsmTmplSupport.getUnFinished();

            if (CollUtil.isNotEmpty(importIds)) {
                for (Long id : importIds) {
                    ImportRateDTO rateDTO = fsmTmplSupport.getImportRateFromCache(id);

                    ImportResultDTO resultDTO = ImportResultDTO.builder()
                            .success(false)
                            .failMsg("系统异常停止")
                            .build();
                    if (rateDTO != null) {
                        resultDTO.setNumSuc(rateDTO.getCount());
                    }

                    fsmTmplSupport.updateImportResult(id, resultDTO);
                }
            }

        }).exceptionally(throwable -> {
            log.warn("处理未导入结束的失败", throwable);
            return null;
        });
    }

    @Override
    public ResponseEntity<InputStreamResource> downloadByCode(String code) {
        return fsmTmplSupport.downloadByCode(code);
    }

    /**
     * Call order matters. The template is validated (which may claim a limiter slot), the record
     * is saved, and the import is run. Each failure after validation goes through afterImport, so
     * any slot claimed is released. A save failure passes a null id, so afterImport writes no
     * record and only releases the slot.
     */
    @Override
    public ApiResult<ImportResultRespVO> importData(String code, MultipartFile dataFile) {
        TmplDTO tmplDTO = fsmTmplSupport.getTmplByCode(code);
        String msg = validateBeforeImport(tmplDTO);
        if (msg != null) {
            return ApiResult.fail(msg);
        }

        //保存导入记录
        Long importId = null;
        try {
            importId = saveRecord(tmplDTO, dataFile, null);
        } catch (Exception exception) {
            afterImport(tmplDTO, null, null, ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导入失败，文件服务器异常");
        }

        DataImportServiceFactory.ServiceMetaData dataImportService = dataImportServiceFactory.getDataImportService(code);

        //开始导入
        ImportResultRespVO respVO = null;
        try {
            // startImport either finishes the import or hands it to a background future;
            // respVO.getSync() tells which path ran.
            respVO = startImport(importId, tmplDTO, dataFile, dataImportService);
        } catch (Exception exception) {
            log.error("导入失败", exception);
            afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(exception).getMessage());
            // Only a BusinessException's message is shown to the caller; other exception messages
            // reach only the log and the record.
            return ApiResult.fail("导入失败" + (exception instanceof BusinessException ? "，" + exception.getMessage() : ""));
        }

        // Only the synchronous path updates the record here, with its fail records joined as the
        // asynchronous path does. The asynchronous path updates it in the whenComplete callback
        // in startImport.
        if (Boolean.TRUE.equals(respVO.getSync())) {
            //同步，修改import记录
            afterImport(tmplDTO, importId, Long.valueOf(ObjectUtil.defaultIfNull(respVO.getSyncResult().getNumSuccess(), 0)),
                    CollUtil.join(respVO.getSyncResult().getFailRecords(), "；"));
        }

        return ApiResult.ok(respVO);
    }

    /**
     * Mirrors importData. The response carries the sync flag and the record id, which a caller can
     * use with getRate and downloadExportFile once an asynchronous export ends.
     */
    @Override
    public ApiResult<ExportResultRespVO> exportData(String code, Map<String, Object> queryParam) {
        TmplDTO tmplDTO = fsmTmplSupport.getTmplByCode(code);
        // validateBeforeImport takes the export branch when the template's export flag is TRUE.
        String msg = validateBeforeImport(tmplDTO);
        if (msg != null) {
            return ApiResult.fail(msg);
        }

        //保存导出记录
        Long importId = null;
        try {
            // Passes the raw query map and no file, so the saved record carries the export
            // parameters.
            importId = saveRecord(tmplDTO, null, queryParam);
        } catch (Exception exception) {
            afterImport(tmplDTO, null, null, ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导出失败，文件服务器异常");
        }

        DataExportServiceFactory.ServiceMetaData dataExportService = dataExportServiceFactory.getDataExportService(code);

        //开始导出
        boolean sync = false;
        try {
            sync = startExport(importId, tmplDTO, queryParam, dataExportService);
        } catch (Exception exception) {
            log.error("导出失败", exception);
            afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导出失败" + (exception instanceof BusinessException ? "，" + exception.getMessage() : ""));
        }

        return ApiResult.ok(new ExportResultRespVO(sync, importId));
    }

    /**
     * FORMATTER_MILLISECOND only names files; the other two format dates both in the mapper and in
     * export cells, so parsed and written values use the same patterns.
     */
    private static final DateTimeFormatter FORMATTER_MILLISECOND = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    private static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Converts query maps into parameter objects and result beans into maps. Unknown properties
     * are ignored, so extra query keys do not fail the conversion. Empty beans do not fail either.
     */
    private final static ObjectMapper OBJECT_MAPPER = new Jackson2ObjectMapperBuilder()
            .serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(FORMATTER_DATETIME))
            .deserializerByType(LocalDateTime.class, new LocalDateTimeDeserializer(FORMATTER_DATETIME))
            .serializerByType(LocalDate.class, new LocalDateSerializer(FORMATTER_DATE))
            .deserializerByType(LocalDate.class, new LocalDateDeserializer(FORMATTER_DATE))
            .failOnUnknownProperties(false).failOnEmptyBeans(false)
            .build();

    /**
     * The first page (page 1) is fetched here and reused as the first page written, and its total
     * drives the checks. Example: with dataLimitPer 5000 and a total of 6000, a BusinessException
     * is thrown; with asyncThreshold 1000 and a total of 800, the export runs synchronously.
     */
    private boolean startExport(Long importId, TmplDTO tmplDTO, Map<String, Object> queryParam, DataExportServiceFactory.ServiceMetaData dataExportService) {
        //转换查询参数
        Serializable param = convertParam(queryParam, dataExportService.getParamType());

        //执行第一次导出
        PagingVO<Serializable> queryResult = dataExportService.getDataExport().execute(param, 1, PAGE_SIZE);

        // An empty result is turned into a failure before any file or record count is touched.
        if (queryResult == null || queryResult.getTotal() == 0) {
            throw new BusinessException("没有符合条件的数据");
        }

        //一次限制导出数量
        Integer limit = tmplDTO.getDataLimitPer();
        // A limit of null or -1 means no limit.
        if (limit != null && limit != -1 && queryResult.getTotal() > limit) {
            throw new BusinessException("每次最多允许导出" + limit + "条");
        }

        //修改导入条数
        CompletableFuture.runAsync(() -> {
            // Runs in the background; a failure there is not handled by this method.
            fsmTmplSupport.updateImportNum(importId, queryResult.getTotal());
        });

        //创建导出文件
        File file = createExportFile(tmplDTO.getCode());

        //判断是同步还是异步
        boolean sync = tmplDTO.getAsyncThreshold() == null || tmplDTO.getAsyncThreshold() == -1 || queryResult.getTotal() <= tmplDTO.getAsyncThreshold();

        // autoCloseStream lets the writer close the file stream when write2Excel calls finish.
        ExcelWriterBuilder writeBuilder = EasyExcelFactory.write(file).autoCloseStream(true);

        if (sync) {
            exportSync(importId, writeBuilder, file, tmplDTO, queryResult, param, dataExportService.getDataExport());
            return true;
        }

        exportAsync(importId, writeBuilder, file, tmplDTO, queryResult, param, dataExportService.getDataExport());
        return false;
    }

    /**
     * Returns at once. The future writes the file, and its completion callback clears the cached
     * progress before recording the outcome, so getRate then falls back to the stored record.
     */
    private void exportAsync(Long importId, ExcelWriterBuilder writeBuilder, File file, TmplDTO tmplDTO, PagingVO<Serializable> pageData, Serializable queryParam, DataExport<Serializable, Serializable> dataExport) {
        CompletableFuture.supplyAsync(() -> write2Excel(false, importId, writeBuilder, tmplDTO, pageData, queryParam, dataExport)).whenComplete((ret, throwable) -> {
            fsmTmplSupport.removeImportRate(importId);

            if (throwable == null) {
                // afterImport uploads and then deletes the file; the stored file code is what
                // downloadExportFile later looks up.
                afterImport(tmplDTO, importId, ret, null, file);
            } else {
                // On failure the temp file is deleted here because afterImport receives no file to
                // upload.
                file.delete();
                afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(throwable).getMessage());
                log.error("导出数据时出现异常：", throwable);
            }
        });

    }

    /**
     * Streams a finished export's stored file to the response. It returns null on success because
     * the body has already been written to the servlet response.
     */
    @Override
    public ApiResult<String> downloadExportFile(Long id, HttpServletResponse response) {
        String code = fsmTmplSupport.getRecordFileCode(id);
        if (StrUtil.isBlank(code)) {
            return ApiResult.fail("文件不存在");
        }

        // Headers are set before the output stream is taken, since they cannot change once the
        // body starts.
        wrapResponseForDownload(response);

        try {
            fileService.download(code, response.getOutputStream(), null);
            return null;
        } catch (IOException e) {
            log.error("下载导出文件失败", e);
            return ApiResult.fail("下载导出文件失败");
        }
    }

    /**
     * Cached progress is preferred while a run is in flight; the stored record is the fallback
     * after the cache entry is removed. The percentage is rounded down. Example: count 250 of
     * total 1200 gives 20.83, shown as "20%".
     */
    @Override
    public ApiResult<ImportRateRespVO> getRate(Long id) {
        ImportRateDTO rateDTO = null;
        try {
            rateDTO = fsmTmplSupport.getImportRateFromCache(id);
            if (rateDTO == null) {
                rateDTO = fsmTmplSupport.getImportRate(id);
            }
        } catch (Exception exception) {
            log.error("查询导入进度失败", exception);
            return ApiResult.fail("查询导入进度失败");
        }

        if (rateDTO == null) {
            return ApiResult.fail("导入记录不存在");
        }

        ImportRateRespVO respVo = TmplImportConvert.INSTANCE.dto2Vo(rateDTO);
        respVo.setRate(BigDecimal.valueOf(rateDTO.getCount() * 1.0 / rateDTO.getTotal() * 100).setScale(0, RoundingMode.DOWN) + "%");

        return ApiResult.ok(respVo);
    }

    /**
     * The file name is the current time to the millisecond, e.g. 20240101120000123.xlsx, in the
     * filename* form with a UTF-8 charset.
     */
    private void wrapResponseForDownload(HttpServletResponse resp) {
        resp.setContentType("application/vnd.ms-excel");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        String fileName = LocalDateTime.now().format(FORMATTER_MILLISECOND) + ".xlsx";
        resp.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);
    }

    /**
     * Runs on the request thread, so a failure reaches startExport and then exportData, which
     * records it.
     */
    private void exportSync(Long importId, ExcelWriterBuilder writeBuilder, File file, TmplDTO tmplDTO, PagingVO<Serializable> pageData, Serializable queryParam, DataExport<Serializable, Serializable> dataExport) {
        Long num;
        try {
            num = write2Excel(true, importId, writeBuilder, tmplDTO, pageData, queryParam, dataExport);
        } catch (RuntimeException exception) {
            // The caller records the failure; the unfinished temp file is dropped here.
            file.delete();
            throw exception;
        }
        afterImport(tmplDTO, importId, num, null, file);
    }

    /**
     * The template's attributes hold header rows followed by the field-name row at fieldTypeRow -
     * 1. Example: with fieldTypeRow 3, rows 0 and 1 are written as headers and row 2 maps columns
     * to fields. Returns the number of records written.
     */
    private Long write2Excel(boolean sync, Long importId, ExcelWriterBuilder writeBuilder, TmplDTO tmplDTO, PagingVO<Serializable> pageData, Serializable queryParam, DataExport<Serializable, Serializable> dataExport) {
        //字段
        List<String> attributes = tmplDTO.getAttributes().get(tmplDTO.getFieldTypeRow() - 1);
        //标题
        List<List<String>> headers = tmplDTO.getAttributes().subList(0, tmplDTO.getFieldTypeRow() - 1);

        // One writer and one sheet are used for all pages, so every page appends below the
        // headers.
        ExcelWriter writer = writeBuilder.build();
        WriteSheet sheet = new ExcelWriterSheetBuilder(writer).build();
        writer.write(headers, sheet);

        // Starts at 2 because page 1 was already fetched by startExport and arrives as pageData.
        int page = 2;
        Long count = 0L;
        try {
            // The loop ends on a short page or on an empty page. Example: a total of 1000 gives
            // two full pages, then page 3 comes back empty and the loop exits, so in async mode
            // the last stored progress has finish false.
            while (CollUtil.isNotEmpty(pageData.getRecords())) {
                int size = pageData.getRecords().size();
                count += size;

                List<List<String>> dataList = convertExportData(pageData.getRecords(), attributes);
                writer.write(dataList, sheet);

                //是否完成
                boolean finish = size < PAGE_SIZE;

                //更新导入进度
                if (!sync) {
                    // Progress is stored only for asynchronous runs, since a synchronous caller
                    // has no record id to poll. Count is the number of records written so far.
                    fsmTmplSupport.storeImportRate(importId,
                            ImportRateDTO.builder()
                                    .finish(finish)
                                    .total(pageData.getTotal())
                                    .count(count)
                                    .tmplCode(tmplDTO.getCode())
                                    .build());
                }

                //完成，直接返回
                if (finish) {
                    break;
                }

                //下一页
                pageData = dataExport.execute(queryParam, page, PAGE_SIZE);
                // Advanced after the fetch, so the next iteration asks for the following page.
                page++;
            }

            return count;

        } finally {
            // In finally, so the workbook is flushed and the stream closed whether the loop ends
            // or throws.
            writer.finish();
        }
    }

    /**
     * Each bean becomes a map through the shared mapper, and each row is built in field order.
     * This keeps the columns aligned with the template's field row even when a bean has extra or
     * missing properties.
     */
    private List<List<String>> convertExportData(List<Serializable> dataList, List<String> fields) {
        return OBJECT_MAPPER.convertValue(dataList, new TypeReference<List<Map<String, Object>>>() {
                }).stream()
                .map(data -> fields.stream()
                        .map(field -> obtainValue(data, field))
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /**
     * A blank field name or a missing or null value yields an empty cell. Dates use the shared
     * patterns, and Double or Float use money formatting; for example 1234.5 becomes "1,234.50".
     * Any other type, BigDecimal included, uses toString.
     */
    private String obtainValue(Map<String, Object> data, String field) {
        if (StrUtil.isBlank(field)) {
            return "";
        }

        Object value = data.get(field);
        if (value == null) {
            return "";
        }

        if (value instanceof LocalDateTime) {
            return FORMATTER_DATETIME.format((LocalDateTime) value);
        }

        if (value instanceof LocalDate) {
            return FORMATTER_DATE.format((LocalDate) value);
        }

        if (value instanceof Double) {
            return NumberUtil.decimalFormatMoney((Double) value);
        }

        if (value instanceof Float) {
            return NumberUtil.decimalFormatMoney((Float) value);
        }

        return value.toString();
    }

    /**
     * Copies the template body into a temp file named from the current time. A missing body or an
     * I/O error becomes a BusinessException, so exportData reports it.
     */
    private File createExportFile(String code) {
        ResponseEntity<InputStreamResource> tmplResp = fsmTmplSupport.downloadByCode(code);
        if (tmplResp.hasBody()) {
            String prefix = LocalDateTime.now().format(FORMATTER_MILLISECOND);
            File file = null;
            try {
                file = File.createTempFile(prefix, ".xlsx");
                FileUtil.writeFromStream(tmplResp.getBody().getInputStream(), file);

                return file;
            } catch (IOException e) {
                throw new BusinessException("导出失败", e);
            }

        } else {
            throw new BusinessException("未查询到模板文件");
        }
    }

    /**
     * A map that cannot be converted to the service's parameter type becomes a BusinessException,
     * so the caller sees a readable message.
     */
    private <E extends Serializable> E convertParam(Map<String, Object> queryParam, Class<E> paramType) {
        try {
            return OBJECT_MAPPER.convertValue(queryParam, paramType);
        } catch (IllegalArgumentException e) {
            throw new BusinessException("转换查询参数失败，请检查参数格式", e);
        }
    }

    /**
     * The whole file is parsed before any checks run, so an empty or oversized upload fails only
     * after parsing. The row count is stored synchronously here, unlike the export path. The sync
     * test matches exports: a null or -1 threshold always means synchronous.
     */
    private ImportResultRespVO startImport(Long importId, TmplDTO tmplDTO, MultipartFile dataFile, DataImportServiceFactory.ServiceMetaData dataImportService) {
        //解析文件
        List<Object> dataList = analyseData(tmplDTO, dataFile, dataImportService);

        //是否有效
        int total = dataList.size();
        // Thrown before any data is written; importData then records the failure with zero
        // successes.
        if (total == 0) {
            throw new BusinessException("导入数据为空");
        }
        if ((tmplDTO.getDataLimitPer() != null && tmplDTO.getDataLimitPer() != -1) && (total > tmplDTO.getDataLimitPer())) {
            throw new BusinessException("每次最多允许导入" + tmplDTO.getDataLimitPer() + "条");
        }

        //修改导入条数
        fsmTmplSupport.updateImportNum(importId, Long.valueOf(total));

        //判断是同步还是异步
        boolean sync = tmplDTO.getAsyncThreshold() == null || tmplDTO.getAsyncThreshold() == -1 || total <= tmplDTO.getAsyncThreshold();

        if (sync) {
            // The starting row passed is headRow + 1, the first data row after the header rows, so
            // the import service can report row numbers.
            ImportResultRespVO.SyncResult syncResult = dataImportService.getDataImport().execute(dataList, tmplDTO.getHeadRow() + 1);
            return ImportResultRespVO.builder().sync(true).syncResult(syncResult).build();
        }

        // The caller gets the record id at once. The completion callback removes the cached
        // progress, then records the success count and the fail records joined, or zero with the
        // root-cause message if the future failed.
        CompletableFuture.supplyAsync(() -> importAsync(tmplDTO, importId, dataImportService.getDataImport(), dataList)).whenComplete((ret, throwable) -> {
            fsmTmplSupport.removeImportRate(importId);

            if (throwable == null) {
                afterImport(tmplDTO, importId, Long.valueOf(ret.getNumSuccess()), String.join("；", ret.getFailRecords()));
            } else {
                afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(throwable).getMessage());
                log.error("导入数据时出现异常：", throwable);
            }
        });

        return ImportResultRespVO.builder().sync(false)
                .asyncResult(ImportResultRespVO.AsyncResult.builder().importId(importId).build())
                .build();
    }

    /**
     * Imports in batches of 10, each given the row number of its first data row. Example: with
     * headRow 2 and 25 rows, the batches start at 0, 10 and 20 and are passed rows 3, 13 and 23;
     * the last batch holds 5 items and finishes the loop because 20 + 10 >= 25.
     */
    private ImportResultRespVO.SyncResult importAsync(TmplDTO tmplDTO, Long importId, DataImport<Object> dataImport, List<Object> dataList) {
        int total = dataList.size();
        int size = 10;
        int start = 0;
        int i = 0;
        int numSuc = 0;
        List<String> fail = new ArrayList<>(1024);
        while (true) {
            start = i * size;

            ImportResultRespVO.SyncResult tempResult = null;
            try {
                // subList is a view of dataList, so the import service receives slices of the
                // parsed list.
                tempResult = dataImport.execute(dataList.subList(start, Math.min(start + size, total)), tmplDTO.getHeadRow() + 1 + start);

            } catch (Exception exception) {
                // A batch that throws is logged and skipped. It counts as one fail record for its
                // rows, and no progress is stored for it. If it is the last batch, the loop ends
                // without a progress entry marked finished.
                log.error("导入失败", exception);
                fail.add("第" + (tmplDTO.getHeadRow() + 1 + start) + "至" + (tmplDTO.getHeadRow() + Math.min(start + size, total))
                        + "行导入失败：" + ExceptionUtil.getRootCause(exception).getMessage());
                //失败的批次跳过；最后一批时结束
                if (start + size >= total) {
                    break;
                }
                i++;
                continue;
            }
            // A null success count in a batch result counts as zero.
            numSuc += ObjectUtil.defaultIfNull(tempResult.getNumSuccess(), 0);
            if (CollUtil.isNotEmpty(tempResult.getFailRecords())) {
                fail.addAll(tempResult.getFailRecords());
            }

            // Stored progress counts successes, not rows processed, so the percentage from getRate
            // reflects successful rows.
            boolean finish = start + size >= total;

            //更新导入进度
            fsmTmplSupport.storeImportRate(importId,
                    ImportRateDTO.builder()
                            .finish(finish)
                            .total(Long.valueOf(total))
                            .count(Long.valueOf(numSuc))
                            .tmplCode(dataImport.getTmplCode())
                            .build());

            //完成，直接返回
            if (finish) {
                break;
            }

            i++;
        }

        return ImportResultRespVO.SyncResult.builder()
                .total(total)
                .numSuccess(numSuc)
                .failRecords(fail)
                .build();
    }

    /**
     * Shorthand for the no-file case, used by imports and by failed runs.
     */
    private void afterImport(TmplDTO tmplDTO, Long importId, Long numSuc, String msg) {
        afterImport(tmplDTO, importId, numSuc, msg, null);
    }

    /**
     * Releases the limiter on every call, even without a record id. The record update runs in the
     * background; it uploads and deletes any result file first, then stores the result. Success is
     * true only when msg is blank, so a synchronous import with any fail record is marked
     * unsuccessful.
     */
    private void afterImport(TmplDTO tmplDTO, Long importId, Long numSuc, String msg, File file) {
        if (importId != null) {
            CompletableFuture.runAsync(() -> {
                        //上传文件
                        String fileCode = null;
                        if (file != null) {
                            // A failed upload is only logged. The record is still updated, but
                            // with a null file code.
                            ApiResult<FileObjRespVO> uploadResult = fileService.upload(file);

                            if (uploadResult.isSuccess()) {
                                fileCode = uploadResult.getData().getFileCode();
                            } else {
                                log.error("上传导入导出结果文件失败");
                            }
                            // The temp file is removed whether the upload succeeded or not.
                            file.delete();
                        }

                        ImportResultDTO importResultDTO = ImportResultDTO.builder()
                                .success(StrUtil.isBlank(msg))
                                .numSuc(numSuc)
                                .failMsg(msg)
                                .fileCode(fileCode)
                                .build();
                        fsmTmplSupport.updateImportResult(importId, importResultDTO);
                    })
                    .exceptionally(e -> {
                        log.error("更新导入导出记录结果失败", e);
                        return null;
                    });
        }

        updateLimiter(tmplDTO, false);
    }

    /**
     * Returns a message when the run must be refused, or null when it may proceed. A null enabled
     * flag counts as enabled. The limiter check comes last, so a slot is claimed only when every
     * other check has passed; when it is refused, none is held.
     */
    private String validateBeforeImport(TmplDTO tmplDTO) {
        if (tmplDTO == null || Boolean.FALSE.equals(tmplDTO.getEnabled())) {
            return "数据服务不存在或未启用";
        }
        if (CollUtil.isEmpty(tmplDTO.getAttributes())) {
            return "模板无效";
        }

        boolean export = Boolean.TRUE.equals(tmplDTO.getExport());
        if (export) {
            if (!dataExportServiceFactory.isSupport(tmplDTO.getCode())) {
                return "未发现有效的数据导出服务";
            }
        } else {
            if (!dataImportServiceFactory.isSupport(tmplDTO.getCode())) {
                return "未发现有效的数据导入服务";
            }
        }

        if (!updateLimiter(tmplDTO, true)) {
            return "当前访问用户过多，请稍后再试";
        }

        return null;
    }

    /**
     * FileUserService is optional, so when no bean exists the record is saved without a user.
     */
    private Long saveRecord(TmplDTO tmplDTO, MultipartFile dataFile, Map<String, Object> param) {
        if (fileUserService == null) {
            return fsmTmplSupport.saveRecord(tmplDTO.getCode(), dataFile, null, param);
        } else {
            return fsmTmplSupport.saveRecord(tmplDTO.getCode(), dataFile, fileUserService.currentUser(), param);
        }
    }

    /**
     * A concurrent limit of null or -1 means no limiter is used, and the method returns true
     * without calling it. Otherwise the same code and limit are passed with add true from
     * validateBeforeImport and add false from afterImport.
     */
    private boolean updateLimiter(TmplDTO tmplDTO, boolean add) {
        if (tmplDTO.getConcurrentLimit() == null || tmplDTO.getConcurrentLimit() == -1) {
            return true;
        }

        return FsmTmplSupport.updateLimiter(tmplDTO.getCode(), tmplDTO.getConcurrentLimit().toString(), 1, add);
    }

    /**
     * The header row count and the template's field-name row drive parsing into the service's data
     * type. Any parse or stream error is logged and turned into one BusinessException with a fixed
     * message.
     */
    private List<Object> analyseData(TmplDTO tmplDTO, MultipartFile dataFile, DataImportServiceFactory.ServiceMetaData dataImportService) {
        try {
            return ExcelImportUtil.instance(dataFile.getInputStream())
                    .headRow(tmplDTO.getHeadRow())
                    .dataType(dataImportService.getDataType(), tmplDTO.getAttributes().get(tmplDTO.getFieldTypeRow() - 1))
                    .readAllSync();
        } catch (Exception e) {
            log.error("解析导入数据失败", e);
            throw new BusinessException("解析导入数据失败");
        }
    }
}
