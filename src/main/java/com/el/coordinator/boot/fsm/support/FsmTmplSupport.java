/*
 * Shared helpers behind the channel. Templates are read from the classpath as a JSON description
 * and an xlsx workbook under fsm/tmpl. The fsm_import_record table tracks each import or export
 * job, and alongside it sit an in-memory progress cache and a per-code count of running jobs.
 * saveRecord inserts a job as unfinished and returns its id, and updateImportResult is the only
 * method that marks it finished, so getUnFinished lists every record that has not reached that
 * call. The cache lives in one instance, while the limiter is static and shared by every Spring
 * context in the JVM.
 */
package com.el.coordinator.boot.fsm.support;

import cn.hutool.core.collection.CollUtil;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 模板（classpath 下 fsm/tmpl/{code}.json 与 .xlsx）、导入导出记录、进度缓存及并发限制
 */
@Component
public class FsmTmplSupport {

    /**
     * The code is appended to this folder as is, so code user_import reads
     * fsm/tmpl/user_import.json and fsm/tmpl/user_import.xlsx.
     */
    private static final String TMPL_PATH = "fsm/tmpl/";

    /**
     * Running jobs per template code.
     */
    private static final Map<String, Integer> LIMITER = new HashMap<>();

    /**
     * Progress by record id, held only in this instance's memory and lost on restart. The progress
     * test shows that a cached entry is read in place of the stored record, giving 30% for a
     * finished record that the table rates at 66%.
     */
    private final Map<Long, ImportRateDTO> rateCache = new ConcurrentHashMap<>();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Returns null rather than an error when the code has no JSON template, so callers must check
     * for it. An unreadable or malformed file becomes a BusinessException.
     */
    public TmplDTO getTmplByCode(String code) {
        ClassPathResource resource = new ClassPathResource(TMPL_PATH + code + ".json");
        if (!resource.exists()) {
            return null;
        }
        try {
            return objectMapper.readValue(resource.getInputStream(), TmplDTO.class);
        } catch (IOException e) {
            throw new BusinessException("读取模板失败", e);
        }
    }

    /**
     * Sends the workbook as an octet-stream attachment named after the file, or answers 404 with
     * no body when it is absent. The input stream is opened here and is read only when Spring
     * writes the response.
     */
    public ResponseEntity<InputStreamResource> downloadByCode(String code) {
        ClassPathResource resource = new ClassPathResource(TMPL_PATH + code + ".xlsx");
        if (!resource.exists()) {
            return ResponseEntity.notFound().build();
        }
        try {
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + resource.getFilename())
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(new InputStreamResource(resource.getInputStream()));
        } catch (IOException e) {
            throw new BusinessException("读取模板文件失败", e);
        }
    }

    /**
     * Inserts one unfinished job record and returns its generated id. An export passes no file and
     * an import passes no query map, so file_name or query_param is stored as null; the query map
     * is kept as JSON text. The insert's column list is taken from the map's keys, so a column put
     * into the map here is written with no other change.
     */
    public Long saveRecord(String code, MultipartFile dataFile, String user, Map<String, Object> param) {
        Map<String, Object> record = new HashMap<>(8);
        record.put("tmpl_code", code);
        record.put("file_name", dataFile == null ? null : dataFile.getOriginalFilename());
        record.put("user_name", user);
        try {
            record.put("query_param", param == null ? null : objectMapper.writeValueAsString(param));
        } catch (JsonProcessingException e) {
            throw new BusinessException("查询参数无法保存", e);
        }
        record.put("create_time", LocalDateTime.now());
        // Starts as false so the record counts as unfinished until updateImportResult runs. The
        // startUpRecovery test relies on this to find records left behind by a stopped process.
        record.put("finish", false);
        return new SimpleJdbcInsert(jdbcTemplate).withTableName("fsm_import_record")
                .usingColumns(record.keySet().toArray(new String[0]))
                .usingGeneratedKeyColumns("id")
                .executeAndReturnKey(record).longValue();
    }

    /**
     * Stores the row count once it is known; getImportRate reads it back as total.
     */
    public void updateImportNum(Long id, Long total) {
        jdbcTemplate.update("UPDATE fsm_import_record SET num_total = ? WHERE id = ?", total, id);
    }

    /**
     * This is the only write that sets finish, so it must run once per job, whether the job
     * succeeds or fails, or the record stays unfinished. finish_time is taken at the moment of the
     * call.
     */
    public void updateImportResult(Long id, ImportResultDTO result) {
        jdbcTemplate.update("UPDATE fsm_import_record SET finish = TRUE, success = ?, num_suc = ?, fail_msg = ?, file_code = ?, finish_time = ? WHERE id = ?",
                result.getSuccess(), result.getNumSuc(), result.getFailMsg(), result.getFileCode(), LocalDateTime.now(), id);
    }

    public List<Long> getUnFinished() {
        return jdbcTemplate.queryForList("SELECT id FROM fsm_import_record WHERE finish = FALSE", Long.class);
    }

    public String getRecordFileCode(Long id) {
        // Yields null both when no record has the id and when the record has no file yet.
        return CollUtil.getFirst(jdbcTemplate.queryForList("SELECT file_code FROM fsm_import_record WHERE id = ?", String.class, id));
    }

    public ImportRateDTO getImportRate(Long id) {
        // Returns null when no record matches, which is how an unknown id is told apart. total
        // uses getObject, so a missing count stays null. getLong and getBoolean turn SQL NULL into
        // 0 and false.
        return CollUtil.getFirst(jdbcTemplate.query("SELECT tmpl_code, num_total, num_suc, finish FROM fsm_import_record WHERE id = ?",
                (rs, rowNum) -> ImportRateDTO.builder()
                        .tmplCode(rs.getString("tmpl_code"))
                        .total(rs.getObject("num_total", Long.class))
                        // numSuc is unset until the job ends
                        .count(rs.getLong("num_suc"))
                        .finish(rs.getBoolean("finish"))
                        .build(),
                id));
    }

    /**
     * Null when no job has stored progress for this id.
     */
    public ImportRateDTO getImportRateFromCache(Long id) {
        return rateCache.get(id);
    }

    public void storeImportRate(Long id, ImportRateDTO rate) {
        rateCache.put(id, rate);
    }

    public void removeImportRate(Long id) {
        rateCache.remove(id);
    }

    /**
     * add = true takes step slots of the code and refuses once the count would pass limit;
     * add = false gives them back.
     */
    public static synchronized boolean updateLimiter(String code, String limit, int step, boolean add) {
        // Static and synchronized, so every call in the JVM is serialized over one HashMap.
        // Example: with limit "3" and a count of 2, taking 2 gives 4 > 3, so it is refused and the
        // count stays at 2. Taking 1 gives 3, which is stored.
        int count = LIMITER.getOrDefault(code, 0);
        // limit is parsed only when taking, so a release never reads it. A non-numeric limit
        // throws NumberFormatException.
        if (add && count + step > Integer.parseInt(limit)) {
            return false;
        }
        // A release is floored at zero. Giving back step 3 from a count of 1 leaves 0 rather than
        // a negative count.
        LIMITER.put(code, add ? count + step : Math.max(count - step, 0));
        return true;
    }
}
