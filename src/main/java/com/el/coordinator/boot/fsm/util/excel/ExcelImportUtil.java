/*
 * Builder-style reader that turns the first sheet of an uploaded workbook into beans. Call
 * instance, then headRow to set how many leading rows to skip, then dataType with the target class
 * and one field name per column. Only after that call readAllSync, which reads every row into
 * memory at once and relies on fields having been set. Each row becomes a map from field name to
 * cell text, which Hutool converts into the target class.
 */
package com.el.coordinator.boot.fsm.util.excel;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;
import com.alibaba.excel.EasyExcelFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @Description: 读取导入文件：第一个工作表，跳过表头，每列按字段名转换为数据类型
 */
public class ExcelImportUtil {

    private final InputStream inputStream;

    /**
     * Defaults to 0, which skips no rows.
     */
    private int headRow;

    private Class<?> dataType;

    private List<String> fields;

    private ExcelImportUtil(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public static ExcelImportUtil instance(InputStream inputStream) {
        return new ExcelImportUtil(inputStream);
    }

    public ExcelImportUtil headRow(int headRow) {
        this.headRow = headRow;
        return this;
    }

    public ExcelImportUtil dataType(Class<?> dataType, List<String> fields) {
        this.dataType = dataType;
        this.fields = fields;
        return this;
    }

    public List<Object> readAllSync() {
        List<Map<Integer, String>> rows = EasyExcelFactory.read(inputStream).sheet(0).headRowNumber(headRow).doReadSync();
        return rows.stream()
                .map(row -> {
                    Map<String, Object> data = new HashMap<>(fields.size());
                    // A column with no field, or a blank field name, is skipped.
                    row.forEach((column, value) -> {
                        // Example: fields [name, age, ""] and the row {0: Ann, 1: 20, 2: x, 3: y}
                        // give {name: Ann, age: 20}. Column 2 has a blank name and column 3 has no
                        // field at all.
                        if (column < fields.size() && StrUtil.isNotBlank(fields.get(column))) {
                            data.put(fields.get(column), value);
                        }
                    });
                    // Values stay text until here. BeanUtil.toBean converts them to the field
                    // types of dataType, such as the text "20" into a numeric field.
                    return (Object) BeanUtil.toBean(data, dataType);
                })
                .collect(Collectors.toList());
    }
}
