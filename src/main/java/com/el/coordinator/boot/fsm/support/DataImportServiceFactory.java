/*
 * Indexes every DataImport bean by template code at startup, together with the row class that each
 * sheet row is read into. isSupport guards getDataImportService, which returns null for an unknown
 * code.
 */
package com.el.coordinator.boot.fsm.support;

import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * @Description: 按模板编码查找宿主应用提供的数据导入服务
 */
@Component
public class DataImportServiceFactory {

    private final Map<String, ServiceMetaData> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    public DataImportServiceFactory(ObjectProvider<DataImport<?>> dataImports) {
        // The type argument is read from the user class rather than any proxy. A bean written as
        // DataImport<UserRow> yields UserRow.class, and one whose argument cannot be resolved
        // yields null. The bean is cast to DataImport<Object> so callers can pass rows of the
        // resolved type. A duplicate code replaces the earlier entry.
        dataImports.forEach(dataImport -> services.put(dataImport.getTmplCode(), new ServiceMetaData(
                ResolvableType.forClass(ClassUtils.getUserClass(dataImport)).as(DataImport.class).resolveGeneric(0),
                (DataImport<Object>) dataImport)));
    }

    public boolean isSupport(String code) {
        return services.containsKey(code);
    }

    public ServiceMetaData getDataImportService(String code) {
        return services.get(code);
    }

    @Getter
    @AllArgsConstructor
    public static class ServiceMetaData {

        /**
         * The DataImport's type argument: each row is read into it.
         */
        private Class<?> dataType;

        private DataImport<Object> dataImport;
    }
}
