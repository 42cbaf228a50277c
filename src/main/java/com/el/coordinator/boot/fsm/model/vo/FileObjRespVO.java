/*
 * Upload reply carrying the code by which the stored file is read back.
 */
package com.el.coordinator.boot.fsm.model.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * @Description: 文件服务器中的文件
 */
@Data
@AllArgsConstructor
public class FileObjRespVO {

    private String fileCode;
}
