/*
 * Imports user rows for template user_import: each row with a blank name is reported as a failure
 * with its sheet row number, and every other row is appended to a shared in-memory list that tests
 * can read.
 */
package com.el.coordinator.boot.fsm.example;

import cn.hutool.core.util.StrUtil;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * @Description: 用户导入：姓名为空的行记为失败，其余保存在内存中
 */
@Component
public class UserDataImport implements DataImport<UserRow> {

    /**
     * CopyOnWriteArrayList lets concurrent execute calls append while readers iterate without
     * locking; nothing here ever clears it.
     */
    @Getter
    private final List<UserRow> rows = new CopyOnWriteArrayList<>();

    @Override
    public String getTmplCode() {
        return "user_import";
    }

    @Override
    public ImportResultRespVO.SyncResult execute(List<UserRow> dataList, int startRow) {
        List<String> failRecords = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            if (StrUtil.isBlank(dataList.get(i).getName())) {
                // The reported row is startRow + i, so startRow 3 and i 2 give row 5.
                failRecords.add("第" + (startRow + i) + "行：姓名为空");
            } else {
                rows.add(dataList.get(i));
            }
        }
        // Success is total minus failures: 10 rows with 2 blank names give numSuccess 8.
        return ImportResultRespVO.SyncResult.builder()
                .total(dataList.size())
                .numSuccess(dataList.size() - failRecords.size())
                .failRecords(failRecords)
                .build();
    }
}
