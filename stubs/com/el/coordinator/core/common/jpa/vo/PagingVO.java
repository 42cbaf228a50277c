package com.el.coordinator.core.common.jpa.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * Stand-in for the maker's core library, which cannot be had: one page of a query, with the
 * total count of matching records.
 */
@Data
@AllArgsConstructor
public class PagingVO<T> {

    private Long total;

    private List<T> records;
}
