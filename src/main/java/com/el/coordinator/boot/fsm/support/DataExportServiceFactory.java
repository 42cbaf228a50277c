/*
 * Indexes every DataExport bean by its template code when the context starts, together with the
 * class its query body is converted into. Callers ask isSupport first, since getDataExportService
 * returns null for an unknown code. The map is filled only in the constructor and only read
 * afterwards.
 */
package com.el.coordinator.boot.fsm.support;

import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * @Description: 按模板编码查找宿主应用提供的数据导出服务
 */
@Component
public class DataExportServiceFactory {

    private final Map<String, ServiceMetaData> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    public DataExportServiceFactory(ObjectProvider<DataExport<?, ?>> dataExports) {
        // ClassUtils.getUserClass strips a CGLIB proxy subclass so the generic arguments are read
        // from the real class. For UserDataExport, a DataExport<UserQuery, UserRow>, paramType
        // becomes UserQuery.class, and it is null when the argument cannot be resolved. When two
        // beans share a code, only the one visited last is kept.
        dataExports.forEach(dataExport -> services.put(dataExport.getTmplCode(), new ServiceMetaData(
                (Class<? extends Serializable>) ResolvableType.forClass(ClassUtils.getUserClass(dataExport)).as(DataExport.class).resolveGeneric(0),
                (DataExport<Serializable, Serializable>) dataExport)));
    }

    public boolean isSupport(String code) {
        return services.containsKey(code);
    }

    public ServiceMetaData getDataExportService(String code) {
        return services.get(code);
    }

    @Getter
    @AllArgsConstructor
    public static class ServiceMetaData {

        /**
         * The DataExport's first type argument: the query body is converted into it.
         */
        private Class<? extends Serializable> paramType;

        private DataExport<Serializable, Serializable> dataExport;
    }
}
