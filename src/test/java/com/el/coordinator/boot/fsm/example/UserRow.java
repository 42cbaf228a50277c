/*
 * Serializable bean for one imported user row; Lombok @Data supplies accessors, equals and
 * toString.
 */
package com.el.coordinator.boot.fsm.example;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;

@Data
public class UserRow implements Serializable {

    private String name;

    private Integer age;

    private LocalDate birthday;

    private Double balance;
}
