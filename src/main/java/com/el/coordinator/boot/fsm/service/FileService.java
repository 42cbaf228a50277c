/*
 * File store used by the channel: upload returns a code for the stored file, and download streams
 * the bytes of that code into the given stream.
 */
package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @Description: 文件服务器
 */
public interface FileService {

    ApiResult<FileObjRespVO> upload(File file);

    /**
     * range: null downloads the whole file.
     */
    void download(String fileCode, OutputStream out, String range) throws IOException;
}
