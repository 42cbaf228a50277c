/*
 * Drives the data channel end to end over HTTP against the example host on a random port. It
 * checks the replies, the fsm_import_record rows and the files produced. UserDataImport and
 * FsmTmplSupport are spies, so a test can make one batch throw or replace a template while
 * everything else behaves as usual. Each test imports under its own name, and the exports filter
 * on that name, so rows imported by other tests do not mix in. Background jobs are awaited by
 * polling the record's finish column for up to 20 seconds.
 */
package com.el.coordinator.boot.fsm;

import com.alibaba.excel.EasyExcelFactory;
import com.el.coordinator.boot.fsm.example.ExampleApplication;
import com.el.coordinator.boot.fsm.example.UserDataImport;
import com.el.coordinator.boot.fsm.example.UserRow;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;

/**
 * The data channel's jobs, over HTTP on the example host.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DataChannelJobsTest {

    /**
     * The title row that the workbook helper writes and that the export is expected to write back
     * as its first row.
     */
    private static final List<String> TITLES = Arrays.asList("姓名", "年龄", "生日", "余额");

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A spy on the real bean: calls go through unless a test stubs them, and Spring Boot resets
     * the stubs after each test.
     */
    @SpyBean
    private FsmTmplSupport fsmTmplSupport;

    /**
     * Also a spy, so importInBackground can make only the batch starting at sheet row 13 throw,
     * and then capture every batch call.
     */
    @SpyBean
    private UserDataImport userDataImport;

    @Test
    void downloadTemplate() throws Exception {
        // Expects the body to be exactly the bytes of the classpath workbook, and the attachment
        // name to be that file's name.
        ResponseEntity<byte[]> resp = rest.getForEntity("/fsm/data/tmpl/user_import", byte[].class);
        assertThat(resp.getHeaders().getContentDisposition().getFilename()).isEqualTo("user_import.xlsx");
        assertThat(resp.getBody()).isEqualTo(new ClassPathResource("fsm/tmpl/user_import.xlsx").getInputStream().readAllBytes());

        // An unknown code must answer with no body.
        assertThat(rest.getForEntity("/fsm/data/tmpl/unknown", byte[].class).hasBody()).isFalse();
    }

    @Test
    void importAtOnce() {
        // Three rows with index 1 blank. Sheet rows 1 and 2 are headers, so the data sits on rows
        // 3 to 5 and the blank one is row 4. That is the single failure, leaving 2 successes.
        JsonNode data = importRows("once", 3, 1).get("data");
        assertThat(data.get("sync").asBoolean()).isTrue();
        assertThat(data.at("/syncResult/numSuccess").asInt()).isEqualTo(2);
        assertThat(data.at("/syncResult/failRecords").toString()).isEqualTo("[\"第4行：姓名为空\"]");

        // A sync import also ends with a finished record, and the test expects success to be false
        // because a row failed.
        Map<String, Object> record = awaitFinished(lastRecordId());
        assertThat(record.get("num_suc")).isEqualTo(2L);
        assertThat(record.get("success")).isEqualTo(false);
    }

    @Test
    void importInBackground() {
        // Only the call whose startRow is 13 throws; the other batches run normally.
        doThrow(new IllegalStateException("批次异常")).when(userDataImport).execute(anyList(), eq(13));
        // 25 rows with blanks at indexes 1 and 21 are expected to be imported in the background.
        JsonNode data = importRows("background", 25, 1, 21).get("data");
        assertThat(data.get("sync").asBoolean()).isFalse();

        Map<String, Object> record = awaitFinished(data.at("/asyncResult/importId").asLong());
        assertThat(record.get("num_total")).isEqualTo(25L);
        assertThat(record.get("num_suc")).isEqualTo(13L);
        // Tracing it: batches start at rows 3, 13 and 23. The first has 10 rows with a blank at
        // row 4, so 9 succeed. The second throws, and rows 13 to 22 fail as one block. The third
        // has 5 rows with a blank at row 24, so 4 succeed: 9 + 0 + 4 = 13.
        assertThat(record.get("fail_msg")).isEqualTo("第4行：姓名为空；第13至22行导入失败：批次异常；第24行：姓名为空");

        ArgumentCaptor<List<UserRow>> batches = ArgumentCaptor.forClass(List.class);
        ArgumentCaptor<Integer> startRows = ArgumentCaptor.forClass(Integer.class);
        verify(userDataImport, atLeastOnce()).execute(batches.capture(), startRows.capture());
        // The spy also sees batches from other tests, so a call is kept only when its first row
        // carries this test's name. Every batch here starts with a named row, because the blanks
        // are at indexes 1 and 21.
        List<String> calls = IntStream.range(0, batches.getAllValues().size())
                .filter(i -> "background".equals(batches.getAllValues().get(i).get(0).getName()))
                .mapToObj(i -> batches.getAllValues().get(i).size() + "@" + startRows.getAllValues().get(i))
                .collect(Collectors.toList());
        // Batches of 10, each told the sheet row it starts on, with the last one holding the 5
        // rows left over.
        assertThat(calls).containsExactly("10@3", "10@13", "5@23");
    }

    @Test
    void importChecks() {
        // Zero rows and 1001 rows are both turned away with messages; the second shows a cap of
        // 1000 rows per call.
        assertThat(importRows("nothing", 0).get("msg").asText()).isEqualTo("导入失败，导入数据为空");
        assertThat(importRows("tooMany", 1001).get("msg").asText()).isEqualTo("导入失败，每次最多允许导入1000条");
        // A copy of the template with dataLimitPer cleared is returned through the spied support,
        // showing that a null limit does not break the import.
        TmplDTO unlimited = fsmTmplSupport.getTmplByCode("user_import");
        unlimited.setDataLimitPer(null);
        doReturn(unlimited).when(fsmTmplSupport).getTmplByCode("user_import");
        assertThat(importRows("unlimited", 1).get("success").asBoolean()).isTrue();
        // A few bytes that are not a readable workbook must fail parsing with a message rather
        // than an HTTP error.
        assertThat(post("/fsm/data/import/user_import", upload(new byte[]{'P', 'K', 3, 4, 0})).get("msg").asText()).isEqualTo("导入失败，解析导入数据失败");
        // Three code problems, each with its own message: an unknown code, a template judged
        // invalid, and a template with no matching import service.
        assertThat(post("/fsm/data/import/unknown", upload(workbook("x", 1))).get("msg").asText()).isEqualTo("数据服务不存在或未启用");
        assertThat(post("/fsm/data/import/user_blank", upload(workbook("x", 1))).get("msg").asText()).isEqualTo("模板无效");
        assertThat(post("/fsm/data/import/user_orphan", upload(workbook("x", 1))).get("msg").asText()).isEqualTo("未发现有效的数据导入服务");
    }

    @Test
    void exportAtOnce() {
        importRows("exportOnce", 3);
        // Temp files present before the export. Afterwards no new one may remain, so the export
        // must remove its temp file once the result is stored.
        String[] tempFiles = exportTempFiles();
        List<Map<Integer, String>> rows = readWorkbook(exportedFile("exportOnce").getBody());
        assertThat(exportTempFiles()).isSubsetOf(tempFiles);
        assertThat(rows).hasSize(4);
        assertThat(rows.get(0).values()).containsExactlyElementsOf(TITLES);
        // The third data row has age 20 + 2 = 22. The date is written back as text, and the
        // balance 1234.5 comes back formatted as 1,234.50.
        assertThat(rows.get(3).values()).containsExactly("exportOnce", "22", "2000-01-02", "1,234.50");
    }

    @Test
    void exportInBackground() {
        // The 520 rows go to the background and are awaited first, so the export sees all of them.
        awaitFinished(importRows("exportBulk", 520).at("/data/asyncResult/importId").asLong());
        JsonNode data = post("/fsm/data/export/user_export", Collections.singletonMap("name", "exportBulk")).get("data");
        assertThat(data.get("sync").asBoolean()).isFalse();

        long id = data.get("importId").asLong();
        // Waits on the rate endpoint first and then on the record, which must count all 520 rows.
        await(() -> rate(id).at("/data/finish").asBoolean());
        assertThat(awaitFinished(id).get("num_suc")).isEqualTo(520L);
        List<Map<Integer, String>> rows = readWorkbook(rest.getForEntity("/fsm/data/export/" + id + "/file", byte[].class).getBody());
        assertThat(rows).hasSize(521);
        // Row 520 is the last data row, index 519, so its age is 20 + 519 = 539.
        assertThat(rows.get(520).get(1)).isEqualTo("539");
    }

    @Test
    void exportChecks() {
        // No matching rows, a name that cannot convert into the query type, and 601 rows against
        // the export cap of 600 each give their own message.
        assertThat(post("/fsm/data/export/user_export", Collections.singletonMap("name", "nobody")).get("msg").asText()).isEqualTo("导出失败，没有符合条件的数据");
        assertThat(post("/fsm/data/export/user_export", Collections.singletonMap("name", Collections.singletonMap("a", 1))).get("msg").asText())
                .isEqualTo("导出失败，转换查询参数失败，请检查参数格式");
        awaitFinished(importRows("exportOver", 601).at("/data/asyncResult/importId").asLong());
        assertThat(post("/fsm/data/export/user_export", Collections.singletonMap("name", "exportOver")).get("msg").asText()).isEqualTo("导出失败，每次最多允许导出600条");
    }

    @Test
    void progress() {
        importRows("progress", 3, 1);
        long id = lastRecordId();
        awaitFinished(id);
        // Three rows with one blank give a count of 2 out of a total of 3. 2 / 3 is 66.7%, shown
        // as 66%, so the percent is cut rather than rounded.
        assertThat(rate(id).get("data").toString()).isEqualTo("{\"tmplCode\":\"user_import\",\"total\":3,\"count\":2,\"finish\":true,\"rate\":\"66%\"}");

        // A cached entry outranks the finished record: 37 of 120 is 30.8%, shown as 30%. It is
        // removed afterwards so later reads use the table again.
        fsmTmplSupport.storeImportRate(id, ImportRateDTO.builder().finish(false).total(120L).count(37L).tmplCode("user_import").build());
        assertThat(rate(id).at("/data/rate").asText()).isEqualTo("30%");
        fsmTmplSupport.removeImportRate(id);

        // Id -1 matches no record.
        assertThat(rate(-1).get("msg").asText()).isEqualTo("导入记录不存在");
    }

    @Test
    void downloadExportedFile() {
        importRows("download", 1);
        ResponseEntity<byte[]> file = exportedFile("download");
        // Export file names are 17 digits plus .xlsx, sent in the encoded filename* form.
        assertThat(file.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).matches("attachment;filename\\*=utf-8''\\d{17}\\.xlsx");
        // The title row plus the one data row.
        assertThat(readWorkbook(file.getBody())).hasSize(2);

        // An id with no record answers with a JSON message rather than a file.
        assertThat(rest.getForObject("/fsm/data/export/-1/file", JsonNode.class).get("msg").asText()).isEqualTo("文件不存在");
    }

    @Test
    void startUpRecovery() {
        // Inserts an unfinished record directly, as if a job had died midway; nothing in this
        // process works on it.
        long id = fsmTmplSupport.saveRecord("user_import", null, null, null);
        // Booting a second host must close such records as failed, with the stop message. It runs
        // on port 0 and is closed by the try block.
        try (ConfigurableApplicationContext restarted = new SpringApplicationBuilder(ExampleApplication.class).run("--server.port=0")) {
            Map<String, Object> record = awaitFinished(id);
            assertThat(record.get("success")).isEqualTo(false);
            assertThat(record.get("fail_msg")).isEqualTo("系统异常停止");
        }
    }

    @Test
    void concurrencyLimit() {
        // Takes a slot by hand, after which the import is expected to be refused as busy. The same
        // slot is given back before the test goes on.
        assertThat(FsmTmplSupport.updateLimiter("user_import", "1", 1, true)).isTrue();
        assertThat(importRows("limited", 1).get("msg").asText()).isEqualTo("当前访问用户过多，请稍后再试");
        FsmTmplSupport.updateLimiter("user_import", "1", 1, false);

        // a failed job gives its slot back as a finished one does
        assertThat(importRows("limited", 0).get("success").asBoolean()).isFalse();
        // Two imports in a row both pass, so each earlier job, failed or finished, gave its slot
        // back.
        assertThat(importRows("limited", 1).get("success").asBoolean()).isTrue();
        assertThat(importRows("limited", 1).get("success").asBoolean()).isTrue();
    }

    /**
     * Posts a generated workbook to the user_import template.
     */
    private JsonNode importRows(String name, int count, Integer... blanks) {
        return post("/fsm/data/import/user_import", upload(workbook(name, count, blanks)));
    }

    /**
     * Exports the rows of that name at once and returns the stored file once the record holds it.
     */
    private ResponseEntity<byte[]> exportedFile(String name) {
        // Exports the rows with this name; for the small sets used here, the export must run at
        // once.
        JsonNode data = post("/fsm/data/export/user_export", Collections.singletonMap("name", name)).get("data");
        assertThat(data.get("sync").asBoolean()).isTrue();
        long id = data.get("importId").asLong();
        // The record gets its file code only when the job is done, so it is awaited before
        // downloading.
        assertThat(awaitFinished(id).get("file_code")).isNotNull();
        return rest.getForEntity("/fsm/data/export/" + id + "/file", byte[].class);
    }

    /**
     * The names of the temp files that an export writes before it is stored.
     */
    private static String[] exportTempFiles() {
        // Matches 17 or more digits followed by .xlsx in the system temp folder, the same shape as
        // the exported file names.
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.matches("\\d{17,}\\.xlsx"));
    }

    private JsonNode rate(long id) {
        return rest.getForObject("/fsm/data/rate/" + id, JsonNode.class);
    }

    private JsonNode post(String url, Object body) {
        return rest.postForObject(url, body, JsonNode.class);
    }

    private HttpEntity<MultiValueMap<String, Object>> upload(byte[] file) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The anonymous resource supplies a file name, so the part is sent as a file named
        // data.xlsx.
        parts.add("file", new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return "data.xlsx";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(parts, headers);
    }

    /**
     * A workbook in the template's layout: a title row, the field row, then rows whose age counts
     * up from 20; the rows at the blanks indexes have no name.
     */
    private static byte[] workbook(String name, int count, Integer... blanks) {
        List<List<String>> rows = new ArrayList<>();
        rows.add(TITLES);
        rows.add(Arrays.asList("name", "age", "birthday", "balance"));
        for (int i = 0; i < count; i++) {
            // Row i has age 20 + i and a fixed date and balance, and an index listed in blanks
            // gets an empty name. Example: count 3 with blanks 1 gives ages 20, 21 and 22, with
            // the middle name empty.
            rows.add(Arrays.asList(Arrays.asList(blanks).contains(i) ? "" : name, String.valueOf(20 + i), "2000-01-02", "1234.5"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcelFactory.write(out).sheet("Sheet1").doWrite(rows);
        return out.toByteArray();
    }

    private static List<Map<Integer, String>> readWorkbook(byte[] file) {
        // headRowNumber 0 keeps every row, titles included, so a result of n + 1 rows means n data
        // rows.
        return EasyExcelFactory.read(new ByteArrayInputStream(file)).sheet(0).headRowNumber(0).doReadSync();
    }

    private long lastRecordId() {
        // Id of the newest record, used when the reply of a sync import carries no id.
        return jdbcTemplate.queryForObject("SELECT MAX(id) FROM fsm_import_record", Long.class);
    }

    private Map<String, Object> awaitFinished(long id) {
        String sql = "SELECT * FROM fsm_import_record WHERE id = ?";
        // Polls until finish is true. A record that does not exist makes queryForMap throw instead
        // of waiting.
        await(() -> Boolean.TRUE.equals(jdbcTemplate.queryForMap(sql, id).get("finish")));
        return jdbcTemplate.queryForMap(sql, id);
    }

    private static void await(BooleanSupplier condition) {
        // Checks every 50 ms and fails the test once 20 seconds have passed.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("waited too long").isLessThan(deadline);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
