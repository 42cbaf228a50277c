/*
 * Example export for code user_export: it filters the rows held by the example import by name and
 * pages them in memory. UserQuery is the first type argument, so DataExportServiceFactory records
 * it as the type the export body is converted into.
 */
package com.el.coordinator.boot.fsm.example;

import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 用户导出：按姓名筛选已导入的用户并分页
 */
@Component
public class UserDataExport implements DataExport<UserDataExport.UserQuery, UserRow> {

    @Autowired
    private UserDataImport userDataImport;

    @Override
    public String getTmplCode() {
        return "user_export";
    }

    @Override
    public PagingVO<UserRow> execute(UserQuery queryParam, int page, int size) {
        // A null query or a null name matches every row; otherwise the name must match exactly.
        List<UserRow> matched = userDataImport.getRows().stream()
                .filter(row -> queryParam == null || queryParam.getName() == null || queryParam.getName().equals(row.getName()))
                .collect(Collectors.toList());
        // Pages count from 1: page 2 with size 10 skips 10 rows and returns up to the next 10. The
        // total is the full match count, taken before paging.
        return new PagingVO<>((long) matched.size(), matched.stream().skip((long) (page - 1) * size).limit(size).collect(Collectors.toList()));
    }

    @Data
    public static class UserQuery implements Serializable {

        private String name;
    }
}
