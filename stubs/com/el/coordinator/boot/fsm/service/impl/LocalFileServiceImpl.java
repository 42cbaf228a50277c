/*
 * Upload copies the file into dir under a new UUID code and returns a failed result on copy
 * errors; download streams it back or throws when it is absent.
 */
package com.el.coordinator.boot.fsm.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.IdUtil;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.core.common.api.ApiResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the file server, which cannot be had: keeps each uploaded file under a new code in
 * the local folder fsm.file.dir. Only whole files are served.
 */
@Service
public class LocalFileServiceImpl implements FileService {

    @Value("${fsm.file.dir:${java.io.tmpdir}/fsm-files}")
    private String dir;

    @Override
    public ApiResult<FileObjRespVO> upload(File file) {
        String fileCode = IdUtil.fastSimpleUUID();
        try {
            FileUtil.copy(file, FileUtil.file(dir, fileCode), false);
        } catch (IORuntimeException e) {
            return ApiResult.fail(e.getMessage());
        }
        return ApiResult.ok(new FileObjRespVO(fileCode));
    }

    @Override
    public void download(String fileCode, OutputStream out, String range) throws IOException {
        File file = FileUtil.file(dir, fileCode);
        if (!file.isFile()) {
            throw new IOException("文件不存在：" + fileCode);
        }
        FileUtil.writeToStream(file, out);
    }
}
