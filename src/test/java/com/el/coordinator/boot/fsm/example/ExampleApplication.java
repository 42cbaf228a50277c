/*
 * Boots the test host. DataChannelJobsTest starts it on a random port, and startUpRecovery starts
 * a second instance of it.
 */
package com.el.coordinator.boot.fsm.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * @Description: 示例宿主应用：通过自动装配引入数据通道，并提供 user_import / user_export 两个数据服务
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
