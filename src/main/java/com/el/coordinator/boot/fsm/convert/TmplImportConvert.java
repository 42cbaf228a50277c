/*
 * Copies an ImportRateDTO into ImportRateRespVO by matching property names. The mapping ignores
 * rate, so whoever calls dto2Vo must fill in the percent text.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TmplImportConvert {

    TmplImportConvert INSTANCE = Mappers.getMapper(TmplImportConvert.class);

    @Mapping(target = "rate", ignore = true)
    ImportRateRespVO dto2Vo(ImportRateDTO dto);
}
