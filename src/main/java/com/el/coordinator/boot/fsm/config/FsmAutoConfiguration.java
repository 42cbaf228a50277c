package com.el.coordinator.boot.fsm.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: 引入本 starter 的应用由此自动装配数据通道
 */
@Configuration
@ComponentScan("com.el.coordinator.boot.fsm")
public class FsmAutoConfiguration {
}
